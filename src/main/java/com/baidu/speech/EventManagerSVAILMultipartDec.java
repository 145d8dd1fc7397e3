/*
 * Uploads audio chunks as multipart/form-data POSTs within a session obtained from a separate
 * endpoint. Each call to httpRequestOnThreadPool queues a task on the order-request executor that
 * numbers the chunk. For chunk 0, that task asks the server for a session id over the same
 * protocol, host and port as the upload URL. With a session id, the chunk upload is queued on the
 * multi-request executor and run by sendAudioData. Its reply goes through the inherited
 * processResponse and its one-time ".finish". Failures in either request go to handleException and
 * return nothing to the caller.
 */
package com.baidu.speech;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java implementation of EventManager that allows sending of file chunks formatted as a multipart request.
 */
public class EventManagerSVAILMultipartDec extends EventManagerSVAILDec {

    private static final String TAG = EventManagerSVAILMultipartDec.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(TAG);

    /**
     * Used both in the Content-Type header and by the body builders, so the two always match.
     */
    private static final String BOUNDARY = "--BD**VR++LIB";
    /**
     * Sent in the session request as the maximum number of results.
     */
    private static final int MAX_NUM_RESULTS = 10;

    /**
     * Hides the parent's mSessionId, so this class sets and reads only its own field and never the
     * parent's random UUID.
     */
    private String mSessionId;

    @Override
    public void httpRequestOnThreadPool(final JSONObject params, final byte[] data) {
        mSingleExecutorServiceForOrderRequest.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here the index is taken inside the queued task, not on the calling thread,
                    // so numbering follows the order in which this executor runs the tasks.
                    final int index = mIdx++;

                    // Instantiate the input parameters.
                    boolean isLast = params.getBoolean("is_last");
                    int sampleRate = mSample;

                    URL url = new URL(mParams.get("url"));
                    String token = mParams.get("token");
                    // The raw "metadata" and "api_key" values from mParams; the key is sent as the
                    // Authorization header as it stands.
                    final String metaData = mParams.get("metadata");
                    final String requestApiKey = mParams.get("api_key");

                    // only send the session id request for the first package
                    URL sessionIdUrl = null;
                    // Chunk 0 requests a session id only when "sessionid_endpoint" is set; without
                    // it, mSessionId keeps its current value.
                    if (index == 0) {
                        String endpoint = mParams.get("sessionid_endpoint");
                        if (endpoint != null) {
                            sessionIdUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                                    endpoint);
                            // The request runs inside this task before the chunk-0 upload is
                            // queued, and null comes back on any failure.
                            mSessionId = requestSessionId(sessionIdUrl, sampleRate, metaData, requestApiKey);
                        }
                    }

                    // If processed successfully, submit the audio request for parallel execution.
                    if (mSessionId != null) {
                        final URL finalUrl = url;
                        final boolean finalIsLast = isLast;
                        final byte[] finalData = data;
                        final String apiKey = requestApiKey;
                        mMultiExecutorServiceForSvailRequest.submit(new Runnable() {
                            @Override
                            public void run() {
                                // mSessionId is read when the upload runs, not when it is queued.
                                sendAudioData(finalUrl, mSessionId,
                                        index, finalIsLast, finalData, apiKey);
                            }
                        });
                    } else {
                        // Every chunk is dropped with this log line while mSessionId is null. No
                        // event is posted here; handleException has seen the failure only if
                        // requestSessionId hit an exception.
                        Log.e(TAG, "Cannot get sessionId from request at URL " + sessionIdUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // getBoolean throws JSONException when "is_last" is absent; both caught types
                    // go to handleException.
                    handleException(e);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    handleException(e);
                }
            }
        });
    }

    /**
     * Requests a session id from the server; returns null on failure.
     */
    protected String requestSessionId(URL sessionIdURL, int sampleRate,
                                        String metaData, String requestApiKey) {
        String sessionId = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) sessionIdURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            // Create a multipart request for the session id.
            byte[] multipartRequestData =
                    SVAILNetworkHelper.createMultipartSessionIdRequestData(
                            BOUNDARY, sampleRate, MAX_NUM_RESULTS, metaData);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The length is that of the whole multipart body, which is written in one piece below.
            conn.setRequestProperty("Content-Length", String.valueOf(multipartRequestData.length));
            conn.setRequestProperty("Authorization", requestApiKey);

            // Send the request payload.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(multipartRequestData);
            out.flush();

            // Try to connect to the server.
            conn.connect();

            // Deal with error response
            int status = conn.getResponseCode();
            boolean networkSuccess = (status == 200);
            // A non-200 status goes to the catch below, so the caller receives null.
            if (!networkSuccess) {
                throw new IOException("#4, Server sends error status.," +
                        "reason: Session id request failed with status code: " + status);
            }

            BufferedReader bufReader =
                    new BufferedReader(new InputStreamReader(
                            conn.getInputStream(),
                            "utf-8"));
            // The whole reply body, trimmed of surrounding whitespace, is taken as the session id.
            sessionId = SVAILNetworkHelper.readStringFromStream(bufReader).trim();
        } catch (Exception e) {
            // Errors are passed to handleException, and null is returned so that the caller skips
            // this chunk's upload.
            handleException(e);
            if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                logger.log(Level.WARNING, "", e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return sessionId;
    }

    protected void sendAudioData(URL url, String sessionId, int index, boolean isLast,
                                      byte[] audioData, String apiKey) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            // Create a multipart request for the audio request.
            byte[] multipartRequestData =
                    SVAILNetworkHelper.createMultipartRequestData(
                            BOUNDARY, audioData, sessionId, index, FORMAT, isLast);
            // The body carries the audio, session id, index, format "PCM" and last flag, and
            // SVAILNetworkHelper decides their layout.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("Content-Length", String.valueOf(multipartRequestData.length));
            conn.setRequestProperty("Authorization", apiKey);

            // Send the audio data as a payload.
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(multipartRequestData);
            out.flush();

            // Try to connect to the server.
            conn.connect();

            // Deal with error response
            int status = conn.getResponseCode();
            boolean networkSuccess = (status == 200);
            if (!networkSuccess) {
                throw new IOException("#4, Server sends error status.," +
                        "reason: Send data request failed with status code: " + status);
            }

            // Uses the parent's parsing, so events and the single ".finish" follow the same rules
            // as the JSON uploads.
            processResponse(conn.getInputStream());
        } catch (Exception e) {
            // Failures are not rethrown: the chunk is lost after handleException, and the stack
            // trace is logged only when debug logging is on.
            handleException(e);
            if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                logger.log(Level.WARNING, "", e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
