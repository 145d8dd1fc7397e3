package com.baidu.speech;

import org.json.JSONObject;

/**
 * A node of the event-stream pipeline with no work of its own: it acknowledges start, stop and
 * cancel and passes data on.
 */
abstract class PassThroughEventStream extends AbsEventStream {

    @Override
    void exe() throws Exception {
    }

    @Override
    public void on(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        // Each command is acknowledged with "-calling" and then "-called", with no work in
        // between.
        if ("start".equals(name) || "stop".equals(name) || "cancel".equals(name)) {
            send(name + "-calling");
            send(name + "-called");
        } else if ("data".equals(name)) {
            // Data is forwarded unchanged; other names are ignored.
            send("data", params, data, off, len);
        }
    }
}
