/*
 * Process-wide singleton that tells whether this launch is the first after install or the first
 * after a version change. It does this by comparing the version name stored in shared preferences
 * with the running one. init must run first to set the flags, which isFirstLaunch and
 * isJustUpdated then report. saveAppVersion stores the current version and clears both flags.
 */
package com.baidu.research.talktype.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TTConfig {
  private static final String PREF_APP_VERSION = "appVersion";

  private boolean mFirstInstalledFirstLaunched;

  private boolean mUpdatedAndFirstLaunched;

  private static TTConfig sInstance = new TTConfig();

  public static TTConfig getInstance() {
    return sInstance;
  }

  public void init(Context context) {

    String previousVersion = getSavedAppVersion(context);

    AppInfo appInfo = new AppInfo(context);

    // A matching stored version leaves both flags as they were.
    if (previousVersion == null) {
      mFirstInstalledFirstLaunched = true;
    } else if (!previousVersion.equals(appInfo.appVersionName)) {
      mUpdatedAndFirstLaunched = true;
    }
  }

  public void saveAppVersion(Context context) {

    if (mFirstInstalledFirstLaunched || mUpdatedAndFirstLaunched) {
      mFirstInstalledFirstLaunched = false;
      mUpdatedAndFirstLaunched = false;

      AppInfo appInfo = new AppInfo(context);

      SharedPreferences prefs = SharedPreference.getSharedPreferences(context);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(PREF_APP_VERSION, appInfo.appVersionName);
      SharedPreference.commitEditor(editor);
    }
  }

  public String getSavedAppVersion(Context context) {
    return SharedPreference.getSharedPreferences(context).getString(PREF_APP_VERSION, null);
  }

  public boolean isFirstLaunch() {
    return mFirstInstalledFirstLaunched;
  }

  public boolean isJustUpdated() {
    return mUpdatedAndFirstLaunched;
  }
}
