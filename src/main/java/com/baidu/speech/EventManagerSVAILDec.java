/*
 * Sends recognizer audio chunks to an HTTP endpoint as JSON POST requests, one request per chunk,
 * and turns the replies into events for the owner. trySend2Net wraps the last-chunk flag and hands
 * the chunk to httpRequestOnThreadPool. That method numbers the chunk, starts a new random session
 * id at chunk 0, and queues the upload on an executor. Each reply goes through processResponse,
 * which posts a ".data-called" event for every response and a single ".finish" for the first reply
 * marked is_last. Request and parse failures go to handleException.
 */
package com.baidu.speech;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java implementation of EventManager that allows sending of file chunks over HTTP.
 */
public class EventManagerSVAILDec extends EventManagerDec {

    private static final String TAG = EventManagerSVAILDec.class.getSimpleName();

    // audio format. May be asked as parameter.
    protected static final String FORMAT = "PCM";
    // language. May be asked as parameter.
    protected static final String LANGUAGE = "en_US";


    /**
     * These connect and read limits of 10 seconds each are set on every chunk request; when one
     * expires, the IOException goes to handleException.
     */
    protected final int CONNECTION_TIMEOUT = 10000; // In milliseconds.
    protected final int READ_TIMEOUT = 10000;       // In milliseconds.

    // session id. all requests must have
    protected String mSessionId;

    public EventManagerSVAILDec() {
        super("dec");
    }

    @Override
    void trySend2Net(byte[] data, boolean last) throws Exception {
        // The only per-chunk option is the last-chunk flag, which the queued task reads back from
        // "is_last".
        JSONObject jo = new JSONObject();
        jo.put("is_last", last);
        httpRequestOnThreadPool(jo, data);
    }

    @Override
    public void httpRequestOnThreadPool(final JSONObject params, final byte[] data) {
        // The index is taken and incremented on the calling thread before the task is queued, so
        // chunks sent from one thread are numbered in the order they are handed in.
        final int index = mIdx++;
        if (index == 0) {
            // A random UUID becomes the session id carried by chunk 0 and the chunks after it.
            mSessionId = UUID.randomUUID().toString();
        }
        mMultiExecutorServiceForSvailRequest.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    // Instantiate the input parameters.
                    boolean isLast = params.getBoolean("is_last");
                    // mSample and mParams are read when the task runs, not when it was queued.
                    int sampleRate = mSample;

                    // The endpoint and token come from mParams under "url" and "token".
                    URL url = new URL(mParams.get("url"));
                    String token = mParams.get("token");
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setUseCaches(false);

                    // Set timeouts
                    urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // The JSON body carries the raw chunk with the token, session id, index,
                    // format "PCM", sample rate, language "en_US" and last flag;
                    // SVAILNetworkHelper decides its layout.
                    JSONObject jsonData = SVAILNetworkHelper
                            .createJSONFromRequest(data, token, mSessionId,
                                    index, FORMAT, sampleRate, LANGUAGE, isLast);

                    // Send the audio data as a payload.
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(jsonData.toString());
                    out.flush();
                    out.close();

                    // Try to connect to the server.
                    urlConnection.connect();

                    // Deal with error response
                    boolean networkSuccess = (urlConnection.getResponseCode() == 200);

                    // A non-200 status, like a failed request below, reaches the owner as an error.
                    if (!networkSuccess) {
                        throw new IOException("#4, Server sends error status.," +
                                "reason: Send data request failed with status code: " + urlConnection.getResponseCode());
                    } else {
                        // The body of a 200 reply is parsed by processResponse on this worker
                        // thread.
                        processResponse(urlConnection.getInputStream());
                    }
                } catch (JSONException e) {
                    // Each caught type is printed and passed to handleException; other runtime
                    // exceptions are not caught here.
                    e.printStackTrace();
                    handleException(e);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    handleException(e);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    handleException(e);
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    handleException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    handleException(e);
                } finally {
                    if (urlConnection != null) {
                        // The connection is released whether the request succeeded or failed.
                        urlConnection.disconnect();
                    }
                }
            }
        });
    }

    protected void processResponse(InputStream stream)
            throws IOException, JSONException {
        BufferedReader bufReader = null;
        try {
            // The reply is decoded as UTF-8 and must be a single JSON object; otherwise a
            // JSONException goes back to the caller's catch.
            bufReader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
            String response = SVAILNetworkHelper.readStringFromStream(bufReader);
            JSONObject responseJson = new JSONObject(response);
            // A missing or non-boolean "is_last" counts as false, so the reply is posted as
            // "partial".
            boolean responseIsLast = responseJson.optBoolean("is_last");
            Map<String, Object> map = new HashMap<String, Object>();
            if (responseIsLast) {
                map.put("type", "finish");
                map.put("origin_result", response);
                map.put("error", 0);
                // The raw reply text travels as "origin_result" with error 0. ".data-called" is
                // posted for every final reply, duplicates included, before the ".finish" check.
                EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", new JSONObject(map), null, 0, 0);
                // Responses can arrive out of order from parallel requests. This flag, checked and
                // set under a lock, makes sure only the first is_last response posts ".finish".
                synchronized (this) {
                    if (!over) { // 避免重复结论
                        EventManagerMessagePool.offer(mOwner, prefOutput + ".finish", new JSONObject(map), null, 0, 0);
                        over = true;
                    }
                }
            } else {
                map.put("type", "partial");
                map.put("origin_result", response);
                map.put("error", 0);
                EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", new JSONObject(map), null, 0, 0);
            }
        } finally {
            // Closing the reader also closes the connection's input stream.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
