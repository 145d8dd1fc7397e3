package com.baidu.speech;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A stream made of bound child streams: send("mic.start") goes to the child bound as "mic" (as
 * "start"); a name without a child prefix goes up to this manager's own owner.
 */
public abstract class StreamManager extends AbsEventStream {

    public interface Done {
        void done() throws Exception;
    }

    private final HashMap<String, EventStream> children = new HashMap<String, EventStream>();

    void bind(String name, EventStream s) {
        // Binding a name twice replaces the earlier child.
        children.put(name, s);
        // Only AbsEventStream children learn their owner and bound name; other streams are only
        // stored in the map.
        if (s instanceof AbsEventStream) {
            ((AbsEventStream) s).owner = this;
            ((AbsEventStream) s).boundName = name;
        }
    }

    /** Runs d when action is one of the comma separated names. */
    void on(String action, String names, Done d) throws Exception {
        // Spaces around the commas are allowed; only the first match runs d.
        for (String n : names.split(",")) {
            if (n.trim().equals(action)) {
                d.done();
                return;
            }
        }
    }

    @Override
    public void send(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        int dot = name.indexOf('.');
        // Only the text before the first dot picks the child: "mic.start" goes to child "mic" as
        // "start".
        EventStream child = dot < 0 ? null : children.get(name.substring(0, dot));
        // Unknown prefixes and names without a dot go up unchanged; children always get a non-null
        // params.
        if (child instanceof AbsEventStream) {
            ((AbsEventStream) child).on(name.substring(dot + 1), params == null ? new JSONObject() : params,
                    data, off, len);
        } else {
            super.send(name, params, data, off, len);
        }
    }
}
