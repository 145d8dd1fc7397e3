/*
 * Tests that ACTION_SUGGESTION_PICKED broadcasts reach SuggestionSpanPickedNotificationReceiver
 * and are written to the manager's local suggestion database, as Word rows linked by WordMap rows
 * that carry a count. Each test takes the singleton manager, initialises it with the application
 * context, and hands its database helper to the receiver before broadcasting, because the receiver
 * writes through whichever helper was set. Broadcasts are delivered on the main looper, so it is
 * idled before the database is queried.
 */
package com.baidu.research.talktype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.style.SuggestionSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A suggestion picked from a dictated word's alternatives lands in the manager's local suggestion database. */
@RunWith(RobolectricTestRunner.class)
public class VoiceKeyboardManagerTest {

    @Test
    public void aPickedSuggestionIsStoredInTheLocalDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        VoiceKeyboardManager manager = VoiceKeyboardManager.getInstance();
        manager.initWithContext(context);
        // as TalkTypeView hands the manager's database to the receiver
        SuggestionSpanPickedNotificationReceiver.setDbHelper(manager.getLocalSuggestionDbHelper());
        // The same pair is sent twice so the test can check that the count rises to 2 instead of a
        // second row appearing.
        for (int i = 0; i < 2; i++) {
            context.sendBroadcast(new Intent(SuggestionSpan.ACTION_SUGGESTION_PICKED)
                    .putExtra("before", "World").putExtra("after", "word"));
        }
        // This broadcast has a "before" but no "after"; the row count of 1 below checks that it
        // adds nothing.
        context.sendBroadcast(new Intent(SuggestionSpan.ACTION_SUGGESTION_PICKED).putExtra("before", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = manager.getLocalSuggestionDbHelper().getReadableDatabase().rawQuery(
                "SELECT w1.word, w2.word, m.count FROM WordMap m JOIN Word w1 ON w1.id = m.word_id "
                        + "JOIN Word w2 ON w2.id = m.suggested_word_id", null);
        // Exactly one mapping is expected: "World" is stored lower-cased as "world", mapped to
        // "word", with count 2.
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("world word 2", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
        c.close();
    }

    @Test
    public void deletingAWordDeletesItsPickedSuggestionsWhenForeignKeysAreEnforced() {
        Context context = RuntimeEnvironment.getApplication();
        VoiceKeyboardManager manager = VoiceKeyboardManager.getInstance();
        manager.initWithContext(context);
        SQLiteDatabase db = manager.getLocalSuggestionDbHelper().getWritableDatabase();
        // Turns on SQLite foreign key enforcement for this connection; the delete below only
        // cascades to WordMap with it on.
        db.setForeignKeyConstraintsEnabled(true);
        SuggestionSpanPickedNotificationReceiver.setDbHelper(manager.getLocalSuggestionDbHelper());
        context.sendBroadcast(new Intent(SuggestionSpan.ACTION_SUGGESTION_PICKED)
                .putExtra("before", "World").putExtra("after", "word"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "WordMap"));
        // Deletes the lower-cased word. Its WordMap row must go with it, which leaves the count at
        // 0.
        db.delete("Word", "word = ?", new String[] {"world"});
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "WordMap"));
    }
}
