/*
 * Shares one microphone recording among all open streams. The first stream, or one asking for a
 * different rate, starts a recorder thread. That thread copies AudioRecord chunks into a static
 * ring buffer and counts total bytes in sTotal. Each stream keeps an absolute byte position and
 * blocks on LOCK until the recorder notifies new data, an error or close. The last close clears
 * sRecorder, which the recorder loop notices so that it stops and releases the AudioRecord.
 */
package com.baidu.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * 16-bit little-endian mono PCM from the microphone (AudioRecord). One recorder per process
 * fills a shared buffer of the last minute; each stream reads it from its own position, which
 * can be set back (mills) to audio recorded before the stream was opened.
 */
public class MicrophoneInputStream extends InputStream {
    private static final Object LOCK = new Object();
    /**
     * Ring size in seconds: at 16000 Hz it holds 16000 * 2 * 60 = 1,920,000 bytes.
     */
    private static final int KEEP_SECONDS = 60;

    private static Thread sRecorder;
    private static byte[] sRing;
    /**
     * Bytes recorded since the recorder started; it only grows, and a byte's ring index is its
     * count modulo the ring length.
     */
    private static long sTotal;
    private static int sSample;
    /**
     * Open streams: close() decrements it, and at zero the recorder is cleared.
     */
    private static int sOpen;
    private static IOException sError;

    private final int sample;
    private long pos;
    private boolean closed;

    public MicrophoneInputStream(int sample) throws IOException {
        this.sample = sample;
        synchronized (LOCK) {
            // A new rate replaces the recorder, ring and byte count; the old thread sees it is no
            // longer sRecorder and exits.
            if (sRecorder == null || sSample != sample) {
                startRecorder(sample);
            }
            sOpen++;
            // Starts at the current end, so a new stream reads only fresh audio unless mills(long)
            // moves it back.
            pos = sTotal;
        }
    }

    private static void startRecorder(final int sample) throws IOException {
        int min = AudioRecord.getMinBufferSize(sample, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sample,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, sample * 2 / 5));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("AudioRecord not initialized, sample " + sample);
        }
        record.startRecording();
        sSample = sample;
        sRing = new byte[sample * 2 * KEEP_SECONDS];
        sTotal = 0;
        sError = null;
        // The one-element array lets the anonymous thread compare itself with sRecorder, since the
        // reference exists only after construction.
        final Thread[] self = new Thread[1];
        self[0] = new Thread("mic-recorder") {
            @Override
            public void run() {
                byte[] buf = new byte[sample / 10 * 2];
                try {
                    while (true) {
                        synchronized (LOCK) {
                            // Exits once close() or a new recorder has replaced this thread.
                            if (sRecorder != self[0]) {
                                break;
                            }
                        }
                        int r = record.read(buf, 0, buf.length);
                        synchronized (LOCK) {
                            if (r < 0) {
                                sError = new IOException("AudioRecord.read " + r);
                                LOCK.notifyAll();
                                break;
                            }
                            for (int i = 0; i < r; i++) {
                                sRing[(int) ((sTotal + i) % sRing.length)] = buf[i];
                            }
                            sTotal += r;
                            LOCK.notifyAll();
                        }
                        // A zero-byte read sleeps 10 ms rather than spinning.
                        if (r == 0) {
                            Thread.sleep(10);
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                } finally {
                    // Runs on every exit path, so the AudioRecord is always stopped and released
                    // by its own thread.
                    record.stop();
                    record.release();
                }
            }
        };
        self[0].setDaemon(true);
        sRecorder = self[0];
        sRecorder.start();
    }

    private long bytesPerSecond() {
        return sample * 2L;
    }

    /** Milliseconds of audio the process has recorded so far. */
    public long globalMills() {
        synchronized (LOCK) {
            return sTotal * 1000 / bytesPerSecond();
        }
    }

    /** This stream's read position in milliseconds of the recording. */
    public long mills() {
        synchronized (LOCK) {
            return pos * 1000 / bytesPerSecond();
        }
    }

    /** Moves the read position, within the audio still kept; returns the position taken. */
    public long mills(long mills) {
        synchronized (LOCK) {
            // Converts to bytes, rounded down to an even count so reads stay on a sample boundary:
            // 10 ms at 22050 Hz gives 441, which becomes 440.
            long p = mills * bytesPerSecond() / 1000 / 2 * 2;
            // Clamps between the oldest byte still in the ring and the current end; a time older
            // than the ring gives the oldest kept byte.
            pos = Math.max(Math.max(0, sTotal - sRing.length), Math.min(sTotal, p));
            return mills();
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int r = read(one, 0, 1);
        // Masked so a byte reads as 0 to 255, leaving -1 for end of stream.
        return r < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        synchronized (LOCK) {
            // Waits in 100 ms steps; close() and the recorder both notify LOCK to wake it early.
            while (!closed && pos >= sTotal && sError == null) {
                try {
                    LOCK.wait(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (closed) {
                return -1;
            }
            if (pos >= sTotal) {
                // A recorder error is raised only once this stream has read everything recorded
                // before it.
                throw sError;
            }
            // A reader that fell more than a ring behind skips to the oldest kept byte, losing the
            // overwritten audio.
            pos = Math.max(pos, sTotal - sRing.length);
            // Returns what is available now, possibly fewer than len bytes.
            int n = (int) Math.min(len, sTotal - pos);
            for (int i = 0; i < n; i++) {
                b[off + i] = sRing[(int) ((pos + i) % sRing.length)];
            }
            pos += n;
            return n;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (LOCK) {
            if (closed) {
                return;
            }
            closed = true;
            LOCK.notifyAll();
            // Clearing sRecorder is what stops the recorder thread; a repeated close returns early
            // above, so the count is not decremented twice.
            if (--sOpen == 0) {
                sRecorder = null;
            }
        }
    }
}
