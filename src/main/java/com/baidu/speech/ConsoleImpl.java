package com.baidu.speech;

import android.content.Context;
import android.content.Intent;

/**
 * The Console engine: each enter() starts an AsrSession (audio source, SVAIL decoder).
 */
public class ConsoleImpl implements Console {
    private final Context context;

    public ConsoleImpl(Context context) {
        this.context = context;
    }

    @Override
    public Session enter(Intent intent) throws Exception {
        // A new AsrSession for each call, started before it is returned, so its messages can be
        // polled at once.
        AsrSession session = new AsrSession(context, intent);
        session.start();
        return session;
    }
}
