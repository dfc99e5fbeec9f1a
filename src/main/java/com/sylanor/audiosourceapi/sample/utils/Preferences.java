package com.sylanor.audiosourceapi.sample.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylanor.audiosourceapi.sample.Application;

/**
 * The app's stored settings. Values are committed at once, because the baud-rate dialog ends the
 * process right after saving.
 */
public class Preferences {

    private static SharedPreferences preferences() {
        return Application.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** "" until detection has saved a type. */
    public static String getDeviceType() {
        return preferences().getString("device_type", "");
    }

    public static void saveDeviceType(String type) {
        preferences().edit().putString("device_type", type).commit();
    }

    /** "" until detection has saved a mode. */
    public static String getDeviceMode() {
        return preferences().getString("device_mode", "");
    }

    public static void saveDeviceMode(String mode) {
        preferences().edit().putString("device_mode", mode).commit();
    }

    /** -1 until a rate is chosen. */
    public static int getBaudRateBle() {
        return preferences().getInt("baud_rate_ble", -1);
    }

    public static void saveBaudRateBle(int baudRate) {
        preferences().edit().putInt("baud_rate_ble", baudRate).commit();
    }
}
