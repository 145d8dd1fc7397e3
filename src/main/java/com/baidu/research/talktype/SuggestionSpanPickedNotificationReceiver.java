/*
 * Handles a broadcast that carries a word before and after a suggestion was picked. It passes the
 * pair to an optional static callback and stores it as an EditedWord through an optional static
 * database helper. Other code sets both hooks through the static setters, and either may be null,
 * in which case that step is skipped.
 */
package com.baidu.research.talktype;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteAbortException;
import android.util.Log;

import com.baidu.research.talktype.db.EditedWord;
import com.baidu.research.talktype.db.LocalSuggestionDbHelper;

public class SuggestionSpanPickedNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = SuggestionSpanPickedNotificationReceiver.class.getSimpleName();

    /**
     * Static because a receiver object can be created for each broadcast, so the hooks cannot live
     * on one instance and must be set before broadcasts arrive.
     */
    private static LocalSuggestionDbHelper sDbHelper;
    private static SuggestionSpanPickedCallback sCallback;

    public static LocalSuggestionDbHelper getDbHelper() {
        return sDbHelper;
    }

    public static void setDbHelper(LocalSuggestionDbHelper dbHelper) {
        sDbHelper = dbHelper;
    }

    public static SuggestionSpanPickedCallback getCallback() {
        return sCallback;
    }

    public static void setCallback(
            SuggestionSpanPickedCallback callback) {
        sCallback = callback;
    }

    public SuggestionSpanPickedNotificationReceiver() {
    }

    public interface SuggestionSpanPickedCallback {
        void didPickSuggestion(String oldWord, String newWord);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String before = intent
                .getStringExtra("before");
        String after = intent
                .getStringExtra("after");
        // Both extras must be present and non-empty, for example before "teh" and after "the";
        // otherwise the broadcast is ignored.
        if (before != null && !before.isEmpty() && after != null && !after.isEmpty()) {
            if (sCallback != null) {
                sCallback.didPickSuggestion(before, after);
            }
            if (sDbHelper != null) {
                EditedWord editedWord = new EditedWord(before, after);
                // Only SQLiteAbortException is caught and logged; any other exception from the
                // helper propagates.
                try {
                    sDbHelper.addLocalSuggestionWord(editedWord);
                } catch (SQLiteAbortException sae) {
                    // log only, just avoid crashing
                    Log.e(TAG, sae.getLocalizedMessage());
                }
            }
        }
    }
}
