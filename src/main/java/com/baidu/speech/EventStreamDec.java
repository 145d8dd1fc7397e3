package com.baidu.speech;

import org.json.JSONObject;

/**
 * The "dec" node of the event-stream pipeline: acknowledges start and stop and passes data on.
 */
public class EventStreamDec extends AbsEventStream {

    @Override
    void exe() throws Exception {
    }

    @Override
    public void on(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        if ("start".equals(name) || "stop".equals(name) || "cancel".equals(name)) {
            send(name + "-calling");
            send(name + "-called");
        } else if ("data".equals(name)) {
            send("data", params, data, off, len);
        }
    }
}
