/*
 * Tests dictation in the keyboard under Robolectric. A loopback HTTP server stands in for the
 * speech service: it answers session requests and recognition posts with JSON built from fields
 * the tests change. A fake AudioRecord source plays a tone or silence in real time. Each test
 * drives the voice panel through mic taps and touch events, then polls by idling the main looper
 * and sleeping until the typed text, status line or error banner match. It also covers the saved
 * recording, delete and trackpad editing.
 */
package com.baidu.research.talktype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.style.SuggestionSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.research.talktype.util.DataHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Dictation through the voice panel of the keyboard's input view, with a multipart speech server fixture. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    private HttpServer mServer;
    /**
     * HTTP status of the session endpoint reply; 500 makes the session request fail.
     */
    private volatile int mSessionStatus = 200;
    /**
     * Volatile because server threads and the audio thread read these fields while tests change
     * them.
     */
    private volatile String mPartial = "hello";
    private volatile String mFinal = "{\"transcription\":[\"hello world\"]}";
    private volatile boolean mLoud = true;
    /**
     * Counts session requests, which shows whether dictation restarted.
     */
    private final AtomicInteger mSessions = new AtomicInteger();
    private TalkTypeMainInputMethodService mService;
    private EditText mEditText;
    private View mInputView;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which the server URL preference reads back
        // below.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets concurrent requests run without waiting for each other.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", ex -> {
            // ISO-8859-1 maps every byte to one char, so binary audio parts cannot break the text
            // search below.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String reply;
            int status = 200;
            if (ex.getRequestURI().getPath().equals("/s")) {
                mSessions.incrementAndGet();
                status = mSessionStatus;
                reply = "sid";
            } else if (body.contains("name=\"is_last\"\r\n\r\ntrue")) {
                reply = "{\"is_last\":true," + mFinal.substring(1);
            } else {
                // Running replies carry mPartial only while the tone plays; in silence the
                // transcription list is empty.
                reply = "{\"is_last\":false,\"transcription\":[" + (mLoud ? "\"" + mPartial + "\"" : "") + "]}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        mServer.start();
        // Points the keyboard's speech settings at the fixture, with /s as the session path.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("speech_server_url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/asr")
                .putString("speech_sessionid_endpoint", "/s").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // the microphone: a loud tone or silence, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Writes a 440 Hz sine at 16 kHz with amplitude 8000, low byte first. n carries on
                // across calls, so the wave stays continuous.
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    short s = mLoud ? (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 16000)) : 0;
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // At 16 kHz, 16-bit, the audio runs at 32 bytes per ms, so a 3200-byte read
                    // sleeps 100 ms, as a real microphone would.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes.
                    return 0;
                }
                return size;
            }
        });
        // the mic ripple animates without end: frames follow the clock
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Builds the keyboard after the preferences, permissions and audio source are in place.
        open();
    }

    @After
    public void tearDown() {
        // VoiceKeyboardManager is a shared instance, so each test cancels dictation and restores
        // the silence timeout that one test lowers.
        VoiceKeyboardManager.getInstance().cancelVoiceRecognition();
        VoiceKeyboardManager.getInstance().setSilentTimeout(5000);
        mServer.stop(0);
    }

    private void open() {
        KeyboardFixture keyboard = new KeyboardFixture(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        mService = keyboard.service;
        mEditText = keyboard.editText;
        mInputView = keyboard.inputView;
    }

    private void waitUntil(BooleanSupplier condition) {
        // Gives up after 15 s; the assertion message then shows the text and banner to explain the
        // failure.
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            // Advances 20 ms of looper time for UI work and sleeps 20 ms of real time so that
            // audio and network threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue("text: \"" + text() + "\", banner: " + banner(), condition.getAsBoolean());
    }

    private void tapMic() {
        mInputView.findViewById(R.id.micBtn).performClick();
        // Runs the UI work the click posted, so the status line already reflects the tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) mInputView.findViewById(R.id.status_text_view)).getText().toString();
    }

    private String banner() {
        View error = mInputView.findViewById(R.id.error_view);
        // Returns null while the error banner is hidden.
        return error.getVisibility() == View.VISIBLE
                ? ((TextView) error.findViewById(R.id.error_view_textview)).getText().toString() : null;
    }

    private String text() {
        return mEditText.getText().toString();
    }

    @Test
    public void dictationComposesPartialsAndCommitsTheFinalText() {
        tapMic();
        assertTrue(VoiceKeyboardManager.getInstance().isMicStarted());
        assertEquals("Speak now", status());
        // The partial "hello" is expected to appear capitalised.
        waitUntil(() -> text().equals("Hello"));
        Editable editable = mEditText.getText();
        // The partial is still composing from offset 0, not committed.
        assertEquals(0, BaseInputConnection.getComposingSpanStart(editable));
        assertEquals("Tap to pause", status());
        tapMic();
        assertEquals("Tap to speak", status());
        // The second tap pauses; the final reply is then committed with no composing span, and the
        // cursor sits after its 11 characters.
        waitUntil(() -> text().equals("Hello world"));
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(mEditText.getText()));
        assertEquals(11, mEditText.getSelectionStart());
        assertFalse(VoiceKeyboardManager.getInstance().isMicStarted());
    }

    @Test
    public void spokenPunctuationAndCapitalsWithAlternativesOnTheWords() {
        mEditText.setText("Done.");
        mEditText.setSelection(5);
        // Builds one suggestions entry per spoken word, each with score 0.8; "ready" also gets the
        // alternative "reddy".
        String[] words = "i think so comma is it ready question mark yes period".split(" ");
        StringBuilder sug = new StringBuilder();
        for (String w : words) {
            sug.append(sug.length() > 0 ? "," : "").append("{\"words\":[{\"word\":\"").append(w)
                    .append("\",\"score\":0.8}").append(w.equals("ready") ? ",{\"word\":\"reddy\",\"score\":0.1}" : "")
                    .append("]}");
        }
        mFinal = "{\"transcription\":[\"i think so comma is it ready question mark yes period\"],\"suggestions\":[" + sug + "]}";
        tapMic();
        // The running partial is expected after the existing "Done. ".
        waitUntil(() -> text().startsWith("Done. Hello"));
        tapMic();
        // Spoken comma, question mark and period are expected to become marks, with capitals after
        // sentence ends.
        waitUntil(() -> text().equals("Done. I think so, is it ready? Yes."));
        Editable editable = mEditText.getText();
        SuggestionSpan[] spans = editable.getSpans(0, editable.length(), SuggestionSpan.class);
        StringBuilder found = new StringBuilder();
        // Lists each suggestion span as its text, an equals sign and its alternatives, so the
        // checks below can search one string.
        for (SuggestionSpan span : spans) {
            found.append(editable.subSequence(editable.getSpanStart(span), editable.getSpanEnd(span)))
                    .append('=').append(String.join("/", span.getSuggestions())).append(' ');
        }
        // The word "ready" must offer "reddy", and the comma and question mark must each carry a
        // span.
        assertTrue(found.toString(), found.toString().contains("ready=reddy "));
        assertTrue(found.toString(), found.toString().contains(",=") && found.toString().contains("?="));
    }

    @Test
    public void noNetworkServerErrorsAndSilenceEndDictation() {
        ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: tapping the mic is expected to show the offline banner and leave the
        // mic off.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapMic();
        assertEquals("No internet connection.", banner());
        assertFalse(VoiceKeyboardManager.getInstance().isMicStarted());

        // Restores a connected Wi-Fi network through ShadowNetworkInfo.newInstance, which is
        // called reflectively.
        shadowOf(cm).setActiveNetworkInfo(ReflectionHelpers.callStaticMethod(
                org.robolectric.shadows.ShadowNetworkInfo.class, "newInstance",
                ReflectionHelpers.ClassParameter.from(android.net.NetworkInfo.DetailedState.class,
                        android.net.NetworkInfo.DetailedState.CONNECTED),
                ReflectionHelpers.ClassParameter.from(int.class, ConnectivityManager.TYPE_WIFI),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(android.net.NetworkInfo.State.class,
                        android.net.NetworkInfo.State.CONNECTED)));
        // A failing session request is expected to show the server banner and stop listening.
        mSessionStatus = 500;
        tapMic();
        waitUntil(() -> "The speech server did not answer. Try again.".equals(banner()));
        waitUntil(() -> !VoiceKeyboardManager.getInstance().isMicStarted());
        assertEquals("Tap to speak", status());

        // silence: listening stops by itself, and nothing is typed
        mSessionStatus = 200;
        mLoud = false;
        mFinal = "{\"transcription\":[]}";
        // Silent audio with a 500 ms timeout is expected to end listening by itself, with nothing
        // typed.
        VoiceKeyboardManager.getInstance().setSilentTimeout(500);
        tapMic();
        assertTrue(VoiceKeyboardManager.getInstance().isMicStarted());
        waitUntil(() -> !VoiceKeyboardManager.getInstance().isMicStarted());
        assertEquals("Tap to speak", status());
        assertEquals("", text());
    }

    @Test
    public void aSavedRecordingIsReturnedOnlyWhenItsFileIsWritten() {
        // 3200 bytes of silence is 100 ms at 16 kHz, 16-bit mono; the file written must be as long
        // as the wave data.
        byte[] wav = DataHelper.createWaveFileData(new byte[3200], 16000, 16, 1);
        assertEquals(wav.length, DataHelper.writeDataToDisk(mService, wav, "hello world").length());
        // a transcription with a slash names a folder that does not exist
        assertNull(DataHelper.writeDataToDisk(mService, wav, "either/or"));
    }
    /**
     * One pointer per x value, with ids 0, 1 and so on, all at y 50.
     */
    private static MotionEvent event(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        long t = android.os.SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void swipe(View pad, float from, float to, boolean twoFingers) {
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from));
        if (twoFingers) {
            // Shifting 1 into the pointer index bits marks the second finger as the one going down
            // or up.
            pad.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, from + 100));
            pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, to, to + 100));
            pad.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, to + 100));
        } else {
            pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, to));
        }
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the selection in brackets, for example "one two[] three" for a cursor after "two".
     */
    private String cursor() {
        return text().substring(0, mEditText.getSelectionStart()) + "[" + text().substring(mEditText.getSelectionStart(),
                mEditText.getSelectionEnd()) + "]" + text().substring(mEditText.getSelectionEnd());
    }

    @Test
    public void deleteAndTrackpadEditByWordsAndRestartARunningDictation() {
        mEditText.setText("hello big world");
        mEditText.setSelection(15);
        View delete = mInputView.findViewById(R.id.delete_button);
        // A quick tap is expected to delete the last word with its space, leaving "hello big".
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5));
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello big", text());
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5));
        // Holding for 700 ms of looper time is expected to keep deleting until the field is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        delete.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text());

        View pad = mInputView.findViewById(R.id.trackpadView);
        mEditText.setText("one two three");
        mEditText.setSelection(13);
        // A 30-pixel one-finger swipe left is expected to move the cursor back one word.
        swipe(pad, 200, 170, false);
        assertEquals("one two[] three", cursor());
        // The same swipe with two fingers is expected to select the previous word instead.
        swipe(pad, 200, 170, true);
        assertEquals("one[ two] three", cursor());
        mEditText.setSelection(5, 7);
        // A short swipe right from the selection at 5 to 7 is expected to select the next word,
        // "three".
        swipe(pad, 200, 215, false);
        assertEquals("one two [three]", cursor());

        tapMic();
        // Waits until the first dictation has opened its session.
        waitUntil(() -> mSessions.get() == 1);
        // A trackpad swipe during dictation is expected to open a second session while the mic
        // stays on.
        swipe(pad, 200, 185, false);
        waitUntil(() -> mSessions.get() == 2);
        assertTrue(VoiceKeyboardManager.getInstance().isMicStarted());
    }
}
