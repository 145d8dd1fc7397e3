package com.baidu.research.talktype.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite database helper used to store local word suggestions
 *
 */
public class LocalSuggestionDbHelper extends SQLiteOpenHelper
{
    /** Database configuration constants */
    private static final int DATABASE_VERSION = 1;
    /**
     * Bumping DATABASE_VERSION makes onUpgrade drop every table, so all stored suggestions are
     * lost.
     */
    public static final String DATABASE_NAME = "LocalSuggestionDbHelper.db";

    /** The default threshold of selecting suggestions from database */
    private final static int DEFAULT_SUGGESTION_THRESHOLD = 10;

    public LocalSuggestionDbHelper(final Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        DBUtils.createWordTable(db);
        DBUtils.createWordMapTable(db);
        DBUtils.createWordMapInsertTrigger(db);
        DBUtils.createWordMapUpdateTrigger(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // No migration: the old schema is cleared and built again from scratch.
        resetTable(db);
        onCreate(db);
    }

    private void resetTable(final SQLiteDatabase db)
    {
        DBUtils.clearDatabase(db);
    }

    /**
     * First check whether a word map with the specified words exists. If it does, increase its count, otherwise create
     * a new word map
     * @param word The edited word
     * @throws android.database.sqlite.SQLiteAbortException
     */
    public void addLocalSuggestionWord(final EditedWord word)
            throws SQLiteAbortException
    {
        // Both lookups and the map write run as separate statements with no transaction, so a
        // failure can leave new words without a map row.
        final SQLiteDatabase db = this.getWritableDatabase();

        // Find both words, inserting any that are not in the database yet
        final long originalId = insertOrFindWord(db, word.getBegin());
        final long suggestedId = insertOrFindWord(db, word.getEnd());

        // Insert into or update the local suggestion map
        if (insertWordMap(db, originalId, suggestedId) < 0)
        {
            // Checked exception type from the SQLite package, thrown only when the map insert
            // returns -1.
            throw new SQLiteAbortException("Failed to insert item into word map table");
        }
    }

    /**
     * Find and return the Word index, if its is inside the database. If not, insert it into the database and return the new index.
     * Note the triggers will automatically handle the count
     * @param w The word, stored in lower case
     * @return The new row id or found row id
     */
    private long insertOrFindWord(final SQLiteDatabase db, final String w)
    {
        // Words are stored in lower case, so "The" and "the" share one row.
        final String word = w.toLowerCase();
        long index = findWordIndex(db, word);

        if (index < 0) {
            ContentValues values = new ContentValues();
            values.put(DBUtils.WORD_TABLE.WORD.key(), word);

            // CONFLICT_IGNORE returns -1 if the word appeared between the lookup and this insert;
            // that -1 is then used as an id.
            index = db.insertWithOnConflict(DBUtils.WORD_TABLE.TABLE_NAME.key(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        return index;
    }

    /**
     * Insert a word map into the database. Word map is defined as two words that the latter is suggested by the former.
     * If the word map already exists, its count will be increased instead of inserting a new map into the database
     * @return The row id of the word map, or -1 if the insert failed
     */
    private long insertWordMap(final SQLiteDatabase db, final long originalWordId, final long suggestedWordId)
    {
        // -1L for not found index
        // 0L for new map count
        final Pair<Long, Long> record = getWordMapCountAndIndex(db, originalWordId, suggestedWordId);
        // A negative index means no row exists yet and count is 0, so the first write stores 1.
        long index = record.first;
        long count = record.second;

        ContentValues values = new ContentValues();

        // Need to fill word_id and suggested_word_id pair iff record is new
        if (index < 0)
        {
            values.put(DBUtils.WORD_MAP_TABLE.WORD_ID.key(), originalWordId);
            values.put(DBUtils.WORD_MAP_TABLE.SUGGESTED_WORD_ID.key(), suggestedWordId);
        }

        // Modify the count, note this step is prior to the next if()
        values.put(DBUtils.WORD_MAP_TABLE.COUNT.key(), count + 1);

        if (index < 0)
        {
            index = db.insert(DBUtils.WORD_MAP_TABLE.TABLE_NAME.key(), null, values);
        }
        else
        {
            // The id comes from the database as a long, so it is concatenated into the where
            // clause rather than bound.
            db.update(DBUtils.WORD_MAP_TABLE.TABLE_NAME.key(), values, "id=" + index, null);
        }

        return index;
    }

    /**
     * Find word and return index. Return -1L if not found
     */
    private long findWordIndex(final SQLiteDatabase db, final String word)
    {
        long index = -1;

        // The word must already be lower case, because the equality match is case-sensitive.
        final Cursor c = db.rawQuery(DBUtils.COMMAND_GET_WORD_ID, new String[] { word });
        // word is UNIQUE, so at most one row comes back.
        if (c.getCount() > 0)
        {
            c.moveToNext();
            index = c.getLong(0);
        }
        c.close();

        return index;
    }

    /**
     * Get word suggestions with given word. 
     * @param word A single word
     * @return A list of WordSuggestion instances or null if no results found
     */
    @Nullable
    List<WordSuggestion> getWordSuggestion(final String word)
    {
        return getWordSuggestion(word, DEFAULT_SUGGESTION_THRESHOLD);
    }

    @Nullable
    public List<WordSuggestion> getWordsSuggestion(final List<String> words) {
        return getWordsSuggestion(words, DEFAULT_SUGGESTION_THRESHOLD);
    }

    /**
     * Find map ID and count from map table
     * @return <id, count> pair. id == -1L indicate new map
     */
    Pair<Long, Long> getWordMapCountAndIndex(final SQLiteDatabase db,
                                                     final long begin_id,
                                                     final long end_id)
    {
        long index = -1;
        long count = 0;
        // Find out whether the current word map has already existed
        Cursor c = db.rawQuery(DBUtils.COMMAND_GET_WORD_MAP_COUNT, new String[] {
                                                                        Long.toString(begin_id),
                                                                        Long.toString(end_id)
                                                                 });
        // The UNIQUE pair gives at most one row; with none, the caller gets (-1, 0).
        if (c.getCount() > 0)
        {
            c.moveToNext();
            index = c.getLong(0);
            count = c.getLong(1);
        }
        c.close();

        return new Pair<Long, Long>(index, count);
    }

    /**
     * A function for test or monitoring
     */
    long getTableRowCount(final String tableName) {
        final SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, tableName);
    }

    /**
     * Get word suggestions with given word.
     * @param word A single word
     * @return A list of WordSuggestion instances or null if no results found
     */
    List<WordSuggestion> getWordSuggestion(final String word, final int threshold) {
        // Check the words input

        List<WordSuggestion> suggestions = null;
        // Null or empty input gives null, the same as no results.
        if (word != null && !word.isEmpty()) {
            final List<String> list = new ArrayList<String>();
            list.add(word);
            suggestions = getWordsSuggestion(list, threshold);
        }
        return suggestions;
    }

    /**
     * Get one list of suggestion for each given words.
     * @param ws A list of words
     * @param threshold A word map with count greater than threshold will be included in result
     * @return A list of WordSuggestion instances or null if no results found
     */
    List<WordSuggestion> getWordsSuggestion(final List<String> ws, final int threshold)
    {
        // Check the words input
        List<WordSuggestion> suggestions = null;
        // Words are lower-cased first to match the stored form.
        if (ws != null && ws.size() >= 1) {
            final List<String> words = new ArrayList<>();
            for (String w : ws) {
                words.add(w.toLowerCase());
            }


            // Create the word suggestion
            final SQLiteDatabase db = this.getReadableDatabase();

            // Generate command
            final StringBuilder commandBuilder = new StringBuilder();
            commandBuilder.append(DBUtils.COMMAND_SELECT_WORD);
            commandBuilder.append("(");
            commandBuilder.append(DBUtils.generatePlaceHolders(words.size()));
            commandBuilder.append(")");

            // Append the additional COMMAND_COUNT_CONSTRAIN to the command
            commandBuilder.append(DBUtils.COMMAND_COUNT_CONSTRAIN);

            // Lower-case the words used as query arguments
            for (int i = 0; i < words.size(); i++) {
                words.set(i, words.get(i).toLowerCase());
            }

            // Append the threshold at the end of the word list
            String[] args = words.toArray(new String[words.size() + 1]);
            args[args.length - 1] = Integer.toString(threshold) ;

            Cursor c = db.rawQuery(commandBuilder.toString(), args);

            // Get result
            if (c.getCount() > 0) {
                // Create suggestions list iff result present

                suggestions = new ArrayList<WordSuggestion>();
                // Stepping with isLast after a count check reads every row once, starting from the
                // position before the first row.
                while (!c.isLast() ) {
                    c.moveToNext();

                    final String word = c.getString(0);
                    final String suggested = c.getString(1);
                    final long count = c.getLong(2);
                    final long totalCount = c.getLong(3);

                    // Share of this suggestion among all of the word's map rows, e.g. count 3 with
                    // total_count 12 gives 0.25.
                    suggestions.add(new WordSuggestion(word, suggested, (float) count/totalCount));
                }
            }
            c.close();
        }
        return suggestions;
    }
}
