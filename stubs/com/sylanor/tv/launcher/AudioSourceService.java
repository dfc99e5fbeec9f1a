package com.sylanor.tv.launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the launcher's audio-source service, which is another program. It keeps the
 * source of each zone, the double-zone state and the registered callbacks, and calls them back on
 * the main thread, as a call from another process arrives, when a source is set.
 */
public class AudioSourceService extends audioSourceApi.Stub {
    public int audioSource = 1;
    public int audioSource2 = 1;
    public boolean doubleZoneOpen = false;
    private final List<audioSourceCallback> callbacks = new ArrayList<>();

    @Override
    public void registerCallback(audioSourceCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public int getAudioSource() {
        return audioSource;
    }

    @Override
    public int getAudioSource2() {
        return audioSource2;
    }

    @Override
    public boolean isDoubleZoneOpen() {
        return doubleZoneOpen;
    }

    @Override
    public void setAudioSource(final int audiosource) {
        audioSource = audiosource;
        for (final audioSourceCallback callback : new ArrayList<>(callbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.audioSourceChange(audiosource);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
