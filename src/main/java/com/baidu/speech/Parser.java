package com.baidu.speech;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Parses a decoder server reply into a result: the last packet (negative "idx", or "is_last" true)
 * gives a final result, any other a running one.
 */
public class Parser {

    public Results.Result parse(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        // Either marker makes the result final; a reply with neither gives a running result.
        if (obj.optInt("idx", 0) < 0 || obj.optBoolean("is_last", false)) {
            return new Results.FinalResult(obj);
        }
        return new Results.RunningResult(obj);
    }

    @SuppressWarnings("unchecked")
    public static Bundle convertToBundle(Results.Result result) {
        Bundle b = new Bundle();
        for (Map.Entry<String, Object> e : result.bundle.entrySet()) {
            Object v = e.getValue();
            // Lists become string lists, other non-null values their toString(), and null values
            // are dropped.
            if (v instanceof ArrayList) {
                b.putStringArrayList(e.getKey(), (ArrayList<String>) v);
            } else if (v != null) {
                b.putString(e.getKey(), v.toString());
            }
        }
        return b;
    }
}
