package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SDK's entry points on their own: asr 2.1 (JSON and multipart decoders), asr through the Console engine, slot upload. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSdkTest {
    private HttpServer mServer;
    private String mBase;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mEvents = new ArrayList<String>();
    private final List<String> mParams = new ArrayList<String>();
    private Context mContext;

    /** Replies with the number of audio bytes received so far in the session, as the transcription. */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final int[] bytes = new int[2];
        mServer.createContext("/", (HttpExchange ex) -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String reply;
            if (path.equals("/session")) {
                mRequests.add("session " + ex.getRequestHeaders().getFirst("Authorization"));
                reply = "sid-1\n";
            } else if (path.startsWith("/words/add")) {
                mRequests.add(URLDecoder.decode(text, "UTF-8"));
                reply = "{\"result\":{\"err_no\":0}}";
            } else {
                boolean last;
                int seq;
                int size;
                if (text.startsWith("{")) {
                    JSONObject json;
                    try {
                        json = new JSONObject(text);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    last = json.optBoolean("is_last");
                    seq = json.optInt("sequence_id");
                    size = android.util.Base64.decode(json.optString("audio"), 0).length;
                } else {
                    last = text.contains("name=\"is_last\"\r\n\r\ntrue");
                    String s = text.substring(text.indexOf("name=\"sequence_id\"\r\n\r\n") + 22);
                    seq = Integer.parseInt(s.substring(0, s.indexOf('\r')));
                    int a = text.indexOf("application/octet-stream\r\n\r\n") + 28;
                    size = text.lastIndexOf("\r\n----BD**VR++LIB--") - a;
                    mRequests.add("audio " + text.contains("name=\"session_id\"\r\n\r\nsid-1\r\n"));
                }
                // the last request is answered once every earlier chunk is in
                synchronized (bytes) {
                    bytes[0] += size;
                    bytes[1]++;
                    bytes.notifyAll();
                    long until = System.currentTimeMillis() + 5000;
                    while (last && bytes[1] <= seq && System.currentTimeMillis() < until) {
                        try {
                            bytes.wait(50);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    reply = "{\"is_last\":" + last + ",\"transcription\":[\"bytes " + bytes[0] + "\"]}";
                }
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private File pcmFile(int ms) throws Exception {
        File f = File.createTempFile("speech", ".pcm");
        byte[] pcm = new byte[16 * 2 * ms];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(pcm);
        }
        return f;
    }

    private EventManager listen(EventManager em) {
        em.registerListener(new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                if (mEvents.isEmpty() || !mEvents.get(mEvents.size() - 1).equals(name)) {
                    mEvents.add(name);
                }
                mParams.add(name + " " + params);
            }
        });
        return em;
    }

    private void waitFor(String event) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (!mEvents.contains(event) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String event) {
        for (int i = mParams.size() - 1; i >= 0; i--) {
            if (mParams.get(i).startsWith(event + " ")) {
                return mParams.get(i).substring(event.length() + 1);
            }
        }
        return null;
    }

    private final java.io.ByteArrayOutputStream mData = new java.io.ByteArrayOutputStream();

    /** An owner for a module: its events reach listen()'s listener on the main looper, its data bytes mData. */
    private EventManager owner() {
        final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
        return listen(new EventManager() {
            private EventListener mListener;

            @Override
            public void send(final String name, final String params, final byte[] data, final int off, final int len) {
                main.post(() -> {
                    if (name.endsWith(".data")) {
                        mData.write(data, off, len);
                    }
                    mListener.onEvent(name, params, data, off, len);
                });
            }

            @Override
            public void registerListener(EventListener listener) {
                mListener = listener;
            }

            @Override
            public void unregisterListener(EventListener listener) {
            }
        });
    }

    @Test
    public void micPostsAudioAgainAfterAStopAndAStart() throws Exception {
        EventManagerMic mic = new EventManagerMic();
        mic.setOwner(owner());
        String start = new JSONObject().put("sample", 16000).put("infile", pcmFile(900).getPath()).toString();
        mic.send("mic.start", start, null, 0, 0);
        mic.send("mic.stop", null, null, 0, 0);
        waitFor("mic.stop-called");
        mEvents.clear();
        mic.send("mic.start", start, null, 0, 0);
        waitFor("mic.stop-called");
        assertTrue(mEvents.toString(), mEvents.contains("mic.data"));
    }

    @Test
    public void vadModulesLoadWithoutTheNativeLibrary() throws Exception {
        ClassLoader noLibrary = new java.net.URLClassLoader(new java.net.URL[] {new File("target/classes").toURI().toURL()}, null) {
            @Override
            protected String findLibrary(String name) {
                return new File("target/missing/lib" + name + ".so").getAbsolutePath();
            }
        };
        for (Class<?> c : new Class<?>[] {EventManagerVadEmpty.class, EventManagerMfe.class, EventStreamVad.class}) {
            assertEquals(c.getName(), Class.forName(c.getName(), true, noLibrary).getName());
        }
    }

    @Test
    public void vadModulesReportSpeechAgainInASecondSession() throws Exception {
        byte[] speech = java.nio.file.Files.readAllBytes(pcmFile(150).toPath());
        byte[] chunk = new byte[100 + speech.length];
        System.arraycopy(speech, 0, chunk, 100, speech.length);
        String start = new JSONObject().put("vad.res-file", pcmFile(10).getPath()).toString();
        for (EventManagerSubModule vad : new EventManagerSubModule[] {new EventManagerVadModule(mContext, "vad"), new EventManagerMfe("vad")}) {
            vad.setOwner(owner());
            for (int session = 0; session < 2; session++) {
                mEvents.clear();
                mData.reset();
                vad.send("vad.start", start, null, 0, 0);
                // speech at an offset into the array, stopped before its end is detected
                vad.send("vad.data", "{}", chunk, 100, speech.length);
                vad.send("vad.stop", "{}", null, 0, 0);
                waitFor("vad.stop-called");
                assertTrue(vad + " " + mEvents, mEvents.contains("vad.begin"));
                assertTrue(vad + " " + mEvents, java.util.Arrays.equals(speech, mData.toByteArray()));
            }
        }
    }

    @Test
    public void mfeVadEndsSpeechThatLastsToTheEndOfTheFile() throws Exception {
        EventManager asr = listen(EventManagerFactory.create(mContext, "asr", "2.1"));
        asr.send("asr.start", new JSONObject().put("vad", "").put("sample", 16000)
                .put("infile", pcmFile(900).getPath()).put("url", mBase + "/asr").put("token", "t").toString(), null, 0, 0);
        waitFor("asr.exit");
        assertTrue(mEvents.toString(), mEvents.contains("asr.finish"));
    }

    @Test
    public void bv32EncodesEveryBlockAfterTheOffset() throws Exception {
        EventStreamBv32 bv = new EventStreamBv32();
        bv.owner = new AbsEventStream() {
            @Override
            void exe() {
            }

            @Override
            public void on(String name, JSONObject params, byte[] data, int off, int len) {
                if (name.endsWith(".data")) {
                    mData.write(data, off, len);
                }
            }
        };
        bv.boundName = "bv32";
        bv.on("start", new JSONObject().put("sample", 16000), null, 0, 0);
        byte[] pcm = java.nio.file.Files.readAllBytes(pcmFile(30).toPath());
        bv.on("data", new JSONObject(), pcm, 320, 480);
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(pcm, 320, 800), mData.toByteArray()));
    }

    @Test
    public void asr21JsonDecoderRecognisesTheWholeFile() throws Exception {
        EventManager asr = listen(EventManagerFactory.create(mContext, "asr", "2.1"));
        asr.send("asr.start", new JSONObject().put("vad", "touch").put("sample", 16000)
                .put("infile", pcmFile(900).getPath()).put("url", mBase + "/asr").put("token", "t").toString(), null, 0, 0);
        waitFor("asr.exit");
        assertEquals("[asr.ready, asr.begin, asr.volume, asr.end, asr.finish, asr.exit]",
                mEvents.toString().replace("asr.partial, ", ""));
        JSONObject finish = new JSONObject(last("asr.finish"));
        assertEquals(0, finish.getInt("error"));
        // 900 ms = 28800 bytes: six whole 150 ms mic buffers
        assertEquals("bytes 28800", new JSONObject(finish.getString("origin_result")).getJSONArray("transcription").get(0));
        assertTrue(new JSONObject(last("asr.volume")).getInt("volume-percent") > 50);
    }

    @Test
    public void asr21MultipartDecoderOpensASessionWithTheKey() throws Exception {
        EventManager asr = listen(EventManagerFactory.create(mContext, "asr", "2.1"));
        asr.send("asr.start", new JSONObject().put("vad", "touch").put("sample", 16000)
                .put("infile", pcmFile(450).getPath()).put("url", mBase + "/asr").put("is_multipart", "true")
                .put("sessionid_endpoint", "/session").put("api_key", "k1").toString(), null, 0, 0);
        waitFor("asr.exit");
        assertTrue(mEvents.toString(), mEvents.contains("asr.finish"));
        assertEquals("session k1", mRequests.get(0));
        assertEquals(5, mRequests.size());
        assertTrue(mRequests.toString(), !mRequests.contains("audio false"));
        JSONObject finish = new JSONObject(last("asr.finish"));
        assertEquals("bytes 14400", new JSONObject(finish.getString("origin_result")).getJSONArray("transcription").get(0));
    }

    @Test
    public void multipartSessionFailureFinishesWithANetworkError() throws Exception {
        EventManager asr = listen(EventManagerFactory.create(mContext, "asr", "2.1"));
        asr.send("asr.start", new JSONObject().put("vad", "touch").put("sample", 16000)
                .put("infile", pcmFile(450).getPath()).put("url", "http://127.0.0.1:1/asr").put("is_multipart", "true")
                .put("sessionid_endpoint", "/session").put("api_key", "k1").toString(), null, 0, 0);
        waitFor("asr.exit");
        assertEquals("2", new JSONObject(last("asr.finish")).getString("error"));
    }

    @Test
    public void consoleEngineRecognisesTheFile() throws Exception {
        EventManager asr = listen(EventManagerFactory.create(mContext, "asr"));
        asr.send("asr.start", new JSONObject().put("sample", 16000).put("infile", pcmFile(700).getPath())
                .put("args", " --decoder-server.url " + mBase + "/asr --basic.token t").toString(), null, 0, 0);
        waitFor("asr.exit");
        assertEquals("[asr.enter, asr.ready, asr.begin, asr.end, asr.finish, asr.exit]",
                mEvents.toString().replaceAll("asr\\.(audio|volume|partial), ", ""));
        assertTrue(mEvents.toString(), mEvents.contains("asr.partial") && mEvents.contains("asr.audio"));
        JSONObject finish = new JSONObject(last("asr.finish"));
        assertEquals(0, finish.getInt("error"));
        // the decoder sends 300 ms chunks (9600 bytes), the last one short: 700 ms = 22400 bytes
        assertEquals("bytes 22400", finish.getJSONArray("results_recognition").get(0));
    }

    @Test
    public void consoleEngineReportsAMissingServer() throws Exception {
        EventManager asr = listen(EventManagerFactory.create(mContext, "asr"));
        asr.send("asr.start", new JSONObject().put("sample", 16000).put("infile", pcmFile(100).getPath())
                .put("args", " --basic.token t").toString(), null, 0, 0);
        waitFor("asr.exit");
        assertTrue(last("asr.finish"), last("asr.finish").contains("SVAIL server url"));
    }

    @Test
    public void slotUploadsHotWords() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("speech_slot_url", mBase + "/words/add").commit();
        EventManager slot = listen(EventManagerFactory.create(mContext, "slot"));
        slot.send("slot.start", new JSONObject().put("name", "contacts").put("words", "ann,bob").toString(), null, 0, 0);
        waitFor("slot.finish");
        assertEquals("{\"error\":0,\"desc\":\"success\"}", last("slot.finish"));
        assertTrue(mRequests.get(0), mRequests.get(0).contains(
                "content={\"slot_name\":\"contacts\",\"slot_value\":[{\"name\":\"ann\",\"frequency\":100},{\"name\":\"bob\",\"frequency\":100}]}"));
    }

    @Test
    public void decoderKeepsItsAddressQueryAndStartsEachSessionAfresh() throws Exception {
        mServer.createContext("/dec", (HttpExchange ex) -> {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // the first packet of a session carries the 16 kHz header before its audio
            mRequests.add(ex.getRequestURI().getQuery().split("&id=")[0] + " "
                    + text.contains("LIB\r\n\u0004\u0000\u0000\u0000\r\n----BD**VR++LIB--"));
            byte[] out = "{\"idx\":-1,\"results_recognition\":[\"ok\"]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        EventManagerDec dec = new EventManagerDec();
        dec.setOwner(owner());
        JSONObject params = new JSONObject().put("sample", 16000).put("url", mBase + "/dec?x=1");
        for (String key : "app, rtn, glb, pdt, fun, ptc, enc, uid, ver, pfm".split(", ")) {
            params.put("decoder-server." + key, "1");
        }
        java.util.concurrent.ExecutorService first = null;
        for (int i = 0; i < 2; i++) {
            mEvents.clear();
            dec.send("dec.start", params.toString(), null, 0, 0);
            first = first == null ? dec.mSingleExecutorServiceForOrderRequest : first;
            dec.send("dec.stop", "{}", null, 0, 0);
            waitFor("dec.finish");
            assertTrue(mEvents.toString(), mEvents.contains("dec.finish"));
        }
        assertEquals("[x=1 true, x=1 true]", mRequests.toString());
        assertTrue(first.isShutdown());
    }

    @Test
    public void asr21ReportsAFailedChunkUpload() throws Exception {
        mServer.createContext("/bad", (HttpExchange ex) -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        for (String url : new String[]{mBase + "/bad", "http://127.0.0.1:1/asr"}) {
            mEvents.clear();
            EventManager asr = listen(EventManagerFactory.create(mContext, "asr", "2.1"));
            asr.send("asr.start", new JSONObject().put("vad", "touch").put("sample", 16000)
                    .put("infile", pcmFile(450).getPath()).put("url", url).toString(), null, 0, 0);
            waitFor("asr.exit");
            assertEquals(url, "2", new JSONObject(last("asr.finish")).getString("error"));
        }
    }

    @Test
    public void asr21DefaultVadFindsSpeechAfterSilence() throws Exception {
        File f = pcmFile(600);
        byte[] tone = java.nio.file.Files.readAllBytes(f.toPath());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[9600]);
            out.write(tone);
            out.write(new byte[38400]);
        }
        EventManager asr = listen(EventManagerFactory.create(mContext, "asr", "2.1"));
        asr.send("asr.start", new JSONObject().put("sample", 16000).put("infile", f.getPath())
                .put("url", mBase + "/asr").toString(), null, 0, 0);
        waitFor("asr.exit");
        assertTrue(mEvents.toString(), mEvents.contains("asr.begin") && mEvents.contains("asr.end"));
        assertEquals(0, new JSONObject(last("asr.finish")).getInt("error"));
    }

    @Test
    public void asrManagerEndsEverySession() throws Exception {
        EventManager asr = listen(new EventManagerAsr(mContext));
        for (int i = 0; i < 2; i++) {
            mEvents.clear();
            EventManagerMessagePool.offer(asr, "asr.start", new JSONObject().put("vad", "touch").put("sample", 16000)
                    .put("infile", pcmFile(450).getPath()).put("url", mBase + "/asr").toString());
            waitFor("asr.exit");
            assertTrue(mEvents.toString(), mEvents.contains("asr.end") && mEvents.contains("asr.finish"));
        }
    }

    @Test
    public void asr21RestartWithoutCancelLeavesOnlyTheNewSession() throws Exception {
        final List<String> removed = new ArrayList<String>();
        EventListener gone = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                removed.add(name);
            }
        };
        EventManager asr = EventManagerFactory.create(mContext, "asr", "2.1");
        asr.registerListener(gone);
        listen(asr);
        for (int i = 0; i < 2; i++) {
            asr.send("asr.start", new JSONObject().put("vad", "touch").put("sample", 16000)
                    .put("infile", pcmFile(450).getPath()).put("url", mBase + "/asr").toString(), null, 0, 0);
        }
        asr.unregisterListener(gone);
        waitFor("asr.exit");
        assertEquals("[]", removed.toString());
    }
}
