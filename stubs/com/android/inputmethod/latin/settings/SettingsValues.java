// Stands in for AOSP LatinIME's class of this name: the settings the stand-in keyboard reads.
package com.android.inputmethod.latin.settings;

import android.content.SharedPreferences;

public class SettingsValues {
    public static final String PREF_AUTO_CAP = "auto_cap";

    public final boolean mAutoCap;

    public SettingsValues(final SharedPreferences prefs) {
        mAutoCap = prefs == null || prefs.getBoolean(PREF_AUTO_CAP, true);
    }
}
