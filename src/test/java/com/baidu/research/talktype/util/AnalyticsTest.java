/*
 * Drives the input method service from a KeyboardFixture: it types text, hides the window, then
 * reads the events table of the "mixpanel" SQLite database to see what session data was queued.
 * openKeyboardAndType starts the input view, shows the window, feeds each character and idles the
 * main looper. queuedSessions polls the database until enough session_data events appear. The
 * single test sets the shared service and activity fields first, then moves the shadow system
 * clock forward to pass the interval between sessions.
 */
package com.baidu.research.talktype.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.baidu.research.talktype.KeyboardFixture;
import com.baidu.research.talktype.TalkTypeMainInputMethodService;
import com.baidu.research.talktype.VoiceKeyboardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Session analytics, queued through the real Mixpanel library when the keyboard hides. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private TalkTypeMainInputMethodService mService;
    private Activity mActivity;

    private void openKeyboardAndType(String text) {
        mService.onStartInputView(mService.getCurrentInputEditorInfo(), false);
        mService.onWindowShown();
        mService.onCodeInput(-14, 0, 0, false);
        // Each character goes in as its own code, so "hi there " is nine separate inputs.
        for (char c : text.toCharArray()) {
            mService.onCodeInput(c, 0, 0, false);
        }
        // Idling runs the work posted to the main looper, so the typed text is handled before the
        // caller hides the window.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of each session_data event that Mixpanel has queued, waiting for its worker. */
    private List<JSONObject> queuedSessions(int atLeast) throws Exception {
        List<JSONObject> sessions = new ArrayList<>();
        File db = mActivity.getDatabasePath("mixpanel");
        // Polls up to 100 times with a 100 ms sleep, about ten seconds, and stops once atLeast
        // sessions are found; if fewer arrive it returns what it has and leaves the size check to
        // the caller.
        for (int tries = 0; tries < 100 && sessions.size() < atLeast; tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // The whole table is read again on each try, so the list is cleared first to keep rows
            // from being counted twice.
            sessions.clear();
            if (!db.exists()) {
                continue;
            }
            SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = database.rawQuery("SELECT data FROM events", null)) {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject(cursor.getString(0));
                    // Only session_data rows are kept; other events in the table are skipped.
                    if ("session_data".equals(event.getString("event"))) {
                        sessions.add(event.getJSONObject("properties"));
                    }
                }
            } catch (android.database.sqlite.SQLiteException tableNotThereYet) {
                // Mixpanel creates its tables with the first event.
            } finally {
                database.close();
            }
        }
        return sessions;
    }

    @Test
    public void hidingTheKeyboardAfterTheIntervalQueuesTheSessionData() throws Exception {
        KeyboardFixture keyboard = new KeyboardFixture(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        mActivity = keyboard.activity;
        mService = keyboard.service;
        // Moving the clock three hours ahead before the first hide lets that hide pass the
        // interval check.
        ShadowSystemClock.advanceBy(Duration.ofHours(3));

        openKeyboardAndType("hi there ");
        mService.onWindowHidden();
        List<JSONObject> sessions = queuedSessions(1);
        assertEquals(1, sessions.size());
        JSONObject session = sessions.get(0);
        // "hi there " holds two words, and no voice input was made, so voice_words is 0.
        assertEquals(2, session.getLong("text_words"));
        assertEquals(0, session.getLong("voice_words"));
        assertEquals(VoiceKeyboardManager.getDeviceID(mActivity), session.getString("device_id"));
        assertTrue(session.has("theme_name"));

        // Within the interval the counts wait for a later hide.
        openKeyboardAndType("more ");
        mService.onWindowHidden();
        // Asking for two makes the poll wait its full time, and only one session is found, because
        // "more " was held back.
        assertEquals(1, queuedSessions(2).size());
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        openKeyboardAndType("words ");
        mService.onWindowHidden();
        sessions = queuedSessions(2);
        assertEquals(2, sessions.size());
        // The second session counts "more " and "words ", two words, queued by the hide after the
        // clock moved on.
        assertEquals(2, sessions.get(1).getLong("text_words"));
    }
}
