/*
 * Adapts a plain list of strings into the library's final and running result types: each one
 * builds its parent from an empty JSON object, sets the id and stores the list under
 * results_recognition in the inherited bundle.
 */
package com.baidu.speech;

import java.util.ArrayList;

import org.json.JSONObject;

public class SVAILResults {
    static public class SVAILFinalResult extends Results.FinalResult {
        public SVAILFinalResult(int id, ArrayList<String> results) throws Exception {
            super(new JSONObject());
            setId(id);
            bundle.put("results_recognition", results);
        }

        /**
         * Does nothing, so the empty JSON contributes no fields.
         */
        @Override
        protected void readJson() throws Exception {

        }
    }

    static public class SVAILRunningResult extends Results.RunningResult {
        public SVAILRunningResult(int id, ArrayList<String> results) throws Exception {
            super(new JSONObject());
            setId(id);
            bundle.put("results_recognition", results);
        }

        @Override
        protected void readJson() throws Exception {

        }
    }
}
