package com.baidu.svail.triggerword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The "wp" manager: wake words spotted in the microphone's audio by the stand-in libkws. */
@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<String>();

    /** The microphone hears a 440 Hz tone of this amplitude, at about ten times real time. */
    private static void hear(final int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                for (int i = 0; i + 1 < len; i += 2) {
                    short s = (short) (amplitude * Math.sin(n++ * 2 * Math.PI * 440 / 16000));
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return len & ~1;
            }
        });
    }

    private EventManager wp() {
        EventManager em = EventManagerFactory.create(mContext, "wp");
        em.registerListener(new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                assertTrue(Looper.getMainLooper().isCurrentThread());
                mEvents.add(name + " " + params);
            }
        });
        return em;
    }

    private void waitFor(String event) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (!has(event) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(event + " in " + mEvents, has(event));
    }

    private boolean has(String event) {
        for (String e : mEvents) {
            if (e.startsWith(event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void spotsAWakeWordInTheMicrophonesAudio() throws Exception {
        hear(2000); // 27 dB below full scale: under hello's threshold 30, not under hey's 25
        EventManager wp = wp();
        wp.send("wp.start", "{\"words\":\"hello:30,hey\",\"sample\":16000}", null, 0, 0);
        waitFor("wp.data");
        wp.send("wp.stop", null, null, 0, 0);
        waitFor("wp.exit");
        assertEquals("wp.enter {}", mEvents.get(0));
        assertEquals("wp.data {\"word\":\"hello\"}", mEvents.get(1));
        assertTrue(mEvents.contains("wp.exit {\"desc\":\"success\"}"));
    }

    @Test
    public void eachWordFiresAtItsOwnThresholdAndIsReportedLowerCased() throws Exception {
        hear(2000);
        EventManager wp = wp();
        wp.send("wp.start", "{\"words\":\"HEY,Hello:30\",\"sample\":16000}", null, 0, 0);
        waitFor("wp.data");
        wp.send("wp.stop", null, null, 0, 0);
        assertEquals("wp.data {\"word\":\"hello\"}", mEvents.get(1));
    }

    @Test
    public void badThresholdEndsTheStartAndABadSampleRateIsAMicError() throws Exception {
        hear(2000);
        EventManager wp = wp();
        wp.send("wp.start", "{\"words\":\"hey:loud\",\"sample\":16000}", null, 0, 0);
        waitFor("wp.exit");
        assertTrue(mEvents.toString(), mEvents.get(0).contains("NumberFormatException"));
        mEvents.clear();
        wp.send("wp.start", "{\"words\":\"hey\"}", null, 0, 0);
        waitFor("mic.error");
        assertEquals("wp.enter {}", mEvents.get(0));
        assertTrue(mEvents.get(1), mEvents.get(1).contains("bad sample: -1"));
        wp.send("wp.stop", null, null, 0, 0);
        waitFor("wp.exit {\"desc\":\"success\"}");
    }

    @Test
    public void modelFilesAreCopiedFromTheirPinnedResourceIds() throws Exception {
        wp();
        File[] files = new File(mContext.getCacheDir(), "model_v1").listFiles();
        assertEquals(52, files.length);
        for (File f : files) {
            assertEquals(f.getName().replaceFirst("\\.(npy|json|txt)$", ""), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
    }
}
