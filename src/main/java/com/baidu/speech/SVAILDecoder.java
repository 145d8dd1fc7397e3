/*
 * Streams audio from an input stream to a speech-recognition server in chunks of about 300 ms and
 * turns the server's replies into results. The constructor reads the server URL, token and
 * suggestion flag from raw args. onCreate makes a fresh session id, so it must run before
 * onExecute. onExecute sends each chunk as a JSON request with a rising sequence index, then one
 * empty request marked as last. Replies come back through the callback, which queues them as
 * results.
 */
package com.baidu.speech;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class is used to do streaming decoding via SVAIL ASR service
 *
 */
public class SVAILDecoder extends AbsStreamDecoder {
    public static final String DECODER_SERVER_PREFIX = "decoder-server.";
    public static final String BASIC_PREFIX = "basic.";

    // Server endpoint url;
    private String mEndpointUrl;

    // Token for authentication;
    private String mToken;

    // Sequence index define each frame's position
    private int mIndex = 0;

    // A unique ID identify each session
    private String mSessionId;

    // Use suggestions feature
    private boolean mUseSuggestionJson;

    /**
     * isLast picks a final or a running result. If building the result throws, the trace is
     * printed and nothing is appended.
     */
    private final SVAILNetworkRequestThread.SVAILNetworkCallback mCallback = new SVAILNetworkRequestThread.SVAILNetworkCallback() {
        @Override
        public void onResult(int sessionId, ArrayList<String> results, boolean isLast) {
            Results.Result result = null;
            try {
                if (isLast) {
                    result = new SVAILResults.SVAILFinalResult(sessionId, results);
                } else {
                    result = new SVAILResults.SVAILRunningResult(sessionId, results);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            if (result != null) {
                appendResult(result);
            }
        }
    };

    public SVAILDecoder(Map<String, Object> params, String args) throws IOException {
        super(null, params);

        Map<String, String> parsedArgs = AsrSession.parseRawArgs(args);
        mEndpointUrl = parsedArgs.get("decoder-server.url");
        mToken =  parsedArgs.get("basic.token");
        mUseSuggestionJson = false;

        String shouldUseSuggestionJsonStr = parsedArgs.get("basic.return_suggestion_json");

        if (shouldUseSuggestionJsonStr != null) {
            mUseSuggestionJson = Boolean.parseBoolean(shouldUseSuggestionJsonStr);
        }
    }

    protected void onCreate() throws Exception {
        mSessionId = UUID.randomUUID().toString();
    }

    protected void onDestroy() throws Exception {

    }

    /**
     * Only ids of zero or below do any work. The URL and token are checked before any audio is
     * read.
     */
    protected void onExecute(int id, InputStream[] ins) throws Exception {
        if( id <= 0 ) {
            if (mEndpointUrl == null) {
                throw new InvalidKeyException("Please provide SVAIL server url");
            }

            if (mToken == null) {
                throw new InvalidKeyException("Please provide SVAIL service token");
            }

            InputStream in = ins[0];

            try{


                // With no stream, the loop still sends one empty chunk before the final request.
                boolean eof = (null == ins[0] );
                while( !isClosed() ){
                    // Bytes per millisecond use integer division at two bytes per sample. At 16000
                    // Hz this is 32 × 300 = 9600 bytes. At 11025 Hz it is 22 × 300 = 6600,
                    // slightly under 300 ms.
                    int chunkLen = (this.sample*2/1000) * 300;    //300ms的字节数
                    byte[] buf = new byte[chunkLen];
                    int len = 0;
                    if(!eof) {
                        // A read may return fewer bytes than asked, so this loop keeps reading
                        // until the buffer is full or the stream ends.
                        for (int x; len < buf.length; len += x) {
                            x = in.read(buf, len, buf.length - len);
                            eof |= -1 == x;
                            if (x < 0)
                                break;
                        }
                    }
                    // A chunk is sent even when the stream hits end with zero bytes read. Only the
                    // bytes read are sent, so a short final chunk is short, and an empty one empty.
                    if( len > 0 || eof ){
                        // construct the network request params
                        JSONObject data = SVAILNetworkHelper.createJSONFromRequest(Arrays.copyOf(buf, len), mToken, mSessionId, mIndex, "PCM", sample, "en_US", false);

                        SVAILNetworkRequestThread thread = new SVAILNetworkRequestThread(id, mSessionId, mEndpointUrl, data, mUseSuggestionJson, mCallback);

                        // run() is called directly, so each request finishes before the next chunk
                        // is read, keeping sequence ids in order.
                        thread.run();
                        // The index rises only after a sent chunk, so the closing request takes
                        // the next unused sequence id.
                        mIndex++;
                    }
                    if( eof )
                        break;
                }

                // tell the server this is the last request
                JSONObject data = SVAILNetworkHelper.createJSONFromRequest(new byte[]{}, mToken, mSessionId, mIndex, "PCM", sample, "en_US", true);


                SVAILNetworkRequestThread thread = new SVAILNetworkRequestThread(id, mSessionId, mEndpointUrl, data, mUseSuggestionJson, mCallback);
                thread.run();
            }catch(UnknownHostException uhe){
                // Only an unknown host is rewrapped as a generic error; other exceptions pass up
                // unchanged.
                throw new Exception("#2, Other network related errors.");


            } finally{
                // The stream is closed on success and on failure.
                if (in != null){
                    in.close();
                    logger.info("closed: " + in);
                }
            }
        }
    }
}
