/*
 * Decides on each app launch whether to prompt for a rating, using a launch counter, a
 * first-launch timestamp and two flags kept in shared preferences. It then tells the
 * MessageBarHelper callback to show or hide the rating bar. The user's choices feed back into the
 * same preferences: never show stops prompting, remind me later restarts the count and clock, and
 * rate now opens the store page. An update to a higher major or minor version clears all of this
 * so the prompt can return.
 */
package com.baidu.research.talktype.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class RatingsHelper {

    private static final String TAG = RatingsHelper.class.getSimpleName();

    private static final String PREF_NEVER_SHOW = "neverShow";
    private static final String PREF_REMIND_ME = "remindMe";
    private static final String PREF_FIRST_LAUNCHED = "isFirstLaunched";
    private static final String PREF_LAUNCH_COUNT = "launchCount";

    /**
     * The prompt appears when either the launch count or the days since the first recorded launch
     * reaches its limit.
     */
    private static final int DEFAULT_LAUNCHES_UNTIL_PROMPT = 50;
    private static final int DEFAULT_DAYS_UNTIL_PROMPT = 3;

    /**
     * Used instead of the defaults once the user has chosen remind me later.
     */
    private static int REMIND_DAYS_UNTIL_PROMPT = 3;
    private static int REMIND_LAUNCHES_UNTIL_PROMPT = 50;

    public static boolean processRateMeAppLaunch(Context context) {
        final SharedPreferences prefs = SharedPreference.getSharedPreferences(context);

        // Writes through this editor are batched and committed once at the end, and only on the
        // path that counts the launch.
        final SharedPreferences.Editor editor = prefs.edit();
        AppInfo appInfo = new AppInfo(context);

        // If it is just a major update, reset all data, so that we need to prompt for rating again
        if (appInfo.appVersionName != null && TTConfig.getInstance().isJustUpdated() &&
                isMajorUpdate(TTConfig.getInstance().getSavedAppVersion(context), appInfo.appVersionName)) {
            resetAllData(context);
        }

        boolean showRateMeBar = false;

        // With never show set, the bar is hidden and nothing is counted or committed.
        if (prefs.getBoolean(PREF_NEVER_SHOW, false)) {
            if (MessageBarHelper.getInstance().getCallback() != null) {
                MessageBarHelper.getInstance().getCallback().hideMessageBar();
            }
            showRateMeBar = false;
        } else {
            int createDaysUntilPrompt = DEFAULT_DAYS_UNTIL_PROMPT;
            int createLaunchesUntilPrompt = DEFAULT_LAUNCHES_UNTIL_PROMPT;

            if (prefs.getBoolean(PREF_REMIND_ME, false)) {
                createDaysUntilPrompt = REMIND_DAYS_UNTIL_PROMPT;
                createLaunchesUntilPrompt = REMIND_LAUNCHES_UNTIL_PROMPT;
            }

            // Increment launch counter
            long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
            editor.putLong(PREF_LAUNCH_COUNT, launch_count);

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong(PREF_FIRST_LAUNCHED, 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(PREF_FIRST_LAUNCHED, date_firstLaunch);
            }

            boolean launchRemindTriggered = launch_count >= createLaunchesUntilPrompt;
            // For 3 days the limit is 3 * 86,400,000 = 259,200,000 ms, which fits in an int before
            // it is added to the long timestamp.
            boolean dayRemindTriggered = System.currentTimeMillis() >=
                    date_firstLaunch + (createDaysUntilPrompt * 24 * 60 * 60 * 1000);

            if (launchRemindTriggered || dayRemindTriggered) {
                showRateMeBar = true;
            } else {
                showRateMeBar = false;
            }
            if (MessageBarHelper.getInstance().getCallback() != null) {
                if (showRateMeBar) {
                    MessageBarHelper.getInstance().getCallback().showRatingMessageBar();
                } else {
                    MessageBarHelper.getInstance().getCallback().hideMessageBar();
                }
            }

            SharedPreference.commitEditor(editor);
        }

        return showRateMeBar;
    }

    /**
     * Compares the first two dot-separated numbers. 2.3 to 2.4 and 2.9 to 3.0 give true, 2.3.1 to
     * 2.3.5 gives false, and a version without a dot gives false.
     */
    protected static boolean isMajorUpdate(String oldVersion, String newVersion) {
        boolean isMajorUpdate = false;
        if (oldVersion != null && newVersion != null) {
            String[] oldVersionTokens = oldVersion.split("\\.");
            String[] newVersionTokens = newVersion.split("\\.");
            if (oldVersionTokens.length > 1 && newVersionTokens.length > 1) {
                try {
                    // A non-numeric major part, or a non-numeric minor part when the majors match,
                    // throws NumberFormatException, which is logged here, and the result stays
                    // false.
                    int oldVersionMajor = Integer.valueOf(oldVersionTokens[0]);
                    int newVersionMajor = Integer.valueOf(newVersionTokens[0]);
                    if (newVersionMajor > oldVersionMajor) {
                        isMajorUpdate = true;
                    } else if (newVersionMajor == oldVersionMajor) {
                        int oldVersionMinor = Integer.valueOf(oldVersionTokens[1]);
                        int newVersionMinor = Integer.valueOf(newVersionTokens[1]);
                        if (newVersionMinor > oldVersionMinor) {
                            isMajorUpdate = true;
                        }
                    }
                } catch (NumberFormatException ne) {
                    Log.e(TAG, ne.getLocalizedMessage());
                }
            }
        }
        return isMajorUpdate;
    }

    /**
     * Clears both flags and the count and restarts the clock at now, so prompting follows the
     * default limits from scratch.
     */
    public static void resetAllData(Context context) {
        final SharedPreferences prefs = SharedPreference.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREF_NEVER_SHOW, false);
        editor.putBoolean(PREF_REMIND_ME, false);

        editor.putLong(PREF_LAUNCH_COUNT, 0);
        long date_firstLaunch = System.currentTimeMillis();
        editor.putLong(PREF_FIRST_LAUNCHED, date_firstLaunch);

        SharedPreference.commitEditor(editor);
    }

    public static void neverShowAgain(Context context) {
        final SharedPreferences prefs = SharedPreference.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_REMIND_ME, false);
        editor.putBoolean(PREF_NEVER_SHOW, true);
        SharedPreference.commitEditor(editor);
        if (MessageBarHelper.getInstance().getCallback() != null) {
            MessageBarHelper.getInstance().getCallback().hideMessageBar();
        }
    }

    public static void remindMeLater(Context context) {
        final SharedPreferences prefs = SharedPreference.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        // Restarting the timestamp and the count means the remind limits are measured from this
        // moment.
        editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
        editor.putLong(PREF_LAUNCH_COUNT, 0);
        editor.putBoolean(PREF_REMIND_ME, true);
        editor.putBoolean(PREF_NEVER_SHOW, false);

        SharedPreference.commitEditor(editor);
        if (MessageBarHelper.getInstance().getCallback() != null) {
            MessageBarHelper.getInstance().getCallback().hideMessageBar();
        }
    }

    public static void rateNow(Context context) {
        Uri appRatingUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, appRatingUri);
        // NEW_TASK is required to start an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot launch google play", e);
        }
    }
}
