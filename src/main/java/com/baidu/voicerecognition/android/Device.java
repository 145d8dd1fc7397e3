package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device id sent with hot-word uploads and analytics: the Android id, or a random id kept in
 * the app's preferences where the platform gives none.
 */
public class Device {
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty Android id counts as none.
        if (id == null || id.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("bd_device", Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            // Generated once and reused, so the id stays the same until the app's data is cleared.
            if (id == null) {
                id = UUID.randomUUID().toString();
                // apply() writes in the background, without blocking the caller.
                prefs.edit().putString("id", id).apply();
            }
        }
        return id;
    }
}
