package com.baidu.research.talktype.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table structure and some constants
 */
abstract class DBUtils
{
    // Word Table
    public enum WORD_TABLE
    {
        /**
         * TABLE_NAME sits with the columns so every query builds its names from one place;
         * renaming a key changes the schema and all queries at once.
         */
        TABLE_NAME("Word"), ID("id"), WORD("word"), TOTAL_COUNT("total_count");

        private final String mKey;

        WORD_TABLE(final String key)
        {
            mKey = key;
        }

        public String key()
        {
            return mKey;
        }
    }

    /**
     * word is UNIQUE, so a second insert of the same word conflicts; total_count starts at 0 and
     * is kept up to date by the triggers below.
     */
    private final static String QUERY_CREATE_WORD_TABLE = "CREATE TABLE '" + WORD_TABLE.TABLE_NAME.key() + "' ( " + "'"
            + WORD_TABLE.ID.key() + "' INTEGER PRIMARY KEY, " + "'" + WORD_TABLE.WORD.key() + "' TEXT UNIQUE, " + "'"
            + WORD_TABLE.TOTAL_COUNT.key() + "' INTEGER DEFAULT 0)";

    // Word Map Table
    public enum WORD_MAP_TABLE
    {
        TABLE_NAME("WordMap"), ID("id"), WORD_ID("word_id"), SUGGESTED_WORD_ID("suggested_word_id"), COUNT("count");

        private final String mKey;

        WORD_MAP_TABLE(final String key)
        {
            mKey = key;
        }

        public String key()
        {
            return mKey;
        }
    }

    /**
     * The UNIQUE pair lets each word and suggestion combination have only one row; count starts at
     * 1 if no value is given.
     */
    private final static String QUERY_CREATE_WORD_MAP = "CREATE TABLE '" + WORD_MAP_TABLE.TABLE_NAME.key() + "' ( " + ""
            + " '" + WORD_MAP_TABLE.ID.key() + "' INTEGER PRIMARY KEY," + "  '" + WORD_MAP_TABLE.WORD_ID.key()
            + "' INTEGER REFERENCES '" + WORD_TABLE.TABLE_NAME.key() + "'('" + WORD_TABLE.ID.key() + "') ON DELETE CASCADE," + "  '"
            + WORD_MAP_TABLE.SUGGESTED_WORD_ID.key() + "' INTEGER REFERENCES '" + WORD_TABLE.TABLE_NAME.key() + "'('" + WORD_TABLE.ID.key()
            + "') ON DELETE CASCADE," + "  '" + WORD_MAP_TABLE.COUNT.key() + "' INTEGER DEFAULT 1," + "  UNIQUE('"
            + WORD_MAP_TABLE.WORD_ID.key() + "', '" + WORD_MAP_TABLE.SUGGESTED_WORD_ID.key() + "'));";

    // Triggers
    private final static String INSERT_TRIGGER_NAME = "word_map_insert_trg";
    /**
     * The names are kept apart so clearDatabase can drop the same triggers that were created.
     */
    private final static String UPDATE_TRIGGER_NAME = "word_map_update_trg";
    /**
     * After a new map row, total_count of its word becomes the sum of all its map counts, e.g.
     * counts 3 and 4 give 7.
     */
    private final static String TRIGGER_WORD_MAP_INSERT = "CREATE TRIGGER '" + INSERT_TRIGGER_NAME
            + "' AFTER INSERT on '" + WORD_MAP_TABLE.TABLE_NAME.key() + "' BEGIN" + "   UPDATE '"
            + WORD_TABLE.TABLE_NAME.key() + "'" + " SET '" + WORD_TABLE.TOTAL_COUNT.key() + "'" + " = (" + "     SELECT"
            + " sum(wm.count)" + "     FROM '" + WORD_TABLE.TABLE_NAME.key() + "' wl, '"
            + WORD_MAP_TABLE.TABLE_NAME.key() + "' wm" + " ON wl.id = wm.word_id" + "     WHERE wl.id = NEW.word_id"
            + "   )" + "   WHERE id = NEW.word_id;" + " END; ";
    /**
     * Fires only when the count column changes, and recomputes the sum for the word the row
     * belonged to before the update.
     */
    private final static String TRIGGER_WORD_MAP_UPDATE = "CREATE TRIGGER '" + UPDATE_TRIGGER_NAME
            + "' AFTER UPDATE OF '" + WORD_MAP_TABLE.COUNT.key() + "' ON '" + WORD_MAP_TABLE.TABLE_NAME.key()
            + "' BEGIN" + "   UPDATE '" + WORD_TABLE.TABLE_NAME.key() + "'" + " SET '" + WORD_TABLE.TOTAL_COUNT.key()
            + "'" + " = (" + "     SELECT" + " sum(wm.count)" + "     FROM '" + WORD_TABLE.TABLE_NAME.key() + "' wl, '"
            + WORD_MAP_TABLE.TABLE_NAME.key() + "' wm" + " ON wl.id = wm.word_id" + "     WHERE wl.id = OLD.word_id"
            + "   )" + "   WHERE id = OLD.word_id;" + " END; ";


    /**
     * Select word and its suggestion frequency <br>
     * eg.
     * <pre>
     *      SELECT wl.word, wl2.word, wm.count, wl.total_count FROM Word wl, WordMap wm
     *      ON wl.id = wm.word_id, Word wl2 ON wl2.id = wm.suggested_word_id
     *      WHERE wl.word IN <br />
     *                  (
     *                      'one', 'two'
     *                  )
     * </pre>
     * Each row is ( word, suggested word, count, total count ) <br />
     */
    public final static String COMMAND_SELECT_WORD =
              "SELECT wl.word, wl2.word, wm.count, wl.total_count FROM " + WORD_TABLE.TABLE_NAME.key() + " wl, "
            + WORD_MAP_TABLE.TABLE_NAME.key() + " wm ON wl.id = wm.word_id, "
            + WORD_TABLE.TABLE_NAME.key() + " wl2 ON wl2.id = wm.suggested_word_id "

            // There must be a space after the previous line before "WHERE"
            + " WHERE wl.word IN "
            ;

    /**
     * Add constraint to suggestion frequency (e.g. only return those word mapping more than X times)
     * The suggestion frequency number is then appended to the end of the command.
     * <pre>
     *      SELECT wl.word, wl2.word, wm.count, wl.total_count FROM Word wl, WordMap wm
     *      ON wl.id = wm.word_id, Word wl2 ON wl2.id = wm.suggested_word_id
     *      WHERE wl.word IN ( 'one', 'two' )  <b>AND wm.count > ?</b>
     * </pre>
     */
    public final static String COMMAND_COUNT_CONSTRAIN = " AND wm.count > ?";

    /**
     * Get Word id
     */
    public final static String COMMAND_GET_WORD_ID =
              "SELECT wl.id FROM " + WORD_TABLE.TABLE_NAME.key() + " wl "
            + " WHERE wl.word = ?";

    /**
     * Get word <i>accumulative</i> frequency. <br>
     * The command is closed with COMMAND_GET_WORD_TOTAL_COUNT_END. <br>
     *<pre>
     * SELECT  <br>
     * wl.word, sum(wm.count)  <br>
     * FROM Word wl, WordMap wm ON wl.id = wm.word_id  <br>
     * WHERE wl.word IN (  <br>
     *      'fine', 'great'  <br>
     * )  <br>
     * GROUP BY wl.word  <br>
     *</pre>
     * <pre>
     *      ( 'fine'  , 7 )
     *      ( 'great' , 3 )
     * </pre>
     */
    public final static String COMMAND_GET_WORD_TOTAL_COUNT_START =
              "SELECT wl.word, sum(wm.count) FROM " + WORD_TABLE.TABLE_NAME.key() + " wl, "
            + WORD_MAP_TABLE.TABLE_NAME.key() + " wm ON wl.id = wm.word_id"

                    // There must be a space after the previous line before "WHERE"
            + " WHERE wl.word IN ("
            ;
    /**
     * Closes the IN list opened by COMMAND_GET_WORD_TOTAL_COUNT_START; the placeholders go between
     * the two.
     */
    public final static String COMMAND_GET_WORD_TOTAL_COUNT_END = ") GROUP BY wl.word";


    /**
     * Get the count of a given word map
     * @return The result of the return is ( id, count )
     */
    public final static String COMMAND_GET_WORD_MAP_COUNT =
            "SELECT wm." + WORD_MAP_TABLE.ID.key() + "," + "wm." + WORD_MAP_TABLE.COUNT.key()
            + " FROM " + WORD_MAP_TABLE.TABLE_NAME.key() + " wm"
            + " WHERE wm." + WORD_MAP_TABLE.WORD_ID.key() + " = ?"
            + " AND wm." + WORD_MAP_TABLE.SUGGESTED_WORD_ID.key() + " = ?"
            ;

    /**
     * Used when dropping a table
     */
    private final static String COMMAND_DROP_TABLE = "DROP TABLE IF EXISTS ";
    /**
     * IF EXISTS lets clearDatabase run on a database where some of these objects were never
     * created.
     */
    private final static String COMMAND_DROP_TRIGGER = "DROP TRIGGER IF EXISTS ";

    /**
     * Create Word Table -- WORD_TABLE
     * @throws android.database.SQLException
     */
    public static void createWordTable(final SQLiteDatabase db)
    {
        db.execSQL(QUERY_CREATE_WORD_TABLE);
    }

    /**
     * Create Word Map Table -- WORD_MAP_TABLE
     * @throws android.database.SQLException
     */
    public static void createWordMapTable(final SQLiteDatabase db)
    {
        db.execSQL(QUERY_CREATE_WORD_MAP);
    }

    public static void createWordMapInsertTrigger(final SQLiteDatabase db)
    {
        db.execSQL(TRIGGER_WORD_MAP_INSERT);
    }

    public static void createWordMapUpdateTrigger(final SQLiteDatabase db)
    {
        db.execSQL(TRIGGER_WORD_MAP_UPDATE);
    }

    /**
     * Clear the database so an upgrade can be performed
     *
     * @throws android.database.SQLException
     */
    public static void clearDatabase(final SQLiteDatabase db)
    {
        // Drop triggers before tables.
        db.execSQL(COMMAND_DROP_TRIGGER + INSERT_TRIGGER_NAME);
        db.execSQL(COMMAND_DROP_TRIGGER + UPDATE_TRIGGER_NAME);
        // The Word table is dropped first; the triggers that update it are already gone at this
        // point.
        db.execSQL(COMMAND_DROP_TABLE + WORD_TABLE.TABLE_NAME.key());
        db.execSQL(COMMAND_DROP_TABLE + WORD_MAP_TABLE.TABLE_NAME.key());
    }

    /**
     * Input the size of the place holder, <br />
     * Return the string should be placed after "in".
     *
     * @param len How many place holder you need
     * @return <br />
     * eg. 1 - ?; 3 - ?,?,? <br />
     */
    public static String generatePlaceHolders(final int len)
    {
        // A length of 0 would give "IN ()", which is not valid SQL, so it is rejected here.
        if (len < 1)
        {
            throw new IllegalArgumentException("Length of place holder cannot be less than 1");
        }

        // Use StringBuilder for efficiency
        final StringBuilder sb = new StringBuilder(len * 2 - 1);

        // If len == 1, function directly return "?", without the "," behind.
        sb.append("?");


        // Starts at 1 because the first "?" is already there; len 3 gives "?,?,?", which is
        // exactly the 2*3-1 = 5 chars reserved.
        for (int i = 1; i < len; i++)
        {
            sb.append(",?");
        }

        return sb.toString();
    }
}
