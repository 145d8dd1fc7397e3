/*
 * Captures microphone audio for the pipeline. A start message reads the sample rate and starts a
 * reader thread. That thread sends fixed-size chunks as data events until a stop or cancel message
 * sets the flag or the input ends, then always closes the input and sends stop-called.
 */
package com.baidu.speech;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The "mic" node of the event-stream pipeline: reads 100 ms chunks from the microphone on its own
 * thread and sends them as "data" until stop or cancel.
 */
public class EventStreamMic extends AbsEventStream implements Runnable {
    /**
     * Volatile because on() writes it on the caller's thread while exe() reads it on the reader
     * thread.
     */
    private volatile boolean stopped;
    private int sample;

    @Override
    void exe() throws Exception {
        InputStream in = new MicrophoneInputStream(sample);
        try {
            while (!stopped) {
                // One chunk is 100 ms of 16-bit mono audio, for example 16000 / 10 * 2 = 3200
                // bytes at 16 kHz.
                byte[] buf = new byte[sample / 10 * 2];
                int n = 0;
                while (n < buf.length) {
                    int r = in.read(buf, n, buf.length - n);
                    // At end of input the loop stops, but the bytes read so far are still sent
                    // below.
                    if (r < 0) {
                        stopped = true;
                        break;
                    }
                    n += r;
                }
                send("data", null, buf, 0, n);
            }
        } finally {
            in.close();
            send("stop-called");
        }
    }

    @Override
    public void on(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        if ("start".equals(name)) {
            send("start-calling");
            sample = Integer.parseInt(params.optString("sample", "16000"));
            new Thread(this).start();
            send("start-called");
        } else if ("stop".equals(name) || "cancel".equals(name)) {
            // Only sets the flag, so the reader finishes its current chunk before it stops.
            stopped = true;
        }
    }
}
