/*
 * Posts a JSON body to a configured endpoint on its own thread, parses the JSON reply into a list
 * of result strings, and hands that list to the supplied callback with the caller's id and the
 * reply's is_last flag. Construction only stores the inputs; all network work happens in run, so
 * the thread must be started for anything to occur. The callback fires only after an HTTP 200
 * reply that parses as JSON. On any other status, or on any exception, nothing is delivered and
 * the failure is only printed or logged.
 */
package com.baidu.speech;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SVAILNetworkRequestThread extends Thread {
    private static final String TAG = "SVAILNetworkRequestThd";

    /**
     * Receives the id passed to the constructor, the parsed strings and whether the server marked
     * this reply as the last one; it is called on the request thread, not on the thread that
     * created the request.
     */
    public static interface SVAILNetworkCallback {
        void onResult(int id, ArrayList<String> result, boolean isLast);
    }

    private final JSONObject mData;
    private final SVAILNetworkCallback mCallback;
    private final String mSessionId;
    private final String mEndpointUrl;
    private final int mId;
    /**
     * Chooses which reply field supplies the results: the single suggestion string when true,
     * otherwise the transcription array.
     */
    private boolean mUseSuggestionJson;

    /**
     * Both timeouts are in milliseconds, so connecting and each read wait up to ten seconds.
     */
    private final int CONNECTION_TIMEOUT = 10000;
    private final int READ_TIMEOUT = 10000;

    public SVAILNetworkRequestThread(int id, String sessionId, String endpointUrl, JSONObject data, boolean useSuggestion, SVAILNetworkCallback callback) {
        mSessionId = sessionId;
        mEndpointUrl = endpointUrl;
        mData = data;
        mCallback = callback;
        mId = id;
        mUseSuggestionJson = useSuggestion;
    }

    public void run() {

        BufferedReader rd = null;
        OutputStreamWriter wr = null;
        try {
            // prepare connection
            URL url = new URL(mEndpointUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json");
            wr = new OutputStreamWriter(connection.getOutputStream());

            // send request
            wr.write(mData.toString());
            wr.flush();

            connection.connect();

            // process result
            int responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, returns
            // without calling the callback.
            boolean success = responseCode == HttpURLConnection.HTTP_OK;
            if (!success) {
                System.out.println("Network failed!");
                return;
            }
            // The reply body is decoded as UTF-8 whatever charset the server declares.
            rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String readString = SVAILNetworkHelper.readStringFromStream(rd);
            JSONObject jsonObj = new JSONObject(readString);
            Log.d(TAG, "received jsonobject = " + readString);
            String status = jsonObj.optString("status", "");
            ArrayList<String> results = new ArrayList<String>();
            // In suggestion mode the list starts with exactly one entry, which is empty when the
            // key is missing, since optString falls back to an empty string.
            if (mUseSuggestionJson) {
                String suggestion = jsonObj.optString("suggestion");
                results.add(suggestion);
            } else {
                // A missing transcription array leaves the list empty here.
                JSONArray resultsJson = jsonObj.optJSONArray("transcription");
                if (resultsJson != null) {
                    for (int i = 0; i < resultsJson.length(); i++) {
                        String result = resultsJson.getString(i);
                        results.add(result);
                    }
                }
            }
            JSONArray rawresultsJson = jsonObj.optJSONArray("rawResult");
            ArrayList<String> rawResults = new ArrayList<String>();
            if (rawresultsJson != null) {
                for (int i = 0; i < rawresultsJson.length(); i++) {
                    String result = rawresultsJson.getString(i);
                    rawResults.add(result);
                }
            }
            // optString returns an empty string for an absent key, so one more entry is always
            // appended after the suggestion or transcription entries; a reply with transcription
            // ["a","b"] and no result yields ["a","b",""].
            String result = jsonObj.optString("result");
            if (result != null) {
                results.add(result);
            }
            String rawResult = jsonObj.optString("rawResult");
            if (rawResult != null) {
                rawResults.add(rawResult);
            }
            JSONArray sentences = jsonObj.optJSONArray("Sentences");
            if (sentences != null && sentences.length() > 0) {
                ArrayList<String> results_sentences = new ArrayList<String>();
                ArrayList<Integer> results_begintime = new ArrayList<Integer>();
                ArrayList<Integer> results_endtime = new ArrayList<Integer>();
                ArrayList<Boolean> results_isuser = new ArrayList<Boolean>();

                for (int i = 0; i < sentences.length(); i++) {
                    JSONObject sentence = sentences.getJSONObject(i);
                    String text = sentence.optString("sentence");
                    int startMs = sentence.optInt("start_ms");
                    int endMs = sentence.optInt("end_ms");
                    boolean isUser = sentence.optBoolean("Isuser");
                    if (text != null && text.length() > 0 && startMs >= 0 && endMs >= 0) {
                        results_sentences.add(text);
                        results_begintime.add(startMs);
                        results_endtime.add(endMs);
                        results_isuser.add(isUser);
                    }
                }

            }

            // is_last defaults to false when it is absent or cannot be read as a boolean.
            boolean isLast = jsonObj.optBoolean("is_last");
            mCallback.onResult(mId, results, isLast);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException when sending request ", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException when sending request ", e);
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing data ", e);
        } catch (Exception e) {
            Log.e(TAG, "Got an exception ", e);
        } finally {
            // Closing the writer and reader runs on every exit path, including the early return
            // for a non-200 status.
            try {
                if (wr != null) {
                    wr.close();
                }
                if (rd != null) {
                    rd.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "I/O exception ", e);
            }
        }
    }
}
