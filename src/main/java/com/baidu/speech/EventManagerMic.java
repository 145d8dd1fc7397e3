/*
 * Turns start and stop requests into a stream of fixed-size audio chunks posted to the owning
 * EventManager. A start request checks the sample rate and opens a source: the microphone, a
 * classpath resource, an asset, a static no-argument method that returns a stream, or a plain
 * file. It then launches a reader thread running run(). The reader fills buffers, can copy them to
 * a debug file, and posts each one as a DATA message. It stops on a stop request, end of stream or
 * an error, then closes the source and posts STOP_CALLED. The volatile stopped flag and the in
 * stream are the state shared between the caller's thread and the reader.
 */
package com.baidu.speech;

import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.baidu.voicerecognition.android.VoiceRecognitionConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class EventManagerMic implements EventManagerSubModule, Runnable {
    private EventManager owner;
    /**
     * Shared with the reader thread: a start request sets it, run() reads from it, and run()'s
     * finally block closes it and sets it to null.
     */
    private InputStream in;  // InputStream or MicrophoneInputStream
    private String outfile;
    private int sample;
    /**
     * send() callers write this flag and the reader reads it between reads, so a stop takes effect
     * at the next loop check and does not interrupt a read that is already blocked.
     */
    private volatile boolean stopped;
    /**
     * Chunk size in bytes, set from the sample rate by the start branch of send().
     */
    private int bufferSize;
    private static final String TAG = "EventStreamMic";
    private static final Logger logger = Logger.getLogger(TAG);
    /**
     * One empty params object is passed with every DATA message instead of a new one per chunk.
     */
    private static final JSONObject JSON_EMPTY = new JSONObject();

    public static final String START_CALLING = "mic.start-calling";
    public static final String START_CALLED  = "mic.start-called";
    public static final String STOP_CALLING  = "mic.stop-calling";
    public static final String STOP_CALLED   = "mic.stop-called";   // call in another thread
    public static final String ERROR         = "mic.error";          // obs by others
    public static final String REQ_START     = "mic.start";      // handled inside send()
    public static final String REQ_STOP      = "mic.stop";       // handled inside send()
    public static final String REQ_SELF_ERROR = "mic.self-error"; // handled inside send()
    public static final String DATA          = "mic.data";         // return in self thread loop

    private static final int HZ = 10;

    // run in EventManagerSubModule thread.
    @Override
    public void setOwner(EventManager owner) {
        this.owner = owner;
    }

    // run in EventManagerSubModule thread.
    @Override
    public void registerListener(EventListener listener) {
    }

    // run in EventManagerSubModule thread.
    @Override
    public void unregisterListener(EventListener listener) {
    }

    // run in send invoker thread.
    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        // Null params become an empty object. No failure is thrown to the caller, including
        // unparsable params or a rejected sample rate. Each is posted back to this module as
        // REQ_SELF_ERROR with error 3, and the REQ_SELF_ERROR branch of the private send then
        // stops the reader and forwards the error as ERROR.
        try {
            send(name, params == null ? new JSONObject() : new JSONObject(params), data, offset, length);
        } catch (Exception ex) {
            ex.printStackTrace();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("error", 3);
            map.put("desc", "#3, Audio recording error., " + ex);
            EventManagerMessagePool.offer(EventManagerMic.this, REQ_SELF_ERROR, new JSONObject(map));
        }
    }

    /**
     * If a stream is still open when this object is collected, a warning with a stack trace is
     * logged and the stream is closed.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (in != null) {
            logger.log(Level.WARNING, "Leak found, ", new IllegalStateException(in + " created and never closed"));
            in.close();
            in = null;
        }
    }

    /**
     * start,stop in send invoker thread,
     * others in self thread.
     */
    private void send(String name, JSONObject params, byte[] data, int offset, int length) throws Exception {
        if (REQ_START.equals(name)) {
            // START_CALLING is posted before any check, so the owner sees it even when the start
            // then fails.
            EventManagerMessagePool.offer(owner, START_CALLING, null, null, offset, length);
            // "audio.sample" wins over "sample"; with neither present the value is -1, which the
            // next check rejects.
            sample = params.optInt("audio.sample", params.optInt("sample", -1));
            if (!(sample == VoiceRecognitionConfig.SAMPLE_RATE_8K || sample == VoiceRecognitionConfig.SAMPLE_RATE_16K)) {
                throw new Exception("#5, Other client side errors., bad sample: " + sample);
            }
            // "audio.outfile" wins over "outfile"; with neither, outfile is null and run() writes
            // no debug copy.
            outfile  = params.optString("audio.outfile", params.optString("outfile", null));
            in = createMicrophoneInputStream(params);
            if (in == null) {
                return;  // createMicrophoneInputStream has reported the error
            }
            if (in instanceof MicrophoneInputStream) {
                MicrophoneInputStream min = ((MicrophoneInputStream) in);
                // The position is reset to the global value, then moved back by the age of
                // "audio.mills". With a global value of 5000 and an "audio.mills" 300 ms in the
                // past, 5000 - 300 = 4700, clamped at 0. When "audio.mills" is absent the default
                // is the current time, so the shift is about zero.
                min.mills(min.globalMills());
                Long mills = params.optLong("audio.mills", System.currentTimeMillis());
                if (mills != null) {
                    long offset2 = System.currentTimeMillis() - mills;
                    long t = Math.max(0, min.mills() - offset2);
                    min.mills(t);
                }
                // "audio.offset" is added after that shift, so 4700 with an offset of 200 becomes
                // 4900; a negative offset moves it back and is not clamped.
                if (params.has("audio.offset")) {
                    long offset2 = params.optLong("audio.offset", 0L);
                    long old = min.mills(); // 用户指定自当前毫秒值以来产生的音频数据的毫秒数
                    long nuw = old + offset2;
                    min.mills(nuw);
                }
            }

            // Three tenths of the sample rate: 16000 gives 4800 bytes per chunk and 8000 gives
            // 2400.
            bufferSize = sample * 3 / 10;
            // Cleared before the thread starts, so that a stop from an earlier session does not
            // end the new reader at once.
            stopped = false;
            new Thread(this).start();
            // START_CALLED follows the thread start, so the reader may already be running when it
            // is posted.
            EventManagerMessagePool.offer(owner, START_CALLED, null, null, offset, length);
        }

        if (REQ_STOP.equals(name)) {
            // The stop only raises the flag; the reader notices it at its next check, then closes
            // the stream and posts STOP_CALLED itself.
            EventManagerMessagePool.offer(owner, STOP_CALLING, null, null, offset, length);
            stopped = true;
        }

        if (REQ_SELF_ERROR.equals(name)) {
            // The reader is stopped first, and the error params are then forwarded to the owner
            // unchanged.
            stopped = true;
            EventManagerMessagePool.offer(owner, ERROR, params);
        }
    }

    /**
     * 创建mic,测试用文件,测试用反射
     */
    public InputStream createMicrophoneInputStream(JSONObject params) throws Exception {
        InputStream in = null;
        String file = params.optString("infile");  // may be null
        // A non-numeric "audio.mills" throws here, outside the try below, so the exception reaches
        // the public send() and is turned into REQ_SELF_ERROR there.
        Long mills; { String temp = params.optString("audio.mills"); mills = TextUtils.isEmpty(temp) ? null : Long.parseLong(temp); }
        try {
            // optString returns an empty string when "infile" is absent, so a missing value, an
            // empty value or the text "null" selects the live microphone.
            if (file == null || "".equals(file) || "null".equals(file)) {
                MicrophoneInputStream mic = new MicrophoneInputStream(sample);
                // The same shift by the age of "audio.mills" as in send(), which repeats it on the
                // returned stream.
                mic.mills(mic.globalMills());
                if (mills != null) {
                    long offset2 = System.currentTimeMillis() - mills;
                    long t = Math.max(0, mic.mills() - offset2);
                    mic.mills(t);
                }
                in = mic;
            } else if (file.startsWith("res://")) {  // 相对于classpath的绝对路径
                String dst = file.replaceFirst("res://", "").replaceFirst("/", "");
                in = getClass().getResourceAsStream("/" + dst);
            } else if (file.startsWith("asset://")) {
                String dst = file.replaceFirst("asset://", "").replaceFirst("/", "");
                in = getClass().getResourceAsStream("/assets/" + dst);
            } else if (file.startsWith("#")) {
                // The expected form is "#pkg.Class.method(" or "#pkg.Class#method(". The class
                // part is greedy, so the last '.' or '#' before '(' splits class from method. A
                // string that does not match leaves the stream null, which is reported below.
                Pattern p = Pattern.compile("^#(.*)[#.](.*?)\\(");
                Matcher m = p.matcher(file);
                logger.log(Level.INFO, "createMicrophoneInputStream from method: " + file);
                if (m.find()) {
                    String cls = m.group(1);
                    String mtd = m.group(2);
                    logger.log(Level.INFO, "----method: " + cls + " " + mtd);
                    // The method is looked up with no parameters and invoked statically with a
                    // null target. Its result must be an InputStream, or the cast fails inside
                    // this try.
                    try {
                        in = (InputStream) Class.forName(cls).getMethod(mtd).invoke(null);
                    } catch (Exception e) {
                        // may throw NPE, IllegalAccess, InvocationTarget
                        throw new Exception("invoke " + file + " failed", e);
                    }
                }
            } else {
                in = new FileInputStream(file);
            }
            // A missing resource and a method that returned null both end here as
            // FileNotFoundException and are handled like any other open failure.
            if (in == null) {
                throw new FileNotFoundException(file);
            }
        } catch (Exception e) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("error", 3);
            map.put("desc", "#3, Audio recording error., " + e);
            // The error is reported here and null is returned, so a failed creation does not throw
            // to send(), which then starts no reader.
            EventManagerMessagePool.offer(owner, ERROR, new JSONObject(map));
        }
        return in;
    }

    /**
     * 麦克风录音线程
     */
    @Override
    public void run() {
        FileOutputStream debugAudioOut = null;
        try {
            // Every chunk is also written raw to the debug file, but only when an outfile was
            // given at start.
            if (!TextUtils.isEmpty(outfile)) {
                debugAudioOut  = new FileOutputStream(outfile);
            }
            // The first read waits one second, and a stop sent during this wait is seen after it.
            Thread.sleep(1000);
            for (;;) {
                if (stopped) {
                    break;
                }
                int count = 0;
                // A new array is made for each chunk, so an array already handed to the message
                // pool is never refilled by a later read.
                byte[] copy = new byte[bufferSize];
                for (;;) {
                    // The inner loop keeps reading until the buffer is full, since read() may
                    // return fewer bytes than asked.
                    if (stopped || count >= copy.length) {
                        break;
                    }
                    if (in != null) {
                        int r = in.read(copy, count, copy.length - count);
                        // End of stream ends the reader: a partly filled buffer is cut to the bytes
                        // read and sent as the last chunk. The finally block still closes the
                        // stream and posts STOP_CALLED.
                        if (r < 0) {
                            logger.info("mic read(...) return " + r + ", break");
                            // End of stream with nothing read posts no chunk; the return still
                            // runs the finally block.
                            if (count == 0) {
                                return;
                            }
                            copy = Arrays.copyOf(copy, count);
                            stopped = true;
                            break;
                        }
                        count += r;
                    } else {
                        // With no stream the inner loop ends and the current buffer is then posted
                        // as it stands.
                        stopped = true;
                    }
                }
                if (debugAudioOut != null) {
                    debugAudioOut.write(copy);
                }
                // Without an owner there is nowhere to post, so the reader ends after writing this
                // chunk to the debug file.
                if (owner != null) {
                    EventManagerMessagePool.offer(owner, DATA, JSON_EMPTY, copy, 0, copy.length);
                } else {
                    if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                        logger.warning("owner is null, break");
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // A read, write or sleep failure is posted to the owner as ERROR with code 3, after
            // which the finally block still posts STOP_CALLED.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("error", 3);
            map.put("desc", "#3, Audio recording error., " + ex);
            EventManagerMessagePool.offer(owner, ERROR, new JSONObject(map));
        } finally {
            try {
                if (in != null) {
                    in.close();
                    in = null;  // help GC and double close
                }
                // STOP_CALLED is posted after the close, whether the loop ended by stop, end of
                // stream or error.
                EventManagerMessagePool.offer(owner, STOP_CALLED, null, null, 0, 0);
            } catch (IOException e) {
                // A failure to close the source is rethrown unchecked on the reader thread.
                throw new AndroidRuntimeException(e);
            }
            if (debugAudioOut != null) {
                try {
                    debugAudioOut.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
