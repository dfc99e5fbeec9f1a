package com.sylanor.tv.launcher;

import com.sylanor.tv.launcher.audioSourceCallback;

// The launcher's audio-source service (action com.sylanor.tv.launcher.ACTION.audiosource).
interface audioSourceApi {
    void registerCallback(audioSourceCallback callback);
    int getAudioSource();
    int getAudioSource2();
    boolean isDoubleZoneOpen();
    void setAudioSource(int audiosource);
}
