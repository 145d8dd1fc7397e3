/*
 * Robolectric tests for the "wp" event manager and its model files. hear() plays a looped WAV
 * through ShadowAudioRecord and resets the shared sPasses counter. wp() builds a manager whose
 * listener records each event as "name params" in mEvents. Each test sends wp.start with a words
 * list, then steps the paused main looper through waitFor until a matching event arrives, and
 * checks the event order. Two tests check the model files copied into the cache directory instead,
 * one of them through a context whose raw resources read in short pieces or fail.
 */
package com.baidu.svail.triggerword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speechrecognizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The "wp" manager: wake words spotted in the microphone's audio by the stand-in libkws (pocketsphinx). */
@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Events in arrival order; tests index into it, so the first entry must be the first event
     * delivered.
     */
    private final List<String> mEvents = new ArrayList<String>();

    /** Passes of the recording the microphone has played. */
    private static volatile int sPasses;

    /**
     * The microphone hears "open the window" (spoken by flite, 16 kHz, 16-bit mono), amplified by
     * the gain, and a second of silence, over and over, at about ten times real time.
     */
    private static void hear(final int gain) throws Exception {
        // The recording is read from the classpath, next to this test class.
        final byte[] wav = Files.readAllBytes(new File(WakeWordTest.class.getResource("open_the_window.wav").toURI()).toPath());
        sPasses = 0;
        // The source applies to every AudioRecord read in the test process, so each hear() call
        // replaces the previous test's source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Byte position in the loop; it restarts after the header at 44, not at 0, so the
            // header is never played as sound.
            int n = 44; // past the WAV header

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Fills whole 16-bit samples only: with len 7, bytes 0 to 5 are written and the
                // seventh is left as it was.
                for (int i = 0; i + 1 < len; i += 2, n += 2) {
                    // One pass is the WAV plus 32000 bytes of silence; at 16 kHz and 2 bytes per
                    // sample, 32000 bytes is one second.
                    if (n >= wav.length + 32000) {
                        n = 44;
                        sPasses++;
                    }
                    // Little-endian sample: the low byte is taken unsigned and the high byte keeps
                    // its sign. For example bytes 0x10 and 0x02 give 0x0210 = 528, or 1056 at gain
                    // 2. Positions past the WAV's end give 0, which is the silence.
                    short s = n + 1 < wav.length ? (short) (gain * ((wav[n] & 0xff) | wav[n + 1] << 8)) : 0;
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                try {
                    // The 10 ms sleep per read is what paces playback.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The count returned is always even, matching the bytes actually written.
                return len & ~1;
            }
        });
    }

    private EventManager wp() {
        EventManager em = EventManagerFactory.create(mContext, "wp");
        em.registerListener(new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                // Every callback must arrive on the main looper; a failed assertion here is raised
                // inside onEvent.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                mEvents.add(name + " " + params);
            }
        });
        return em;
    }

    private void waitFor(String event) throws InterruptedException {
        // The deadline is 20 seconds of wall time.
        long until = System.currentTimeMillis() + 20000;
        while (!has(event) && System.currentTimeMillis() < until) {
            // The main looper is paused under Robolectric, so events posted to it run only when it
            // is idled. The real sleep gives the background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(event + " in " + mEvents, has(event));
    }

    /**
     * Prefix match, so "wp.exit" also matches "wp.exit {\"desc\":\"success\"}".
     */
    private boolean has(String event) {
        for (String e : mEvents) {
            if (e.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void spotsASpokenKeyword() throws Exception {
        hear(1);
        EventManager wp = wp();
        // The listed words are comma-separated, and the match is expected back in lower case, as
        // the assertion below shows.
        wp.send("wp.start", "{\"words\":\"close the door,OPEN THE WINDOW\",\"sample\":16000}", null, 0, 0);
        waitFor("wp.data");
        wp.send("wp.stop", null, null, 0, 0);
        waitFor("wp.exit");
        // The start is acknowledged with wp.enter and empty params before any wp.data.
        assertEquals("wp.enter {}", mEvents.get(0));
        assertEquals("wp.data {\"word\":\"open the window\"}", mEvents.get(1));
        assertTrue(mEvents.contains("wp.exit {\"desc\":\"success\"}"));
    }

    @Test
    public void aLoudNonKeywordDoesNotFire() throws Exception {
        hear(2); // peaks near full scale
        EventManager wp = wp();
        wp.send("wp.start", "{\"words\":\"close the door,stop\",\"sample\":16000}", null, 0, 0);
        // the mic's reader begins a second after the start; ten passes take longer than that
        long until = System.currentTimeMillis() + 20000;
        // No event should arrive here, so the wait is for ten passes of the recording instead of
        // for an event.
        while (sPasses < 10 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        wp.send("wp.stop", null, null, 0, 0);
        waitFor("wp.exit");
        assertTrue(sPasses >= 10);
        // Exactly two events: no wp.data in between.
        assertEquals("[wp.enter {}, wp.exit {\"desc\":\"success\"}]", mEvents.toString());
    }

    @Test
    public void eachWordFiresAtItsOwnThreshold() throws Exception {
        hear(1);
        EventManager wp = wp();
        // the spoken phrase scores about 4, "stop" about 100
        wp.send("wp.start", "{\"words\":\"open the window:-20,stop:150\",\"sample\":16000}", null, 0, 0);
        waitFor("wp.data");
        wp.send("wp.stop", null, null, 0, 0);
        assertEquals("wp.data {\"word\":\"stop\"}", mEvents.get(1));
    }

    @Test
    public void badThresholdEndsTheStartAndABadSampleRateIsAMicError() throws Exception {
        hear(1);
        EventManager wp = wp();
        // "loud" is not a number. The start ends with wp.exit whose params name
        // NumberFormatException, and no wp.enter comes first.
        wp.send("wp.start", "{\"words\":\"hey:loud\",\"sample\":16000}", null, 0, 0);
        waitFor("wp.exit");
        assertTrue(mEvents.toString(), mEvents.get(0).contains("NumberFormatException"));
        mEvents.clear();
        // With no sample key the start still succeeds (wp.enter), and the microphone then reports
        // mic.error with a sample rate of -1.
        wp.send("wp.start", "{\"words\":\"hey\"}", null, 0, 0);
        waitFor("mic.error");
        assertEquals("wp.enter {}", mEvents.get(0));
        assertTrue(mEvents.get(1), mEvents.get(1).contains("bad sample: -1"));
        wp.send("wp.stop", null, null, 0, 0);
        // A stop after a microphone error still exits with success.
        waitFor("wp.exit {\"desc\":\"success\"}");
    }

    @Test
    public void modelFilesAreCopiedFromTheirPinnedResourceIds() throws Exception {
        // Creating the manager alone is enough for the model directory to be filled.
        wp();
        File[] files = new File(mContext.getCacheDir(), "model_v1").listFiles();
        assertEquals(52, files.length);
        for (File f : files) {
            // Each of the 52 files holds its own name, without the extension, as UTF-8 text.
            assertEquals(f.getName().replaceFirst("\\.(npy|json|txt)$", ""), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }

    @Test
    public void aListenerMayUnregisterItselfInOnEvent() throws Exception {
        final EventManager wp = wp();
        final List<String> heard = new ArrayList<String>();
        // This second listener removes itself during its first callback, while the event is still
        // being dispatched.
        wp.registerListener(new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                heard.add(name);
                wp.unregisterListener(this);
            }
        });
        for (int i = 0; i < 2; i++) {
            mEvents.clear();
            // The bad threshold makes each start end at once with wp.exit; the second round must
            // not reach the removed listener.
            wp.send("wp.start", "{\"words\":\"hey:loud\",\"sample\":16000}", null, 0, 0);
            waitFor("wp.exit");
        }
        assertEquals("[wp.exit]", heard.toString());
    }

    @Test
    public void theModelIsCopiedWholeFromShortReadsAndAgainAfterAFailedCopy() throws Exception {
        // The flag is a one-element array so the anonymous streams below can see it change.
        final boolean[] diskFull = {true};
        Context context = new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                final Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(final int id) {
                        // as from a compressed resource: available() is 1, and reads give a few bytes
                        return new FilterInputStream(base.openRawResource(id)) {
                            @Override
                            public int available() {
                                return 1;
                            }

                            @Override
                            public int read(byte[] b, int off, int len) throws IOException {
                                // Only the config resource fails, so the first copy breaks partway
                                // through.
                                if (diskFull[0] && id == R.raw.config) {
                                    throw new IOException("No space left on device");
                                }
                                // At most 3 bytes per read, so a copy that trusts available() or a
                                // single read would come out short.
                                return super.read(b, off, Math.min(len, 3));
                            }
                        };
                    }
                };
            }
        };
        // The first call runs into the failing config read; its result is not used.
        ModelLoader.getModelPath(context);
        diskFull[0] = false;
        // With the failure gone, the second call must copy again, and every file must come out
        // whole.
        File[] files = new File(ModelLoader.getModelPath(context)).listFiles();
        assertEquals(52, files.length);
        for (File f : files) {
            assertEquals(f.getName().replaceFirst("\\.(npy|json|txt)$", ""), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }
}
