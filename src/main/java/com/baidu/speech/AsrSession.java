/*
 * Runs one recognition for the Console and reports to it only through a message queue that Console
 * polls with msg(). start builds the decoder and opens the input on the caller's thread, then a
 * session thread reads fixed-size chunks and writes them into a pipe. The SVAILDecoder reads that
 * pipe on its own thread, and results from either thread are queued as Console messages. cancel
 * sets flags that both threads check: stopped ends reading, and canceled also silences later
 * result and end messages.
 */
package com.baidu.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One recognition of the Console engine: reads the audio source (the microphone, or the "infile"
 * extra: a file path or "#pkg.Class.method(" naming a static method that returns an InputStream),
 * reports ready, begin, volume and audio, feeds the SVAIL decoder until stop or end of input, then
 * reports end, the partial and final results, and exit.
 */
public class AsrSession implements Console.Session {

    /**
     * Each of these extras that is present is appended to the "args" extra as " --key value"
     * before the decoder is built.
     */
    private static final String[] ARG_KEYS = {"decoder-server.url", "basic.token", "basic.return_suggestion_json"};

    private final Context context;
    private final Intent intent;
    private final ConcurrentLinkedQueue<Console.Msg> msgs = new ConcurrentLinkedQueue<Console.Msg>();
    private volatile boolean stopped;
    private volatile boolean canceled;
    private volatile boolean finished;
    private InputStream in;
    private SVAILDecoder decoder;

    AsrSession(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /** Parses " --key value --key2 value2" into a map; a key without a value maps to "". */
    public static Map<String, String> parseRawArgs(String args) {
        Map<String, String> map = new HashMap<String, String>();
        if (args == null) {
            return map;
        }
        // Example: " --a 1 --b --c 2" gives {a=1, b="", c=2}; tokens not starting with "--" that
        // do not follow a key are skipped, and an empty string gives an empty map.
        String[] tokens = args.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].startsWith("--")) {
                String key = tokens[i].substring(2);
                String value = "";
                if (i + 1 < tokens.length && !tokens[i + 1].startsWith("--")) {
                    value = tokens[++i];
                }
                map.put(key, value);
            }
        }
        return map;
    }

    private String extra(String key) {
        // Any extra type is accepted and turned into text with toString.
        Object v = intent.getExtras() == null ? null : intent.getExtras().get(key);
        return v == null ? null : v.toString();
    }

    private void put(String key, Object value) {
        // The queue is concurrent because both the session thread and the decoder's thread add
        // messages while msg() polls them.
        msgs.add(new Console.Msg() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public Object getValue() {
                return value;
            }
        });
    }

    void start() throws Exception {
        String sampleStr = extra("sample");
        // A "sample" extra that is not a number makes start throw NumberFormatException before
        // anything is queued.
        final int sample = sampleStr == null ? Policy.sample(context) : Integer.parseInt(sampleStr);
        StringBuilder args = new StringBuilder(extra("args") == null ? "" : extra("args"));
        for (String key : ARG_KEYS) {
            if (extra(key) != null) {
                args.append(" --").append(key).append(' ').append(extra(key));
            }
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sample", sample);
        decoder = new SVAILDecoder(params, args.toString());
        in = openInput(extra("infile"), sample);
        // "enter" is queued only after the decoder and the input have been set up, so a failure
        // there queues nothing.
        put("enter", null);

        // The pipe buffer holds ten seconds of 16-bit one-channel audio, 320000 bytes at 16000 Hz;
        // writes block once the decoder falls that far behind.
        final PipedInputStream pipeIn = new PipedInputStream(sample * 2 * 10);
        final PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
        new Thread("asr-session") {
            @Override
            public void run() {
                put("asr.ready", null);
                put("asr.begin", null);
                // The decoder reads pipeIn on its own executor thread while this thread keeps
                // writing into pipeOut.
                decoder.execute(0, new InputStream[]{pipeIn}, new AbsStreamDecoder.Output() {
                    @Override
                    public void onResult(Results.Result result) {
                        Bundle b = Parser.convertToBundle(result);
                        if (result instanceof Results.FinalResult) {
                            // The finished flag lets only the first final result become
                            // "asr.finish", and none is queued after a cancel.
                            if (!finished && !canceled) {
                                finished = true;
                                put("asr.finish", b);
                            }
                        } else if (!canceled) {
                            put("asr.partial", b);
                        }
                    }

                    @Override
                    public void onDone(Throwable error) {
                        // Without a final result, finish carries the decoder's error or a generic
                        // no-match exception; "exit" is queued whether or not finish was.
                        if (!finished && !canceled) {
                            finished = true;
                            put("asr.finish", error != null ? error
                                    : new Exception("#7, No recognition result matched."));
                        }
                        put("exit", null);
                    }
                });
                // One chunk is 100 ms of audio: 16000 / 10 * 2 = 3200 bytes.
                byte[] buf = new byte[sample / 10 * 2];
                try {
                    while (!stopped) {
                        int n = 0;
                        // Reads until the buffer is full or the input ends, so each chunk is 100
                        // ms except the last.
                        while (n < buf.length) {
                            int r = in.read(buf, n, buf.length - n);
                            if (r < 0) {
                                break;
                            }
                            n += r;
                        }
                        // No data at all, or a stop during the read, ends the loop without sending
                        // a chunk.
                        if (n == 0 || stopped) {
                            break;
                        }
                        byte[] chunk = new byte[n];
                        System.arraycopy(buf, 0, chunk, 0, n);
                        // A copy is queued because buf is overwritten by the next read.
                        put("asr.audio", chunk);
                        put("asr.volume", power(chunk));
                        pipeOut.write(chunk);
                        // A short chunk means the input ended, so reading stops after forwarding
                        // it.
                        if (n < buf.length) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A read error after a stop is expected and not reported.
                    if (!stopped) {
                        finished = true;
                        put("asr.finish", new Exception("#3, Audio recording error., " + e));
                    }
                } finally {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // closing anyway
                    }
                    if (!canceled) {
                        put("asr.end", null);
                    }
                    // Closing pipeOut gives the decoder end of stream, so it can finish and call
                    // onDone.
                    try {
                        pipeOut.close();
                    } catch (Exception e) {
                        // the decoder has ended
                    }
                }
            }
        }.start();
    }

    private InputStream openInput(String file, int sample) throws Exception {
        // A literal "null" string is treated as no file, like a missing or empty extra.
        if (file == null || file.isEmpty() || "null".equals(file)) {
            return new MicrophoneInputStream(sample);
        }
        if (file.startsWith("#")) {
            // "#com.x.Src.open(" gives name "com.x.Src.open", class com.x.Src and method open,
            // which is called as a static method with no arguments.
            String name = file.substring(1, file.indexOf('('));
            int dot = Math.max(name.lastIndexOf('.'), name.lastIndexOf('#'));
            return (InputStream) Class.forName(name.substring(0, dot)).getMethod(name.substring(dot + 1)).invoke(null);
        }
        return new FileInputStream(file);
    }

    /** Root mean square of the 16-bit little-endian samples. */
    private static Long power(byte[] pcm) {
        long sum = 0;
        int count = pcm.length / 2;
        for (int i = 0; i < count; i++) {
            // Little-endian: the low byte is masked to stay unsigned and the high byte carries the
            // sign, so bytes 0xFF, 0xFF give -1.
            int s = (short) ((pcm[2 * i + 1] << 8) | (pcm[2 * i] & 0xff));
            sum += (long) s * s;
        }
        // Integer division comes before the square root: samples 3 and -4 give sum 25, 25 / 2 =
        // 12, result 3.
        return count == 0 ? 0L : (long) Math.sqrt(sum / count);
    }

    @Override
    public void cancel(boolean cancel) {
        // cancel(true) also closes the decoder so later results are dropped. cancel(false) only
        // stops reading, so the decoder still finishes on the audio already written.
        if (cancel) {
            canceled = true;
            decoder.close();
        }
        stopped = true;
    }

    @Override
    public Console.Msg msg() {
        // Returns null when no message is waiting.
        return msgs.poll();
    }
}
