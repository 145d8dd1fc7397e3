package com.baidu.speech;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Base of the streaming decoders: onCreate, then onExecute for a speech segment's PCM streams,
 * then onDestroy, all on the decoder's own thread. Results appended by the decoder go to the
 * session's Output as they come.
 */
public abstract class AbsStreamDecoder {

    public interface Output {
        void onResult(Results.Result result);

        void onDone(Throwable error);
    }

    protected final Context context;
    protected final Map<String, Object> params;
    protected final Logger logger = Logger.getLogger(getClass().getSimpleName());
    /**
     * Samples per second, from params "sample" or 16000.
     */
    int sample;
    private volatile boolean closed;
    private volatile Output output;
    /**
     * One thread, so segments submitted one after another run in order, never at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AbsStreamDecoder(Context context, Map<String, Object> params) throws IOException {
        this.context = context;
        this.params = params;
        Object s = params.get("sample");
        try {
            // A sample that is not an integer fails construction with IOException rather than
            // later on the decoder thread.
            sample = s == null ? 16000 : Integer.parseInt(s.toString());
        } catch (NumberFormatException e) {
            throw new IOException("bad sample: " + s);
        }
    }

    protected abstract void onCreate() throws Exception;

    protected abstract void onDestroy() throws Exception;

    protected abstract void onExecute(int id, InputStream[] ins) throws Exception;

    /** Decodes one segment; the output hears of each result and then of the end, with any error. */
    public void execute(final int id, final InputStream[] ins, final Output out) {
        // Results of a later execute go to its output; appendResult reads the newest one.
        output = out;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    // The first failure ends the run and becomes the error passed to onDone.
                    onCreate();
                    onExecute(id, ins);
                    onDestroy();
                } catch (Throwable t) {
                    logger.warning("decode failed: " + t);
                    error = t;
                }
                // onDone runs once per segment, with or without error, even after close.
                out.onDone(error);
            }
        });
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        // After close, appendResult drops results and the executor takes no new work.
        closed = true;
        executor.shutdown();
    }

    /**
     * May be called from any thread; the output is read once so a concurrent execute cannot swap
     * it mid-call.
     */
    public void appendResult(Results.Result result) {
        Output out = output;
        if (out != null && !closed) {
            out.onResult(result);
        }
    }
}
