/*
 * Settings subscreen that loads the about preferences from XML, titles the action bar, and shows
 * the installed package's version name as the summary of the "screen_version" entry. Clicks on the
 * terms, privacy, license and website entries open the matching page through TTUtils; any other
 * key is reported as not handled.
 */
package com.android.inputmethod.latin.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.util.TTUtils;

public class AboutTalkTypeSettingsFragment extends SubScreenFragment {

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs_screen_about_talktype);


        // The cast assumes the host activity is an AppCompatActivity; any other host throws
        // ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.settings_about_talktype);

        // Starts empty so that, if the package lookup fails, the version summary is simply blank.
        String version = "";
        try {
            // Flag 0 asks for no optional package details; only versionName is needed.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        Preference currentVersionPref = findPreference("screen_version");
        currentVersionPref.setSummary(version);
    }


    @Override
    public boolean onPreferenceTreeClick(
            final PreferenceScreen preferenceScreen, final Preference preference) {

        // True tells the framework the click was consumed; it is cleared only when no known key
        // matches.
        boolean rv = true;

        if (preference.getKey().equals("screen_terms")) {
            TTUtils.showTermsWebPage(getActivity());
        } else if (preference.getKey().equals("screen_privacy")) {
            TTUtils.showPrivacyWebPage(getActivity());
        } else if (preference.getKey().equals("screen_license")) {
            TTUtils.showLicenseWebPage(getActivity());
        } else if (preference.getKey().equals("screen_website")) {
            TTUtils.showWebSite(getActivity());
        } else {
            // Unknown keys return false without calling the superclass handler.
            rv = false;
        }

        return rv;
    }

}
