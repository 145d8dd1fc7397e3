/*
 * Streams recorded audio to a speech recognition server as numbered multipart HTTP POSTs and turns
 * the replies into events for the owning EventManager. send matches event names against prefInput.
 * A start event can fetch an access token, copies its parameters into mParams and opens a fresh
 * ordered executor. Data events fill mCached, stop flushes a last packet, and cancel shuts the
 * executors down. trySend2Net cuts the cache into packets and builds each body, and
 * httpRequestOnThreadPool submits them in order on one thread and runs the network calls on a
 * shared pool. Replies become data-called and finish events; failures become one error event per
 * session, guarded by the shared over flag.
 */
package com.baidu.speech;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.voicerecognition.android.MJNI;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listener registration is a no-op here, so results reach callers only through messages offered to
 * mOwner.
 */
public class EventManagerDec implements EventManagerSubModule {
    protected EventManager mOwner;
    /**
     * One native binding per instance; start and stop call its encoder exit and init around each
     * session.
     */
    final private MJNI mjni = new MJNI();

    /**
     * Created on start only for the two SVAIL subclasses, with MAX_THREAD_POOL_SIZE threads; in
     * this class it is only created and shut down.
     */
    protected ExecutorService mMultiExecutorServiceForSvailRequest;
    /**
     * 保证请求发送顺序的线程池
     */
    protected ExecutorService mSingleExecutorServiceForOrderRequest;


    private static final String TAG = "EventManagerDec";

    // bv
    private static final byte[] HEAD_BV_8K = new byte[]{0x00, 0x00, 0x00, 0x00};
    private static final byte[] HEAD_BV_16K = new byte[]{0x04, 0x00, 0x00, 0x00};

    /**
     * Evaluates to 320 / 2 = 160 bytes; every data event's length must be a multiple of this.
     */
    private static final byte[] BV_SRC_BUF = new byte[320 / (16000 / 8000)];
    /**
     * Evaluates to 160 * 8 = 1280 bytes.
     */
    private static final byte[] BV_DST_BUF = new byte[320 / (16000 / 8000) * 8];

    /**
     * Required keys of the first packet, each read from mParams under the decoder-server. prefix;
     * a missing one aborts the packet with an IOException.
     */
    private static final String PARAMS_PKG_FIRST_NLU_NO = "app, idx, rtn, glb, pdt, fun, ptc, enc, uid, ver, pfm";
    /**
     * Holds the same list as the NLU_NO constant, so the ptc test in generateParams selects
     * identical keys either way.
     */
    private static final String PARAMS_PKG_FIRST_NLU_YES = PARAMS_PKG_FIRST_NLU_NO;

    /**
     * First-packet keys that are sent only when present; tok is filled in by start when a key and
     * secret were given.
     */
    private static final String PARAMS_PKG_FIRST_OPTIONAL = "tok, city_id, pam, prop_list, bua, cok, pu, frm, rsv";

    /**
     * Required keys for every packet after the first.
     */
    private static final String PARAMS_BASIC = "app, idx, rtn, glb, pdt, fun, ptc, enc";

    /**
     * Start parameters must carry this prefix to reach the packet header, e.g. decoder-server.app
     * is sent as app.
     */
    private static final String PARAMS_KEY_PREFIX = "decoder-server.";
    /**
     * Connect and read timeout in milliseconds for each recognition POST.
     */
    private static final int NETWORK_TIMEOUT = 8000;

    /**
     * Packet counter for the current session, reset to 0 on start, so the first packet is 1.
     */
    protected int mIdx = 0;
    /**
     * Taken from the start params, 16000 by default; only the 8K and 16K config rates are accepted
     * when the first packet is built.
     */
    protected Integer mSample; // 采样
    /**
     * Accumulates start parameters; it is never cleared here, so keys from an earlier start remain
     * until overwritten.
     */
    protected HashMap<String, String> mParams = new HashMap<String, String>();
    /**
     * Reset only after a packet is queued, so bytes below the threshold carry over to the next
     * data event.
     */
    private ByteArrayOutputStream mCached = new ByteArrayOutputStream(); // 待发送的音频缓存
    /**
     * True from start until stop, cancel or self-error; data events are ignored while it is false.
     */
    private boolean mWorking;

    private final String prefInput;
    protected final String prefOutput;
    public final String REQ_SELF_ERROR;

    /**
     * Set once a finish or error has been posted, so a session reports at most one of them; start
     * clears it.
     */
    protected boolean over; // 表明交互是否已经结束

    /**
     * Incremented per HTTP request and sent as the id query parameter.
     */
    public int debugForRequestId; // 调试信息
    /**
     * Resolved on the first request and then kept for the life of the instance, including later
     * sessions.
     */
    private String usingUrl; // 使用的url, host已解析为ip

    static {

        // Skipping the native library under JUnit lets the class load on a plain JVM.
        if (!isJUnitTest()) {
            System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
        }
        // Set when the class loads, before any connection from this class is opened, so the
        // HttpURLConnection requests below can reuse pooled connections.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.keepAliveDuration", "300000");
        System.setProperty("http.maxConnections", "30");
    }

    /**
     * Detects a test run by looking for any frame whose class starts with org.junit. on the
     * current thread's stack.
     */
    private static boolean isJUnitTest() {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        final List<StackTraceElement> list = Arrays.asList(ste);
        for (StackTraceElement element : list) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses dec as both the incoming and the outgoing event prefix.
     */
    public EventManagerDec() {
        this("dec");
    }

    public EventManagerDec(String pref) {
        this(pref, pref);
    }

    /**
     * prefInput is matched against incoming event names and prefOutput prefixes events posted to
     * the owner; with ("asr", "dec") an asr.start event yields dec.start-called.
     */
    public EventManagerDec(String prefInput, String prefOutput) {
        this.prefInput = prefInput;
        this.prefOutput = prefOutput;
        REQ_SELF_ERROR = prefInput + ".self-error";
    }

    private static final Logger logger = Logger.getLogger(TAG);

    @Override
    public void setOwner(EventManager owner) {
        mOwner = owner;

    }

    @Override
    public void registerListener(EventListener listener) {

    }

    @Override
    public void unregisterListener(EventListener listener) {

    }

    /**
     * Parses params, with null becoming an empty object, and turns any exception from the JSON
     * overload into one error event. The code comes from a #n, marker in the exception text:
     * "java.lang.Exception: #5, Other client side errors.,..." gives 5, and text without a marker,
     * such as bad length, gives 7.
     */
    @Override
    public void send(String eventName, String params, byte[] data, int offset, int length) {
        try {
            send(eventName, params == null ? new JSONObject() : new JSONObject(params), data, offset, length);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                logger.log(Level.INFO, "send failed!", e);
            }
            HashMap<String, String> paramsError = new HashMap<String, String>();
            String desc = "" + e;
            Matcher m = Pattern.compile(".*?#(\\d+)[\t]*,.+").matcher(desc);

            paramsError.put("error", "" + (m.find() ? m.group(1) : 7));
            paramsError.put("desc", desc);
            // Only the first failure of a session reaches the owner; over stays true until the
            // next start.
            if (!over) {
                EventManagerMessagePool.offer(mOwner, prefOutput + ".error", new JSONObject(paramsError), null,
                        0, 0);
                over = true;
            }
        }
    }

    /**
     * Dispatches on the event name with independent ifs, so a name matching none of them does
     * nothing; exceptions propagate to the String overload.
     */
    public void send(String eventName, JSONObject params, byte[] data, int offset, int length) throws Exception {
        if ((prefInput + ".start").equals(eventName)) {

            // The token exchange runs only when no tok is given but key and secret are. The result
            // is cached in sTokens under key+secret, so later starts with the same pair skip the
            // HTTP call.
            if (!params.has("tok") && params.has("key") && params.has("secret")) { // 换取tok
                String key = params.getString("key");
                String secret = params.getString("secret");
                String tokenKey = key + secret;
                String url = String.format("https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials&client_id=%s&client_secret=%s", key, secret);
                String json;
                if (!sTokens.containsKey(tokenKey)) {
                    try {
                        json = EventManagerDec.requestHttpGet(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.log(Level.WARNING, "request token failed(https)", e);
                        throw e;
                    }
                    // A reply without access_token is reported with a #5 marker, which the String
                    // overload extracts as error code 5.
                    JSONObject jsonObject = new JSONObject(json);
                    if (!jsonObject.has("access_token")) {
                        String error = jsonObject.optString("error", "unknown");
                        String desc = jsonObject.optString("error_description", "unknown");
                        throw new Exception("#5, Other client side errors.,reason: 0x20001, request token failed, error: "
                                + error + ", desc: " + desc + ", used AK=" + key);
                    } else {
                        String token = jsonObject.getString("access_token");
                        sTokens.put(tokenKey, token);
                    }
                }
                // The token is stored as decoder-server.tok so it lands in the first packet's
                // optional fields; an empty token is not stored.
                String token = sTokens.get(tokenKey);
                if (!TextUtils.isEmpty(token)) {
                    params.put(PARAMS_KEY_PREFIX + "tok", token);
                }

            }

            // Defaults to 16000 when the start params carry no sample.
            mSample = params.optInt("sample", 16000);
            EventManagerMessagePool.offer(mOwner, "dec.start-calling");

            // Exit before init releases encoder state an earlier session may have left; a negative
            // init result aborts the start.
            mjni.bvEncoderExit();
            int rBvEncoderInit = mjni.bvEncoderInit();
            if (rBvEncoderInit < 0) {
                throw new Exception("jni.bvEncoderInit(): " + rBvEncoderInit);
            }

            // Copies every start parameter as a string; generateParams later reads the
            // decoder-server. keys, and httpRequestOnThreadPool reads url and the connection-reuse
            // flags.
            for (Iterator<String> i = params.keys(); i.hasNext(); ) {
                String key = i.next();
                String val = params.getString(key);
                mParams.put(key, val);
            }
            // A previous session's executors end once their queued requests are done.
            if (mSingleExecutorServiceForOrderRequest != null) {
                mSingleExecutorServiceForOrderRequest.shutdown();
            }
            // A new single-thread executor per session keeps this session's packets submitted in
            // order.
            mSingleExecutorServiceForOrderRequest = Executors.newSingleThreadExecutor();

            // Only these two subclasses get the fixed pool.
            if (this instanceof EventManagerSVAILMultipartDec ||
                    this instanceof EventManagerSVAILDec) {
                if (mMultiExecutorServiceForSvailRequest != null) {
                    mMultiExecutorServiceForSvailRequest.shutdown();
                }
                mMultiExecutorServiceForSvailRequest = Executors.newFixedThreadPool(MAX_THREAD_POOL_SIZE);
            }

            // Each session starts again at the first packet and may post its own finish or error.
            mIdx = 0;
            over = false;
            mWorking = true;


            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called");
        }
        // Stop flushes the cache as the last packet even when it is empty, then releases the
        // encoder; a stop without a running session only posts the calling and called events.
        if ((prefInput + ".stop").equals(eventName)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-calling");
            // finish
            if (mWorking) {
                trySend2Net(new byte[0], true);
            }
            mWorking = false;
            mjni.bvEncoderExit();
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called");
        }
        // begin and end only acknowledge with calling and called events.
        if ((prefInput + ".begin").equals(eventName)) {

            EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-calling");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-called");
        }
        if ((prefInput + ".end").equals(eventName)) {

            EventManagerMessagePool.offer(mOwner, prefOutput + ".end-calling");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".end-called");
        }
        // Cancel drops queued work with shutdownNow and posts no event; requests already handed to
        // the shared static pool are not stopped by this.
        if ((prefInput + ".cancel").equals(eventName)) {
            mWorking = false;
            if (mSingleExecutorServiceForOrderRequest != null) {
                mSingleExecutorServiceForOrderRequest.shutdownNow();
                mSingleExecutorServiceForOrderRequest = null;
            }
            if (mMultiExecutorServiceForSvailRequest != null) {
                mMultiExecutorServiceForSvailRequest.shutdownNow();
                mMultiExecutorServiceForSvailRequest = null;
            }
        }
        // Data is accepted only while working, and its length must be a whole number of 160-byte
        // units: 320 passes, while 330 throws bad length and becomes error 7.
        if (mWorking && (prefInput + ".data").equals(eventName)) {
            if (length % (BV_SRC_BUF.length) != 0) {
                throw new Exception("bad length");
            }
            if (16000 == mSample) {
            }

            trySend2Net(data, false);
        }
        // Sent by handleException from the network threads; it stops the session and forwards the
        // error params to the owner once.
        if (REQ_SELF_ERROR.equals(eventName)) {
            mWorking = false;
            if (!over) {
                EventManagerMessagePool.offer(mOwner, prefOutput + ".error", params, data, offset, length);
                over = true;
            }
        }

    }

    /**
     * gzip压缩
     */
    private static byte[] gZip(byte[] data) {
        // Returns null if compression throws, after printing the trace; the stream is finished and
        // closed before toByteArray, so the output holds the complete gzip trailer.
        byte[] b = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.finish();
            gzip.close();
            b = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Appends audio to mCached and, once enough has built up or last is set, sends the whole cache
     * as one packet. At 16000 Hz the threshold is 16000*2/1000*160 = 5120, /8 = 640 bytes; at 8000
     * Hz it is 320. The first packet gets a 4-byte head chosen by sample rate, and other rates
     * throw bad sample.
     */
    void trySend2Net(byte[] data, boolean last) throws Exception {
        mCached.write(data);

        int sizeOfMinAudio = mSample * 2 / 1000 * 160;
        int remainderBytes = BV_SRC_BUF.length;
        if (mIdx == 0) {
        }

        remainderBytes = sizeOfMinAudio * 1 / 8;
        // last bypasses the size check, so stop always yields a final packet, possibly with only
        // the head or no audio at all.
        if (last || mCached.size() >= remainderBytes) {
            mIdx++;
            ByteArrayOutputStream encBuffer = new ByteArrayOutputStream();
            if (mIdx == 1) {
                if (mSample == VoiceRecognitionConfig.SAMPLE_RATE_8K) {
                    encBuffer.write(HEAD_BV_8K);
                } else if (mSample == VoiceRecognitionConfig.SAMPLE_RATE_16K) {
                    encBuffer.write(HEAD_BV_16K);
                } else {
                    throw new Exception("bad sample: " + encBuffer);
                }
            }
            encBuffer.write(mCached.toByteArray());

            byte[] enc = encBuffer.toByteArray();

            Map<String, String> params = mParams;
            // The idx is negated on the last packet, so a third packet sent by stop carries -3. It
            // is written into the shared mParams, so generateParams reads it like any other key.
            params.put(PARAMS_KEY_PREFIX + "idx", "" + (last ? -1 : 1) * mIdx);
            JSONObject jsonObject = generateParams(params, mIdx);

            byte[] jsonBytes = gZip(jsonObject.toString().getBytes("utf-8"));
            // 覆盖gzip头的前两个字节
            jsonBytes[0] = (byte) 0x75;
            jsonBytes[1] = 123;
            // Parts are delimited by "--" plus the content-type boundary --BD**VR++LIB, wrapped in
            // CRLF: first the compressed parameter JSON, then the audio, then the closing
            // delimiter ending in --.
            byte[] boundaryBytes = "\r\n----BD**VR++LIB\r\n".getBytes();
            byte[] boundaryEnd = "\r\n----BD**VR++LIB--\r\n".getBytes();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(boundaryBytes);
            output.write(jsonBytes);
            output.write(boundaryBytes);
            output.write(enc);
            output.write(boundaryEnd);

            byte[] post = output.toByteArray();
            // This request descriptor carries only the post flag and debug fields; it has no
            // headers key, so no extra request headers are set.
            JSONObject c = new JSONObject();
            c.put("post", "true");
            c.put("debug-idx", mIdx);
            c.put("debug-last", last);
            c.put("debug-sample", mSample);
            c.put("debug-bv-buffer", mCached.size());
            // 上传
            httpRequestOnThreadPool(c, post);
            // Reset after queuing, since toByteArray has already copied the bytes into post.
            mCached.reset();
        }
    }

    /**
     * Builds one packet's parameter JSON by stripping the decoder-server. prefix. Packet 1 takes
     * the first-packet list plus any optional keys present, and later packets take only the basic
     * list. ptc must parse as an integer or a NumberFormatException is thrown.
     */
    private JSONObject generateParams(final Map<String, String> params, int idx) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String strPtc = getParamOrThrow(params, PARAMS_KEY_PREFIX + "ptc");
        int ptc = Integer.parseInt(strPtc);
        String concatKeys;
        // Math.abs makes the choice hold for a negated idx too; the caller passes mIdx, which is
        // positive.
        if (1 == Math.abs(idx)) {
            if (305 == ptc) {
                concatKeys = PARAMS_PKG_FIRST_NLU_YES;
            } else {
                concatKeys = PARAMS_PKG_FIRST_NLU_NO;
            }
        } else {
            concatKeys = PARAMS_BASIC;
        }
        String[] keys = concatKeys.split(",");

        for (String tmp : keys) {
            String key = tmp.trim();
            String val = getParamOrThrow(params, PARAMS_KEY_PREFIX + key);
            jsonObject.put(key, val);
        }

        if (1 == Math.abs(idx)) {
            keys = PARAMS_PKG_FIRST_OPTIONAL.split(",");
            for (String tmp : keys) {
                String key = tmp.trim();
                Object val = params.get(PARAMS_KEY_PREFIX + key);
                if (val != null) {
                    jsonObject.put(key, val + "");
                }
            }
        }
        return jsonObject;
    }

    /**
     * An IOException here surfaces through send as error 7, since its message has no #n marker.
     */
    private String getParamOrThrow(Map<String, String> params, String key) throws Exception {
        String val = params.get(key);
        if (val == null) {
            throw new IOException("Missing parameter " + key);
        }
        return val;
    }

    /**
     * Maps a network-side exception to a numbered description and re-enters this module as
     * REQ_SELF_ERROR, whose branch in send ends the session and reports once.
     */
    protected void handleException(Exception e) {

        HashMap<String, String> paramsError = new HashMap<String, String>();

        // Timeouts are tested first because both timeout types are IOException subclasses and
        // would otherwise be reported as #2.
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
            paramsError.put("desc", "#1, Network operation timed out." + e);
        } else if (e instanceof UnknownHostException
                || e instanceof ClientProtocolException
                || e instanceof IOException) {
            paramsError.put("desc", "#2, Other network related errors." + e);
        } else {
            // Anything else, such as a JSONException from a reply that is not JSON, falls into #7.
            paramsError.put("desc", "#7, No recognition result matched." + e);
        }

        // The regex pulls the number back out: a description starting with #1, gives error 1.
        Matcher m = Pattern.compile(".*?#(\\d+)[\t]*,.+").matcher(paramsError.get("desc"));

        paramsError.put("error", "" + (m.find() ? m.group(1) : 7));
        // Addressed to this instance rather than mOwner so that the REQ_SELF_ERROR branch of send
        // runs before the owner sees the error.
        EventManagerMessagePool.offer(EventManagerDec.this,
                REQ_SELF_ERROR, new JSONObject(paramsError), null, 0, 0);

    }

    /**
     * Process-wide cache from key+secret to access token, shared by every instance; nothing here
     * ever removes an entry.
     */
    static HashMap<String, String> sTokens = new HashMap<String, String>();

    /**
     * Thread count for the fixed pool created on start for the SVAIL subclasses.
     */
    private static final int MAX_THREAD_POOL_SIZE = 20;

    /**
     * Synchronized on the class, so token requests from all instances run one at a time. The \A
     * delimiter makes Scanner return the whole body as one token; an empty body throws
     * NoSuchElementException, which is logged and rethrown like any other failure.
     */
    public static synchronized String requestHttpGet(String url) throws Exception {
        final int readTimeout = 5000;
        try {
            final URL eURL = new URL(url);
            URLConnection connection = eURL.openConnection();

            connection.setConnectTimeout(readTimeout);
            connection.setReadTimeout(readTimeout);

            Scanner scanner = new Scanner(connection.getInputStream());
            scanner.useDelimiter("\\A");
            String json = scanner.next();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            return json;
        } catch (Exception e) {
            // 不记录查询参数, 其中可能含有密钥
            String shownUrl = url == null ? null : url.split("\\?")[0];
            logger.info("request failed: " + shownUrl);
            throw e;
        }
    }

    /**
     * Set by the first request in the process; each request's d_t parameter is its offset from it
     * in milliseconds.
     */
    public static Long debugForZeroTime;
    /**
     * Static and shared by all instances, and never shut down, so cancel and finalize leave its
     * running requests alone.
     */
    private static final ExecutorService mMulExecutorServiceForHandleRequest = Executors.newCachedThreadPool();

    /**
     * Works in two stages. The session's single-thread executor prepares each request in
     * submission order, resolving the host once into usingUrl and attaching the body. It then
     * hands the network call to the shared cached pool, so requests start in packet order but can
     * finish in any order.
     */
    public void httpRequestOnThreadPool(final JSONObject params, final byte[] data) {
        mSingleExecutorServiceForOrderRequest.submit(new Runnable() {
            @Override
            public void run() {
// POST
                try {

                    Boolean.TRUE.toString().equalsIgnoreCase(params.optString("post"));
                    String strHeaders = "" + params.optString("headers");
                    Uri uriHeaders = Uri.parse(strHeaders);

                    // The url parameter is resolved to an IP once per instance, and later sessions
                    // reuse the result; a failed lookup throws UnknownHostException, reported as
                    // #2.
                    if (usingUrl == null) {
                        String url = mParams.get("url");
                        URL u = new URL(url);
                        String ip = InetAddress.getByName(u.getHost()).getHostAddress();
                        URL u2 = new URL(u.getProtocol(), ip, u.getPort(), u.getFile());
                        usingUrl = u2.toString();

                    }
                    final HttpPost request = new HttpPost(usingUrl);
                    ByteArrayEntity entity = new ByteArrayEntity(data);

                    entity.setContentType("multipart/form-data; boundary=--BD**VR++LIB");
                    request.setEntity(entity);

                    // Header names are the words before each = in strHeaders, and the values come
                    // from the parsed Uri.
                    Matcher m = Pattern.compile("([a-zA-Z0-9_-]*?)=").matcher(strHeaders);
                    while (m.find()) {
                        String key = m.group(1);
                        String val = uriHeaders.getQueryParameter(key);
                        request.setHeader(key, val);
                    }

                    if (debugForZeroTime == null) {
                        debugForZeroTime = System.currentTimeMillis();
                    }

                    if (mMulExecutorServiceForHandleRequest != null) {
                        mMulExecutorServiceForHandleRequest.submit(new Runnable() {
                            @Override
                            public void run() {
                                HttpURLConnection conn = null;
                                try {
                                    if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                                        logger.info("cur time: " + System.currentTimeMillis() % 1000000
                                                + ", http req, "
                                                + params);
                                    }

                                    // Appends id, d_c (this instance's hash in hex) and d_t to the
                                    // resolved url, using & when it already has a query.
                                    conn = (HttpURLConnection) new URL(usingUrl + (usingUrl.contains("?") ? "&" : "?") +
                                            "id=" + (++debugForRequestId) +
                                            "&d_c=" + Integer.toHexString(EventManagerDec.this.hashCode()) +
                                            "&d_t=" + (System.currentTimeMillis() - debugForZeroTime)).openConnection();
                                    conn.setConnectTimeout(NETWORK_TIMEOUT);
                                    conn.setReadTimeout(NETWORK_TIMEOUT);
                                    conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=--BD**VR++LIB");

                                    // 按参数或机型(SM-G9250)关闭连接复用
                                    if ("true".equalsIgnoreCase(mParams.get("disable-connection-reuse")) ||
                                            "true".equalsIgnoreCase(mParams.get("basic.disable-connection-reuse")) ||
                                            Build.MODEL.equalsIgnoreCase("SM-G9250")) {
                                        conn.addRequestProperty("Connection", "Close");
                                    }

                                    conn.setRequestMethod("POST");
                                    conn.setDoOutput(true);

                                    // Fixed-length streaming sends a Content-Length header instead
                                    // of chunking and must be set before connect.
                                    conn.setFixedLengthStreamingMode((int) request.getEntity().getContentLength());

                                    conn.connect();

                                    request.getEntity().writeTo(conn.getOutputStream());

                                    Scanner scanner = new Scanner(conn.getInputStream());
                                    scanner.useDelimiter("\\A");
                                    String json = scanner.next();
                                    // Re-serialising gives the err_no pattern below one known
                                    // layout; a reply that is not JSON throws here and is reported
                                    // as #7.
                                    json = new JSONObject(json).toString();


                                    Matcher m = Pattern.compile("\"err_no\": ?(-?\\d{1,5})?").matcher(json);
                                    // An err_no of -3002 delays this worker by one second before
                                    // the result is parsed.
                                    if (m.find()) {
                                        String strErrorNum = m.group(1);
                                        if (strErrorNum.contains("-3002")) {
                                            Thread.sleep(1000);
                                        }
                                    }
                                    if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                                        logger.info("http res, " + params + ", " + json);
                                    }
                                    // 解析
                                    Results.Result r = (new Parser()).parse(json);
                                    // A final result is always posted as data-called, and as
                                    // finish only if the session has not already ended.
                                    if (r instanceof Results.FinalResult) {
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        Bundle b = Parser.convertToBundle(r);
                                        ArrayList<String> results_recognition = b.getStringArrayList("results_recognition");
                                        map.put("results_recognition", new JSONArray(results_recognition));
                                        map.put("type", "finish");
                                        map.put("origin_result", json);
                                        map.put("error", 0);

                                        EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", new JSONObject(map),
                                                null, 0, 0);

                                        if (!over) {
                                            EventManagerMessagePool.offer(mOwner, prefOutput + ".finish",
                                                    new JSONObject(map),
                                                    null, 0, 0);
                                            over = true;
                                        }
                                    } else if (r instanceof Results.RunningResult) {
                                        Bundle b = Parser.convertToBundle(r);
                                        ArrayList<String> results_recognition = b.getStringArrayList("results_recognition");
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("results_recognition", new JSONArray(results_recognition));
                                        map.put("type", "partial");
                                        map.put("origin_result", json);
                                        map.put("error", 0);
                                        EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", new JSONObject(map),
                                                null, 0, 0);
                                    }
                                } catch (Exception e) {

                                    if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                                        logger.log(Level.WARNING, "", e);
                                    }

                                    // Failures on the network thread end the session through
                                    // REQ_SELF_ERROR.
                                    handleException(e);
                                } finally {
                                    // Closes the response stream before disconnecting; if
                                    // getInputStream throws here, for example after an error
                                    // status, the exception is only printed.
                                    if (conn != null) {
                                        try {
                                            conn.getInputStream().close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        conn.disconnect();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Preparation failures, such as an unresolvable host or a malformed url, are
                    // reported the same way.
                    handleException(e);
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mSingleExecutorServiceForOrderRequest != null) {
            mSingleExecutorServiceForOrderRequest.shutdownNow();
            mSingleExecutorServiceForOrderRequest = null;
        }
        if (mMultiExecutorServiceForSvailRequest != null) {
            mMultiExecutorServiceForSvailRequest.shutdownNow();
            mMultiExecutorServiceForSvailRequest = null;
        }
    }
}
