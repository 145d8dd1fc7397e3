/*
 * Runs EventManager.send calls on one shared background thread named "msg-owner", so callers never
 * block and every offered message is handled in the order it was offered. The static initializer
 * starts that thread before any offer can run. The overloads stringify params and supply empty
 * data, all ending in the String-typed six-argument offer.
 */
package com.baidu.speech;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventManagerMessagePool {
    static Handler sWorkHandler;
    static {
        HandlerThread t = new HandlerThread("msg-owner");
        t.start();
        sWorkHandler = new Handler(t.getLooper());
    }
    static void offer(final EventManager manager, final String name, final String params, final byte[] data, final int off, final int len) {
        // A null manager drops the message; it is only logged when debug logging is on.
        if (manager == null) {
            if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                logger.info("ignore msg " + name + ", " + params + ", byte[" + len + "]");
            }
            return;
        }
        sWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                    // Logs at most the first 20 bytes starting at off.
                    logger.info("cur time: " + System.currentTimeMillis() % 1000000
                            + ", work thread doing: \t\t" + name + ", " + params + ", byte[" + len + "]("
                            + (data == null ? "-" : Arrays.toString(Arrays.copyOfRange(data, off, off + Math.min(20, len))))
                            + "), " + manager);
                }
                manager.send(name, params, data, off, len);
                long d = System.currentTimeMillis() - t;
                if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                    // Any send taking over 2 ms is logged as WARNING rather than INFO.
                    logger.log(d > 2 ? Level.WARNING : Level.INFO, "cur time: " + System.currentTimeMillis() % 1000000
                            + ", work thread done(" + d + "ms): \t" + name + ", " + params + ", byte[" + len + "], " + manager);
                }
            }
        });
    }
    public static void offer(EventManager manager, String name, Object params, byte[] data, int off, int len) {
        // Non-null params are sent as toString(), so a JSONObject arrives as its JSON text.
        offer(manager, name, params == null ? null : params.toString(), data, off, len);
    }
    public static void offer(EventManager owner, String name, String params) {
        offer(owner, name, params, null, 0, 0);
    }
    public static void offer(EventManager owner, String name, JSONObject params) {
        // params is a JSONObject, so this call resolves to the Object overload above.
        offer(owner, name, params, null, 0, 0);
    }
    public static void offer(EventManager owner, String name) {
        // The cast picks the String overload and avoids an ambiguous null argument.
        offer(owner, name, (String)null);
    }

    public static final String TAG = "EventManagerMessagePool";
    static Logger logger = Logger.getLogger(EventManagerMessagePool.class.getSimpleName());

}
