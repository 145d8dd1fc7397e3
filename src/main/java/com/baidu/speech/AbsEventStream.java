package com.baidu.speech;

import org.json.JSONObject;

/**
 * Base of the event streams: on() takes the events addressed to this stream; send() reports
 * "name" to the owner as "<bound name>.name". run() executes the stream's work loop and reports a
 * failure as "error".
 */
public abstract class AbsEventStream implements EventStream {
    /**
     * Without an owner, send drops events silently.
     */
    AbsEventStream owner;
    String boundName;

    abstract void exe() throws Exception;

    public abstract void on(String name, JSONObject params, byte[] data, int off, int len) throws Exception;

    public void run() {
        try {
            exe();
        } catch (Exception e) {
            try {
                // Error code 7 with the exception's text; a failure while reporting is only
                // printed, so run never throws.
                send("error", new JSONObject().put("error", 7).put("desc", "" + e));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void send(String name) throws Exception {
        send(name, null, null, 0, 0);
    }

    public void send(String name, JSONObject params) throws Exception {
        send(name, params, null, 0, 0);
    }

    /**
     * A stream bound as "asr" that sends "ready" calls owner.on("asr.ready", …); null params
     * arrive as an empty object.
     */
    public void send(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        if (owner != null) {
            owner.on(boundName + "." + name, params == null ? new JSONObject() : params, data, off, len);
        }
    }
}
