package com.sylanor.tv.launcher;

// The launcher calls these when a zone's audio source or the double-zone state changes.
interface audioSourceCallback {
    void audioSourceChange(int audiosource);
    void audioSource2Change(int audiosource);
    void doublezonecallback(boolean isopen);
}
