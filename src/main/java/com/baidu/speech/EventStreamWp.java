/*
 * Detects wake words with a native engine shared by all instances. on() copies each event into a
 * queued Chunk, and a worker thread started by the start event drains the queue in exe(). The
 * start chunk checks the resource file, reads and verifies the license and initialises the engine
 * with the word list. Each data chunk is decoded, and a recognised word goes out as a data event.
 * Stop and cancel free the engine and send exit, any exception sends exit with its message, and
 * mAcceptData decides whether data is queued at all.
 */
package com.baidu.speech;

import android.text.TextUtils;

import com.baidu.speech.easr.EasrFactory;
import com.baidu.speech.easr.EasrNativeJniInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Wake-word stream on the EASR engine. Events queued by on() are consumed by exe(); stop, cancel
 * or an exception ends it.
 */
public class EventStreamWp extends AbsEventStream implements Runnable {
    private static final String TAG = EventStreamWp.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(TAG);

    public static final String EVENT_START = "start";
    public static final String EVENT_CANCEL = "cancel";
    public static final String EVENT_STOP = "stop";
    public static final String EVENT_DATA = "data";

    /**
     * Static, so every stream object drives the same engine; each start frees it before
     * initialising it again.
     */
    static EasrNativeJniInterface easrNativeJni = EasrFactory.makeJni();

    int sample;

    boolean canceled;

    /**
     * True from start until stop or cancel; data events outside that window are logged and
     * dropped.
     */
    volatile boolean mAcceptData;

    public EventStreamWp() {
        // One row of 1000 bytes receives the decoded sentence text.
        sentenceT = new byte[1][1000];
    }

    /**
     * Copies the event bytes so the caller may reuse its buffer; event names match without regard
     * to case.
     */
    @Override
    public void on(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        Chunk chunk = new Chunk("name");
        chunk.type = name;
        chunk.params = params;
        if (len > 0) {
            byte[] bytes = new byte[len];
            System.arraycopy(data, off, bytes, 0, len);
            chunk.data = bytes;
        }
        if (EVENT_START.equalsIgnoreCase(name)) {
            send("start-calling");
            datas.offer(chunk);
            new Thread(this).start();
            // Set after the start chunk is queued, so accepted data lands behind start in the
            // queue.
            mAcceptData = true;
        }

        if (EVENT_STOP.equalsIgnoreCase(name)) {
            send("stop-calling");
            // Stop is queued behind any data already waiting, so that data is still decoded before
            // the engine is freed.
            datas.offer(chunk);
            mAcceptData = false;
        }

        if (EVENT_CANCEL.equalsIgnoreCase(name)) {
            send("cancel-calling");
            datas.offer(chunk);
            mAcceptData = false;
        }

        if (EVENT_DATA.equalsIgnoreCase(name)) {
            if (mAcceptData) {
                datas.offer(chunk);
            } else {
                logger.warning("ignore data, caused by: mAcceptData=" + mAcceptData);
            }
        }
    }

    class Chunk {
        String type;

        JSONObject params;

        byte[] data;

        public Chunk(String type) {
            this.type = type;
        }
    }

    // on() offers from the caller's thread while exe() polls on its own, so the queue is a
    // concurrent one.
    private final Queue<Chunk> datas = new ConcurrentLinkedQueue<Chunk>();

    private byte[][] sentenceT;

    @Override
    void exe() throws Exception {

        boolean wakeup = false;
        long start = 0L;
        long time_offset;
        long saved_time_offset = 0;
        long limit_time4sentence = 1200L;
        // The class matches a trailing run of characters other than '(', ')', '0', '-', '1', 's',
        // 'i', 'l' and space; "0 sil abc" yields "abc".
        Pattern pattern4sentence = Pattern.compile("[^(0)(-1)(1)(sil)( )]+$");

        try {
            while (true) {
                if (!canceled && datas.isEmpty()) {
                    Thread.sleep(10);
                } else {
                    Chunk chunk = datas.poll();
                    if (EVENT_START.equalsIgnoreCase(chunk.type)) {
                        String path = chunk.params.optString("res-file");
                        // A missing res-file param gives an empty path, which fails this check.
                        if (new File(path).exists()) {
                            // ok
                        } else {
                            throw new Exception("bad res-file:" + path);
                        }

                        String words = chunk.params.optString("words");

                        String licenseFile = chunk.params.optString("license");
                        logger.info("license: " + licenseFile);
                        if (TextUtils.isEmpty(licenseFile)) {
                            throw new Exception("license not set!");
                        }
                        // At most 32768 license bytes fit; licenseLength counts what was read.
                        byte[] licenseData = new byte[32768];
                        int licenseLength = 0;
                        InputStream licIn = null;
                        try {
                            String tmp;
                            if (licenseFile.contains("://")) {
                                tmp = licenseFile;
                            } else {
                                tmp = "file://" + licenseFile;
                            }
                            Pattern p = Pattern.compile("(.*?)://(.*)");
                            Matcher m = p.matcher(tmp);
                            if (m.find()) {
                                String schema = m.group(1);
                                String file = m.group(2);
                                if (schema.equalsIgnoreCase("file")) {
                                    licIn = new FileInputStream(file);
                                } else if (schema.equalsIgnoreCase("asset")) {
                                    String s = file.startsWith("/") ? "" : "/";
                                    licIn = this.getClass().getResourceAsStream("/assets" + s + file);
                                } else if (schema.equalsIgnoreCase("res")) {
                                    licIn = this.getClass().getResourceAsStream(file);

                                }
                            }
                            // licIn == null 如果license不是指定的schema
                            while (true) {
                                int x = licIn.read(licenseData, licenseLength, licenseData.length - licenseLength);
                                if (-1 == x) {
                                    break;
                                }
                                licenseLength += x;
                            }
                        } catch (Exception e) {
                            // Any read failure is rethrown with the license name and reaches the
                            // outer handler.
                            throw new Exception("license read failure! license=" + licenseFile, e);
                        } finally {
                            if (licIn != null)
                                licIn.close();
                        }

                        // The license is checked before the engine is touched.
                        AuthEasrHelper.verify(licenseData, licenseLength);

                        easrNativeJni.SetSampleRateMode(2);
                        easrNativeJni.WakeUpFree();
                        // A non-zero result from initialisation aborts the start.
                        int r = easrNativeJni.WakeUpInitial(words, path, 3);
                        if (r != 0) {
                            throw new Exception("WakeUpInitial=" + r);
                        }

                        send("start-called");
                    }
                    // Cancel ends the loop and frees the engine, as stop does.
                    if (EVENT_CANCEL.equalsIgnoreCase(chunk.type)) {
                        easrNativeJni.WakeUpFree();
                        send("exit", new JSONObject().put("desc", ""));
                        break;
                    }
                    if (EVENT_STOP.equalsIgnoreCase(chunk.type)) {
                        easrNativeJni.WakeUpFree();
                        send("exit", new JSONObject().put("desc", ""));
                        break;
                    }
                    if (EVENT_DATA.equalsIgnoreCase(chunk.type)) {
                        // The row is cleared first, so no bytes of an earlier, longer result stay.
                        Arrays.fill(sentenceT[0], (byte) 0);
                        int n = easrNativeJni.WakeUpDecodeByte(chunk.data, chunk.data.length, sentenceT, 1, false);
                        String str_time_offset = chunk.params.optString("time-offset");
                        // time-offset is required on each data chunk; a missing one parses "" and
                        // throws NumberFormatException, which the outer handler turns into exit.
                        time_offset = Long.parseLong(str_time_offset);

                        if (n == 0) {
                            // A decode result of 0 records the latest offset, which later bounds
                            // start from below.
                            saved_time_offset = time_offset;
                        }

                        // wakeup stays false, so each result of 1 reports a word. With a saved
                        // offset of 500 and a time offset of 3000, start = max(500, 1800) = 1800.
                        if ((!wakeup) && (1 == n)) {
                            wakeup = false;
                            start = Math.max(saved_time_offset, time_offset - limit_time4sentence);
                            // Trailing zero bytes are trimmed, so they are not part of the word.
                            String tmp = new String(sentenceT[0]).trim();
                            Matcher m = pattern4sentence.matcher(tmp);
                            if (m.find()) {
                                String word = m.group();

                                send(EVENT_DATA, new JSONObject().put("word", word));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Bad params, license or engine failures all end the loop here with exit carrying the
            // exception message.
            send("exit", new JSONObject().put("desc", e.getMessage()));

        }

    }

}
