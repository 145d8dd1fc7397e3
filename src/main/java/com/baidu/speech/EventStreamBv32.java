/*
 * Encodes audio with the MJNI encoder as a stream stage whose start, stop and data callbacks are
 * handed to the base class's on(). Start initialises the encoder and picks the code format from
 * the sample rate. Each data message is cut into 160-byte blocks, and each block's encoded bytes
 * go out as a separate data event carrying the incoming tag. Stop releases the encoder.
 */
package com.baidu.speech;

import com.baidu.voicerecognition.android.MJNI;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventStreamBv32 extends StreamManager{
    private static final String TAG = "EventStreamBv32";
    private static final Logger logger = Logger.getLogger(TAG);

    private MJNI mjni = new MJNI();
    private int codeFormat;
    static {
        logger.setLevel(Level.ALL);
	    System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
    }

    // Bv buffer
    private byte[] bvSrcBuf = new byte[160];
    /**
     * Each 160-byte source block is encoded into this 1280-byte buffer, and only the count
     * returned is copied out.
     */
    private byte[] bvDstBuf = new byte[bvSrcBuf.length * 8];

    @Override
    void exe() throws Exception {

    }//end exe

    @Override
    public void on(String name, final JSONObject params, final byte[] data, final int off, final int len)
            throws Exception {

        logger.info(name+", "+params);
        on(name, "start", new Done() {

            @Override
            public void done() throws Exception {
                send("start-calling");

                int rBvEncoderInit = mjni.bvEncoderInit();
                if (rBvEncoderInit < 0) {
                    throw new Exception("jni.bvEncoderInit(): " + rBvEncoderInit);
                }
                // sample must be an integer string; a missing or non-numeric value throws
                // NumberFormatException. Only the 8K and 16K rates are accepted.
                int sample = Integer.parseInt(params.optString("sample"));
                if (sample == VoiceRecognitionConfig.SAMPLE_RATE_8K) {
                    codeFormat = 0;
                } else if (sample == VoiceRecognitionConfig.SAMPLE_RATE_16K) {
                    codeFormat = 4;
                } else {
                    throw new IllegalArgumentException("sample " + sample);
                }
                
                send("start-called");
            }
        });// end on start

        on(name, "stop", new Done() {

            @Override
            public void done() throws Exception {
                send("stop-calling");
                mjni.bvEncoderExit();
                send("stop-called");
            }
        });// end stop



        // Cancel does nothing, so the encoder stays initialised until stop.
        on(name, "cancel", new Done() {

            @Override
            public void done() throws Exception {
               
            }
        });// end cancel


        on(name, "data", new Done() {

            @Override
            public void done() throws Exception {
                
            	String tag = params.optString("tag");
            	
                // Length must be a whole number of blocks: 480 bytes give three encodes and three
                // data events, while 500 is rejected.
                if (len % bvSrcBuf.length != 0) {
                    throw new Exception("bad length");
                }

                int size = bvSrcBuf.length;
                for (int i = off; i < off + len; i += size) {
                    logger.info("---- handle " + name + ", " + params);

                    System.arraycopy(data, i, bvSrcBuf, 0, size);

                    // bv encode
                    int count = mjni.pcm2bv(bvSrcBuf, size, bvDstBuf, bvDstBuf.length,
                            codeFormat, false);
                    // A fresh array is made for each block because the next encode reuses
                    // bvDstBuf.
                    byte[] bytes = new byte[count];
                    System.arraycopy(bvDstBuf, 0, bytes, 0, count);

                    send("data",new JSONObject().put("tag", tag),bytes,0,bytes.length);
                }

            }
        });// end data

    }// end fun on

}//end class EventStreamBv32
