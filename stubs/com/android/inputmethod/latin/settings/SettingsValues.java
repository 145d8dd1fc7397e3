// Stands in for AOSP LatinIME's class of this name: the settings the stand-in keyboard reads.
package com.android.inputmethod.latin.settings;

import android.content.SharedPreferences;

public class SettingsValues {
    public static final String PREF_AUTO_CAP = "auto_cap";
    public static final String PREF_SOUND_ON = "sound_on";
    public static final String PREF_VIBRATE_ON = "vibrate_on";

    public final boolean mAutoCap;
    public final boolean mSoundOn;
    public final boolean mVibrateOn;

    public SettingsValues(final SharedPreferences prefs) {
        mAutoCap = prefs == null || prefs.getBoolean(PREF_AUTO_CAP, true);
        mSoundOn = prefs == null || prefs.getBoolean(PREF_SOUND_ON, true);
        mVibrateOn = prefs == null || prefs.getBoolean(PREF_VIBRATE_ON, true);
    }
}
