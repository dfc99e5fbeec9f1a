package com.sylanor.audiosourceapi.sample;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.sylanor.audiosourceapi.sample.utils.Constant;
import com.sylanor.audiosourceapi.sample.utils.Preferences;
import com.sylanor.tv.launcher.AudioSourceService;

/**
 * The host's part before the app starts: serves the launcher stand-in for the app's bind and, as
 * on a box that ran the app before, stores its device type, mode and baud rate once.
 */
public class TestApplication extends Application {
    public static final AudioSourceService launcher = new AudioSourceService();

    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sylanor.tv.launcher.ACTION.audiosource").setPackage("com.sylanor.tv.launcher"),
                new ComponentName("com.sylanor.tv.launcher", "AudioSource"), launcher);
        launcher.audioSource2 = 1;
        launcher.doubleZoneOpen = false;
        if (application != this) {
            application = this;
            Preferences.saveDeviceType(Constant.U62mic);
            Preferences.saveDeviceMode("u6");
            Preferences.saveBaudRateBle(115200);
        }
        super.onCreate();
    }
}
