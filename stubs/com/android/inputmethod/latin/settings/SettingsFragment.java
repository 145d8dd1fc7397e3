// Stands in for AOSP LatinIME's class of this name: the top settings screen (keyboard theme, key feedback, About).
package com.android.inputmethod.latin.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.baidu.research.talktype.R;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sub screen sets its own title; coming back sets this screen's title again.
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings_title);
    }
}
