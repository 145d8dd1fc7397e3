/*
 * Turns a server JSON reply into result objects. The constructor keeps the JSON and fills a
 * string-keyed bundle that Parser.convertToBundle copies into an Android Bundle. The two
 * subclasses only mark whether a reply is final or running.
 */
package com.baidu.speech;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Recognition results. The constructor keeps the server JSON and lets readJson() fill the bundle
 * (results_recognition, origin_result); subclasses that already hold parsed results skip it.
 */
public class Results {

    public static class Result {
        protected final JSONObject json;
        public final HashMap<String, Object> bundle = new HashMap<String, Object>();
        /**
         * Set by the caller through setId; it is 0 until then.
         */
        private int id;

        public Result(JSONObject json) throws Exception {
            this.json = json;
            readJson();
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        protected void readJson() throws Exception {
            ArrayList<String> list = new ArrayList<String>();
            // Prefers a top-level results_recognition array and falls back to content.item; when
            // neither is present, the list stays empty.
            JSONArray items = json.optJSONArray("results_recognition");
            if (items == null) {
                JSONObject content = json.optJSONObject("content");
                items = content == null ? null : content.optJSONArray("item");
            }
            for (int i = 0; items != null && i < items.length(); i++) {
                list.add(items.getString(i));
            }
            // The list is always put, even when empty, so readers find the key on every result.
            bundle.put("results_recognition", list);
            // Keeps the whole reply as text next to the parsed candidates.
            bundle.put("origin_result", json.toString());
        }
    }

    public static class FinalResult extends Result {
        public FinalResult(JSONObject json) throws Exception {
            super(json);
        }
    }

    public static class RunningResult extends Result {
        public RunningResult(JSONObject json) throws Exception {
            super(json);
        }
    }
}
