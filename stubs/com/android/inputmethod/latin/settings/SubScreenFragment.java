// Stands in for AOSP LatinIME's class of this name: the base of the preference screens opened from the settings.
package com.android.inputmethod.latin.settings;

import android.preference.PreferenceFragment;

public abstract class SubScreenFragment extends PreferenceFragment {
}
