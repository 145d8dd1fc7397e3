/*
 * Hands out the default SharedPreferences for a context and writes an editor's changes.
 */
package com.baidu.research.talktype.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preference file.
 */
public class SharedPreference {

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void commitEditor(SharedPreferences.Editor editor) {
        // commit writes synchronously and returns whether it succeeded.
        editor.commit();
    }
}
