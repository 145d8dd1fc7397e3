package com.baidu.research.talktype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.SuggestionSpan;

import com.baidu.research.talktype.model.WordBlock;
import com.baidu.research.talktype.util.VoiceKeyboardError;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/** Dictation through VoiceKeyboardManager: microphone audio from AudioRecord, a multipart speech server fixture. */
@RunWith(RobolectricTestRunner.class)
public class VoiceKeyboardManagerTest implements VoiceKeyboardManager.VoiceKeyboardUI,
        VoiceKeyboardManager.VoiceKeyboardCallback, VoiceKeyboardManager.VoiceKeyboardWordblockCallback {
    private HttpServer mServer;
    private int mSessionStatus = 200;
    private volatile boolean mLoud = true;
    private final List<String> mLog = new ArrayList<String>();
    private SpannableStringBuilder mFinal;
    private VoiceKeyboardManager mManager;
    private Context mContext;

    /** Answers "hello" to chunks and "hello world" (with alternatives for "world") to the last request. */
    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String reply;
            int status = 200;
            if (ex.getRequestURI().getPath().equals("/s")) {
                status = mSessionStatus;
                reply = "sid";
            } else if (body.contains("name=\"is_last\"\r\n\r\ntrue")) {
                reply = "{\"is_last\":true,\"transcription\":[\"hello world\"],\"suggestions\":["
                        + "{\"words\":[{\"word\":\"hello\",\"score\":0.9}]},"
                        + "{\"words\":[{\"word\":\"world\",\"score\":0.7},{\"word\":\"word\",\"score\":0.2},"
                        + "{\"word\":\"whirled\",\"score\":0.0001}]}]}";
            } else {
                reply = "{\"is_last\":false,\"transcription\":[\"hello\"]}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        mServer.start();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("speech_server_url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/asr")
                .putString("speech_sessionid_endpoint", "/s").commit();
        // the microphone: a loud tone or silence, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    short s = mLoud ? (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 16000)) : 0;
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        mManager = VoiceKeyboardManager.getInstance();
        mManager.initWithContext(mContext);
        mManager.setVoiceKeyboardUI(this);
        mManager.setCallback(this);
        mManager.setWordblockCallback(this);
    }

    @After
    public void tearDown() {
        mManager.cancelVoiceRecognition();
        mServer.stop(0);
    }

    private void waitFor(String entry, long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        while (!mLog.contains(entry) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void dictationShowsPartialsThenTheFinalTextWithAlternatives() throws Exception {
        mManager.startVoiceRecognition();
        assertTrue(mManager.isMicStarted());
        waitFor("partial hello", 10000);
        mManager.stopVoiceRecognition();
        waitFor("ui false", 10000);
        assertEquals(Arrays.asList("ui true", "ready", "begin", "partial hello"), mLog.subList(0, 4));
        assertTrue(mLog.toString(), mLog.indexOf("final hello world") < mLog.indexOf("ui false"));
        assertTrue(mLog.contains("blocks 3 true"));
        SuggestionSpan[] spans = mFinal.getSpans(0, mFinal.length(), SuggestionSpan.class);
        assertEquals(1, spans.length);
        assertEquals(6, mFinal.getSpanStart(spans[0]));
        assertEquals("[word]", Arrays.toString(spans[0].getSuggestions()));
    }

    @Test
    public void aFailingSessionRequestShowsAServerError() throws Exception {
        mSessionStatus = 500;
        mManager.startVoiceRecognition();
        waitFor("ui false", 10000);
        assertTrue(mLog.toString(), mLog.contains("error SERVER"));
        assertTrue(!mManager.isMicStarted());
    }

    @Test
    public void silenceStopsListeningAfterTheSilentTimeout() throws Exception {
        mLoud = false;
        mManager.setSilentTimeout(500);
        mManager.startVoiceRecognition();
        waitFor("end", 10000);
        mManager.setSilentTimeout(5000);
        assertTrue(mLog.toString(), !mManager.isMicStarted() && mLog.contains("ui false"));
    }

    @Test
    public void aPickedSuggestionIsStoredInTheLocalDatabase() {
        SuggestionSpanPickedNotificationReceiver.setDbHelper(mManager.getLocalSuggestionDbHelper());
        for (int i = 0; i < 2; i++) {
            mContext.sendBroadcast(new Intent(SuggestionSpan.ACTION_SUGGESTION_PICKED)
                    .putExtra("before", "World").putExtra("after", "word"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = mManager.getLocalSuggestionDbHelper().getReadableDatabase().rawQuery(
                "SELECT w1.word, w2.word, m.count FROM WordMap m JOIN Word w1 ON w1.id = m.word_id "
                        + "JOIN Word w2 ON w2.id = m.suggested_word_id", null);
        assertTrue(c.moveToFirst());
        assertEquals("world word 2", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
        c.close();
    }

    @Override public void didBecomeReady() { mLog.add("ready"); }
    @Override public void updateUIState(boolean micOn) { mLog.add("ui " + micOn); }
    @Override public void onReceivedMicData(byte[] data) { }
    @Override public void onError(VoiceKeyboardError error) { mLog.add("error " + error.getCode()); }
    @Override public void updateMicDbPercent(float percent) { }
    @Override public void didReceiveBeginningOfSpeech() { mLog.add("begin"); }
    @Override public void didReceiveEndOfSpeech() { mLog.add("end"); }

    @Override
    public void didReceiveTranscription(SpannableStringBuilder transcription, boolean isLast) {
        String entry = (isLast ? "final " : "partial ") + transcription;
        if (!mLog.contains(entry)) {
            mLog.add(entry);
        }
        if (isLast) {
            mFinal = transcription;
        }
    }

    @Override
    public void didCreateWordBlocks(List<WordBlock> wordBlocks, boolean isLast) {
        if (isLast) {
            mLog.add("blocks " + wordBlocks.size() + " " + isLast);
        }
    }
}
