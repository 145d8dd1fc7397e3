/*
 * Decides at each app launch which message bar, if any, the registered callback should show: the
 * rating bar first, through RatingsHelper, and otherwise an app message once per version. The
 * shared instance holds the callback, which RatingsHelper also reads to show or hide bars. The
 * version whose message was last recorded is kept as one string in shared preferences, so each new
 * version name compares unequal and qualifies again.
 */
package com.baidu.research.talktype.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MessageBarHelper {

    /**
     * Implemented by the UI that owns the bar; the calls in this code skip it when no callback is
     * set.
     */
    public interface MessageBarHelperCallback {
        void showRatingMessageBar();
        void showAppMessageBar(String versionName);
        void hideMessageBar();
    }

    private static final String TAG = MessageBarHelper.class.getSimpleName();
    private static final String PREF_APP_MESSAGES_SHOWN = "appMessagesShown";

    private static MessageBarHelper sInstance = new MessageBarHelper();
    private MessageBarHelperCallback mCallback;

    public static MessageBarHelper getInstance() {
        return sInstance;
    }

    public MessageBarHelperCallback getCallback() {
        return mCallback;
    }

    public void setCallback(MessageBarHelperCallback callback) {
        mCallback = callback;
    }

    public void processAppLaunch(Context context) {
        if (context != null) {
            boolean rateMeBarShown = RatingsHelper.processRateMeAppLaunch(context);

            if (!rateMeBarShown) {
                AppInfo appInfo = new AppInfo(context);
                if (TTConfig.getInstance().isFirstLaunch()) {
                    // set the key to current version name, so that app specific message won't be shown
                    setAppMessageShown(context, appInfo.appVersionName);
                } else {
                    // The app message is offered only when the rating bar was not shown, on a
                    // launch that is not the first, and for a version not already recorded.
                    // Showing it does not record the version here; the stored value changes only
                    // through setAppMessageShown.
                    if (appInfo.appVersionName != null && !isAppMessageShown(context, appInfo.appVersionName) && mCallback != null) {
                        mCallback.showAppMessageBar(appInfo.appVersionName);
                    }
                }
            }
        }
    }

    public void setAppMessageShown(Context context, String appVersionName) {
        final SharedPreferences prefs = SharedPreference.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_APP_MESSAGES_SHOWN, appVersionName);
        SharedPreference.commitEditor(editor);
    }

    /**
     * Only one version is stored, so recording version B makes version A count as not shown again.
     */
    protected boolean isAppMessageShown(Context context, String appVersionName) {
        final SharedPreferences prefs = SharedPreference.getSharedPreferences(context);
        String shownAppMessages = prefs.getString(PREF_APP_MESSAGES_SHOWN, "");
        return shownAppMessages.equals(appVersionName);
    }
}
