/*
 * Supplies default recognition parameters: a fixed 16 kHz rate, the app's package name, a platform
 * string, a device id and the SDK version constant.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Build;

import com.baidu.voicerecognition.android.Device;

/**
 * Defaults for the recognition parameters that the caller leaves out.
 */
public class Policy {
    public static final String SDK_VERSION = "2.1";

    public static int sample(Context context) {
        return 16000;
    }

    public static String app(Context context) {
        return context.getPackageName();
    }

    public static String pfm(Context context) {
        // Built from the Android release and the device model.
        return "android " + Build.VERSION.RELEASE + " " + Build.MODEL;
    }

    public static String uid(Context context) {
        // The Android id, or a random UUID kept in the app's preferences when there is none.
        return Device.getDeviceID(context);
    }

    public static String ver(Context context) {
        return SDK_VERSION;
    }
}
