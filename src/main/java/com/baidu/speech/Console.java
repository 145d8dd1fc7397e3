package com.baidu.speech;

import android.content.Intent;

/**
 * The Intent-driven recognition engine: enter() starts a session whose messages (key and value)
 * are polled with msg().
 */
public interface Console {

    /**
     * Failures to start come back as the thrown exception rather than as a session.
     */
    Session enter(Intent intent) throws Exception;

    interface Session {
        /** false stops listening and lets the result finish; true drops the session. */
        void cancel(boolean cancel);

        /** The next message, or null when none is waiting. */
        Msg msg();
    }

    interface Msg {
        /**
         * The type of the value depends on the key, so callers cast it per key.
         */
        String getKey();

        Object getValue();
    }
}
