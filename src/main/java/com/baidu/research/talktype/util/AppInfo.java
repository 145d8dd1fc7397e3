/*
 * Reads the package's versionName from PackageManager once, when the object is built.
 */
package com.baidu.research.talktype.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed package's version, as the manifest gives it.
 */
public class AppInfo {
    public String appVersionName;

    public AppInfo(Context context) {
        try {
            appVersionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Left null when the package is not found, so SendFeedback's text would show "null".
            appVersionName = null;
        }
    }
}
