/*
 * Runs a session that feeds microphone audio into a wp component and forwards its output as data.
 * Start checks that words are given and that the resource file exists before it binds and starts
 * both components. Stop shuts both down and reports end and exit in a fixed order, and an error
 * from either component cancels both and is then passed on.
 */
package com.baidu.speech;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONObject;

public class StreamManagerOfWp extends StreamManager {

    private final Context context;

    public StreamManagerOfWp(Context context) {
        this.context = context;
    }

    @Override
    void exe() throws Exception {
    }

    @Override
    public void on(final String action, final JSONObject params, final byte[] data, final
    int off, final int len) throws Exception {

        if ("start".equals(action)) {
            send("enter");
            send("start-calling");
            // enter and start-calling have already been sent when a missing or empty words value
            // aborts the start with an exception, before anything is bound.
            if (TextUtils.isEmpty(params.optString("words"))) {
                throw new Exception("start->words not found");
            }
            String defResFile = String.format("%s/%s", context.getApplicationInfo().nativeLibraryDir, "libbd_easr_s1_merge_normal_20151216.dat.so");
            // A res-file parameter replaces the default path; a value that is present but empty is
            // rejected by the check below.
            String resFile = params.optString("res-file", defResFile);
            if (TextUtils.isEmpty(resFile) || !new File(resFile).exists()) {
                throw new Exception("start->res-file not found, " + resFile);
            }
            bind("mic", Factory.create("mic"));
            bind("wp", Factory.create("wp"));
            // The microphone gets sample and infile, and wp gets the resource path, words and
            // license, with each missing value sent as an empty string.
            send("mic.start", new JSONObject().put("sample", params.optString("sample")).put("infile", params.optString("infile")));
            send("wp.start", new JSONObject().put("res-file", resFile)
                    .put("words", params.optString("words"))
                    .put("license", params.optString("license")));
            send("start-called");
        }

        if ("stop".equals(action)) {
            send("stop-calling");
            send("mic.stop");
            send("wp.stop");
            send("stop-called");
            send("end");
            send("exit");
        }

        on(action, "mic.data", new Done() {

            @Override
            public void done() throws Exception {
                send("wp.data", params, data, off, len);
            }
        });

        on(action, "wp.data", new Done() {

            @Override
            public void done() throws Exception {
                send("data", params, data, off, len);
            }
        });

        on(action, "mic.error, wp.error", new Done() {

            @Override
            public void done() throws Exception {
                // Both components are cancelled (the error payload goes to wp.cancel) before the
                // error is passed on.
                send("mic.cancel");
                send("wp.cancel", params, data, off, len);
                send("error", params, data, off, len);
            }
        });
    }
}
