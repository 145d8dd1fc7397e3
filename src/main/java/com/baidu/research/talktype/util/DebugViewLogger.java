package com.baidu.research.talktype.util;

import android.util.Log;
import android.widget.TextView;

/**
 * Collects debug lines in memory so the voice panel's debug overlay can show them.
 */
public class DebugViewLogger {
    private static final String TAG = DebugViewLogger.class.getSimpleName();

    /**
     * Debug builds turn this on: a long press on the voice panel's settings key then shows the log.
     */
    public static boolean DEBUG_SHOW_LOG_MODE = false;

    private static final StringBuilder sLog = new StringBuilder();

    /**
     * When the mode is off, lines are neither logged nor kept; the buffer grows until clearLog.
     */
    public static synchronized void log(String line) {
        if (DEBUG_SHOW_LOG_MODE) {
            Log.d(TAG, line);
            sLog.append(line).append('\n');
        }
    }

    /**
     * Shares the class lock with log, so a clear never cuts a line in half.
     */
    public static synchronized void clearLog() {
        sLog.setLength(0);
    }

    public static synchronized void sendLogToTextView(TextView textView) {
        textView.setText(sLog.toString());
    }
}
