/*
 * Coordinates a speech recognition session by binding voice-activity, microphone and decoder
 * components and relaying actions between them. A start action configures and starts all three
 * from the caller's parameters. Microphone audio then goes to voice detection and a volume level
 * is reported, detected speech goes to the decoder, and decoder output is forwarded as data until
 * a final response type triggers exit. The end of speech stops the microphone, and an error from
 * any component cancels all three before the error is passed on.
 */
package com.baidu.speech;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StreamManagerOfAsr extends StreamManager {

    private final static String TAG = "StreamManagerOfAsr";
    private final static Logger logger = Logger.getLogger(TAG);

    static {
        logger.setLevel(Level.ALL);
    }

    boolean vadReady;

    /**
     * Reassembles little-endian 16-bit samples from byte pairs starting at index 0, masking the
     * low byte to avoid sign extension; an odd trailing byte is dropped. With a length of 80 this
     * yields 40 samples, and the short overload averages every second one, 20 in all.
     */
    protected long computePower(byte[] buffer, int length) {
        short[] shorts = new short[length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((buffer[i * 2 + 1] << 8) | (buffer[i * 2] & 255));
        }
        return computePower(shorts, shorts.length);
    }

    @Override
    void exe() throws Exception {
    }

    @Override
    public void on(final String action, final JSONObject params, final byte[] data, final int off, final int len) throws Exception {
        logger.info("of-asr on " + action + " " + params);

        if ("start".equals(action)) {
            send("start-calling");
            bind("vad", Factory.create("vad"));
            bind("mic", Factory.create("mic"));
            bind("dec", Factory.create("dec"));
            JSONObject json = new JSONObject();
            // Copies vad.0 through vad.29 into keys "0" to "29"; optString gives an empty string
            // for a missing key, so all 30 keys are always sent.
            for (int i = 0; i < 30; i++) {
                String key = "" + i;
                String val = params.optString("vad." + i);
                if (val != null) {
                    json.put(key, val);
                }
            }
            send("vad.start", json);
            String[] micKeys = {"sample", "time-offset"};
            json = new JSONObject();
            for (String key : micKeys) {
                String val = params.optString("mic." + key);
                if (val != null) {
                    json.put(key, val);
                }
            }
            send("mic.start", json);
            String[] decKeys = {"net.glb", "net.app", "net.auth", "net.url", "net.uid",
                    "net.rtn", "net.fun", "net.ver", "net.pfm", "net.pdt",
                    "net.ptc", "net.enc"};
            json = new JSONObject();
            for (String key : decKeys) {
                String val = params.optString(key);
                if (val != null) {
                    json.put(key, val);
                }
            }
            json.put("bv32.sample", params.optString("bv32.sample"));
            json.put("sample", params.optString("sample"));
            send("dec.start", json);
            send("start-called");
        }

        if ("stop".equals(action)) {
            send("mic.stop");
        }

        if ("cancel".equals(action)) {
            send("mic.cancel");
            send("vad.cancel");
            send("dec.cancel");
        }

        if ("mic.start-called".equals(action)) {
            send("ready");
        }

        if ("mic.data".equals(action)) {
            send("vad.data", null, data, off, len);
            // Only the first 80 bytes of each chunk feed the volume estimate, and the long result
            // is sent as a float.
            float loudness = computePower(data, Math.min(len, 80));
            send("volume", new JSONObject().put("volume", loudness));
        }

        if ("mic.stop-called".equals(action)) {
        }

        if ("vad.begin".equals(action)) {
            send("begin");
            send("dec.begin");
        }

        if ("vad.data".equals(action)) {
            // Every chunk passed to the decoder carries a time offset of zero.
            send("dec.data", new JSONObject().put("time-offset", 0), data, off, len);
        }

        // After speech ends, the decoder is told and the microphone is stopped, so no further
        // audio is captured.
        if ("vad.end".equals(action)) {
            send("end");
            send("dec.end");
            send("mic.stop");
        }

        on(action, "dec.data", new Done() {

            @Override
            public void done() throws Exception {
                send("data", params, data, off, len);
                // The bytes are decoded with the platform default charset before the text search.
                String s = new String(data, off, len);
                // The optional group can be null, which matches neither type; a payload containing
                // "res_type": 5 or "res_type":3 sends exit after the data has been forwarded.
                Pattern p = Pattern.compile("\"res_type\": ?(-?\\d{1,5})?");
                Matcher m = p.matcher(s);
                if (m.find()) {
                    String type = m.group(1);
                    if ("3".equals(type) || "5".equals(type)) {
                        send("exit");
                    }
                }
            }
        });

        on(action, "mic.error, vad.error, dec.error", new Done() {

            @Override
            public void done() throws Exception {
                send("mic.cancel");
                send("vad.cancel");
                send("dec.cancel");
                send("error", params, data, off, len);
            }
        });
    }

    // RMS of every second sample, over at most 512 samples
    private static long computePower(short[] voiceBuf, int sizeInShort) {
        long volume = 0;
        if (null != voiceBuf) {
            int bytesPerSample = 2;
            // sizeInShort is halved before the cap, so a count of 40 gives 20 squares, and a count
            // below 2 returns 0.
            int shortc = Math.min(sizeInShort / bytesPerSample, 512);
            if (shortc > 0) {
                long v = 0;
                for (int i = 0; i < shortc; i++) {
                    v += voiceBuf[i * bytesPerSample] * voiceBuf[i * bytesPerSample];
                }
                v /= shortc;
                volume = (long) Math.sqrt(v);
            }
        }
        return volume;
    }
}
