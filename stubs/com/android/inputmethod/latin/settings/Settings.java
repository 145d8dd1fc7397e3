// Stands in for AOSP LatinIME's class of this name: the current settings values and the screen metrics.
package com.android.inputmethod.latin.settings;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.baidu.research.talktype.R;

public final class Settings {
    private static final Settings sInstance = new Settings();

    private SettingsValues mSettingsValues = new SettingsValues(null);

    private Settings() {}

    public static Settings getInstance() {
        return sInstance;
    }

    /** Reads the values from the default shared preferences, as each input view starts. */
    public void loadSettings(final Context context) {
        mSettingsValues = new SettingsValues(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public SettingsValues getCurrent() {
        return mSettingsValues;
    }

    /** Phone or tablet class of the screen; res/values-sw600dp and -sw768dp override it. */
    public static int readScreenMetrics(final Resources res) {
        return res.getInteger(R.integer.config_screen_metrics);
    }
}
