/*
 * Runs voice-activity detection on a native engine. on() copies each event's bytes into a Chunk
 * and queues it, and a worker thread started by the start event drains the queue in exe(). The
 * start chunk configures the engine with numbered parameters and a frame size. Each data chunk is
 * sent as 16-bit samples and classified by Detect(), and the results go back through send() as
 * begin, data and end events. exe() ends on cancel, on speech end or on an exception, and its
 * finally block calls jni.Exit().
 */
package com.baidu.speech;

import android.text.TextUtils;

import com.baidu.voicerecognition.android.LibFactory;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventStreamVad extends AbsEventStream implements Runnable {
    private static final String TAG = EventStreamVad.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(TAG);


    static {
        logger.setLevel(Level.ALL);
        // A failure to load the library is only printed, so the class still loads.
        try {
        System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameter key whose value exe() also keeps as the sample rate for the frame-length
     * calculation.
     */
    private static int PARAM_SAMPLE_RATE = 13;
    /**
     * Frame size in bytes used when the start params give no frame-size; a given value must lie in
     * FRAME_SIZE_MIN to FRAME_SIZE_MAX, 160 to 16000 inclusive.
     */
    private static int FRAME_SIZE_DEF = 1600;
    private static int FRAME_SIZE_MAX = 16000;
    private static int FRAME_SIZE_MIN = 160;

    public static final String EVENT_START = "start";
    public static final String EVENT_CANCEL = "cancel";
    public static final String EVENT_STOP = "stop";
    public static final String EVENT_DATA = "data";

    /**
     * Set the first time detect returns 1 or 2, so begin and end each go out at most once per
     * object.
     */
    boolean calledBegin;
    boolean calledEnd;
    /**
     * Written by on() on the caller's thread and read by the worker, hence volatile; once it is
     * true, further data events are dropped.
     */
    volatile boolean canceled;

    /**
     * Total nanoseconds spent inside engine calls, added up by the proxy and logged in
     * milliseconds when exe() exits.
     */
    long jniInvokeTime = 0;

    private final LibFactory.JNI jni;

    /**
     * Handoff between on() on the caller's thread and exe() on the worker; a concurrent queue lets
     * both use it without locks.
     */
    private Queue<Chunk> datas = new ConcurrentLinkedQueue<Chunk>();

    /**
     * Output buffer reused for GetCallbackData on every frame.
     */
    byte[] pDataBuf = new byte[32768];

    EventStreamVad() {
        final LibFactory.JNI jni = LibFactory.create(1);
        // The dynamic proxy times every engine call in one place, so jniInvokeTime covers all
        // engine work.
        this.jni = (LibFactory.JNI) Proxy.newProxyInstance(jni.getClass().getClassLoader(), jni.getClass().getInterfaces(),
                new InvocationHandler() {

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        long t = System.nanoTime();
                        Object ret = method.invoke(jni, args);
                        jniInvokeTime += (System.nanoTime() - t);
                        return ret;
                    }
                });
    }

    /**
     * Copies data from off for len bytes into a fresh array, so the caller may reuse its buffer;
     * with len 0 the chunk has no data. Start queues its chunk before starting the worker, so the
     * first poll finds it.
     */
    @Override
    public void on(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        logger.info("vad on " + name + " " + params);
        Chunk chunk = new Chunk("name");
        chunk.type = name;
        chunk.params = params;
        if (len > 0) {
            byte[] bytes = new byte[len];
            System.arraycopy(data, off, bytes, 0, len);
            chunk.data = bytes;
        }
        if (EVENT_START.equals(name)) {
            send("start-calling");
            datas.offer(chunk);
            new Thread(this).start();
        }
        if (EVENT_STOP.equals(name)) {

            datas.offer(chunk);

            send("stop-calling");
        }

        // Cancel is queued first, then every queued data chunk is dropped, so the worker reaches
        // the cancel without feeding stale audio; start and stop chunks stay in order.
        if (EVENT_CANCEL.equals(name)) {
            send("cancel-calling");

            datas.offer(chunk);
            ArrayList<Chunk> deletes = new ArrayList<Chunk>();
            for (Chunk c : datas) {
                if (EVENT_DATA.equals(c.type)) {
                    deletes.add(c);
                }
            }
            datas.removeAll(deletes);
            // Set last, so data arriving from now on is refused in the data branch below.
            canceled = true;
        }
        if (EVENT_DATA.equals(name)) {
            if (canceled) {
                System.out.println("vad canceled, but received data");
            } else {
                datas.offer(chunk);
            }
        }
    }

    /**
     * One queued event: its name in type, its params and its own copy of the bytes.
     */
    class Chunk {
        public Chunk(String type) {
            this.type = type;
        }

        String type;

        JSONObject params;

        byte[] data;

    }

    /**
     * Polls one chunk at a time and dispatches on its type; start must come before any data, since
     * frameSize and the engine state come from it.
     */
    @Override
    public void exe() throws Exception {
        try {
            String str;
            int sample = -1;
            int frameMs;
            int rSetParam, rInit;
            int frameSize = FRAME_SIZE_DEF;
            int retDetect;

            int sentDataLength = 0;

            while (true) {
                // With nothing queued the worker sleeps 1 ms and checks again.
                if (!canceled && datas.isEmpty()) {
                    logger.fine("sleeping");
                    Thread.sleep(1);
                } else {
                    Chunk chunk = datas.poll();
                    logger.info("exe handle " + chunk.type);
                    if (EVENT_START.equals(chunk.type)) {
                        // frame-size is optional: "3200" is accepted, "100" throws IOException,
                        // and a non-number throws NumberFormatException, which the catch blocks
                        // below don't handle.
                        str = chunk.params.optString("frame-size");
                        if (!TextUtils.isEmpty(str)) {
                            int tmp = Integer.parseInt(str);
                            if (tmp >= FRAME_SIZE_MIN && tmp <= FRAME_SIZE_MAX) {
                                frameSize = tmp;
                            } else {
                                throw new IOException("bad frame-size:" + str + ", expect [" + FRAME_SIZE_MIN + ","
                                        + FRAME_SIZE_MAX + "]");

                            }
                        }
                        logger.info("frame-size=" + frameSize);
                        // Keys "0" to "29" are read as strings and passed to SetParam in order;
                        // any negative return aborts with IOException.
                        for (int key = 0; key < 30; key++) {
                            String strVal = chunk.params.optString("" + key);
                            if (!TextUtils.isEmpty(strVal)) {
                                int val = Integer.valueOf(strVal);
                                rSetParam = jni.SetParam(key, val);
                                logger.info("mfe jni.SetParam(" + key + ", " + val + "):" + rSetParam);
                                if (rSetParam < 0)
                                    throw new IOException("mfe rSetParam(" + key + "," + val + ") return error: "
                                            + rSetParam);
                                if (key == PARAM_SAMPLE_RATE) {
                                    sample = val;
                                }
                            }
                        }
                        rInit = jni.Init();
                        logger.info("mfe jni.Init():" + rInit);
                        if (rInit < 0) {
                            throw new IOException("mfe Init() return error: " + rInit);
                        }
                        // Key 13 must have been given. With frame-size 1600 and sample 16000,
                        // frameMs is 1600 / 16 = 100. A sample from 0 to 999 makes the divisor
                        // zero and throws ArithmeticException.
                        if (sample < 0) {
                            throw new IOException("bad sample: " + sample);
                        } else {
                            // 毫秒数
                            frameMs = frameSize / (sample / 1000);
                        }

                        send("start-called");
                    }
                    // Stop is acknowledged but does not end the loop; the worker keeps taking
                    // chunks.
                    if (EVENT_STOP.equals(chunk.type)) {
                        logger.info(chunk.type);
                        send("stop-called", new JSONObject().put("error", "todo"));
                    }
                    if (EVENT_CANCEL.equals(chunk.type)) {
                        logger.info(chunk.type);
                        send("cancel-called");
                        break;
                    }

                    if (EVENT_DATA.equals(chunk.type)) {
                        logger.fine(chunk.type);
                        // Each data chunk must be exactly frameSize bytes; a data event sent with
                        // len 0 has null data and fails here with NullPointerException.
                        if (chunk.data.length != frameSize) {
                            throw new IOException("data length != your frameSize: " + frameSize);
                        }
                        short[] dst = new short[chunk.data.length / 2];
                        // Reads the bytes as little-endian 16-bit samples: 1600 bytes give 800
                        // shorts, and the pair 0x01, 0x02 becomes 0x0201.
                        ByteBuffer.wrap(chunk.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(dst);
                        int rSendData = jni.SendData(dst, dst.length);
                        sentDataLength += chunk.data.length;
                        logger.fine("jni.SendData(..., len=" + dst.length + "):" + rSendData);
                        if (rSendData < 0) {
                            throw new IOException("mfe SendData return error: " + rSendData);
                        }
                        retDetect = jni.Detect();
                        logger.fine("jni.Detect():" + retDetect);
                        if (retDetect < 0) {
                            throw new IOException("mfe Detect return error: " + retDetect);
                        }
                        // Results of 3 or more end the stream with a plain Exception, which the
                        // IOException and InterruptedException handlers don't catch, so it leaves
                        // exe() after finally runs Exit; results 0 to 2 continue.
                        switch (retDetect) {
                            case 3:
                                throw new Exception("RET_NO_SPEECH, detect " + retDetect);
                            case 4:
                                throw new Exception("RET_SPEECH_TOO_SHORT, detect " + retDetect);
                            case 5:
                                throw new Exception("RET_SPEECH_TOO_LONG, detect " + retDetect);
                            default:
                                if (retDetect > 5) {
                                    throw new Exception("RET_SPEECH_TOO_LONG, detect " + retDetect);
                                }
                                break;
                        }

                        int rGetCallbackData = jni.GetCallbackData(pDataBuf, pDataBuf.length);

                        logger.info("jni.GetCallbackData(..., len=" + dst.length + "):" + rGetCallbackData);
                        if (rGetCallbackData < 0) {
                            throw new IOException("mfe GetCallbackData return error: " + rGetCallbackData);
                        }
                        String tag;
                        // 1: speech begin
                        if (!calledBegin && retDetect == 1) {
                            calledBegin = true;
                            send("begin");
        }
                        tag = chunk.params.optString("tag");

                        // Each frame is forwarded with its detect value and the chunk's tag param,
                        // after begin and before end.
                        send(EVENT_DATA, new JSONObject().put("detect", retDetect).put("tag", tag), chunk.data, 0,

                        chunk.data.length);
        // 2: speech end
        if (!calledEnd && retDetect == 2) {
            System.out.println("timetime-vad" + System.currentTimeMillis());
            calledEnd = true;
            send("end");
                        }
                        // A result of 2 ends the loop once end has been sent.
                        if (retDetect == 2) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Errors go out as an error event with code -1; if that send fails, the failure is
            // swallowed.
            try {
                send("error", new JSONObject().put("error-code", -1).put("error-msg", "" + e));
            } catch (IOException e1) {
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            try {
                send("error", new JSONObject().put("error-code", -1).put("error-msg", "" + e));
            } catch (IOException e1) {
            }
        } finally {
            // Runs however the loop ends, uncaught exceptions included.
            logger.info("exit jni invoke time: " + TimeUnit.NANOSECONDS.toMillis(jniInvokeTime) + "ms");
            jni.Exit();
        }
    }
}
