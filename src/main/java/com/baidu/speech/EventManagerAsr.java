/*
 * Runs one speech-recognition session by routing named events among a microphone module, a
 * voice-activity (VAD) module and a decoder, and turning their events into asr.* events for
 * listeners. Callers use send, which parses params to JSON and passes the event to
 * sendOnWorkThread. Events named after the modules, such as mic.data, vad.begin and dec.finish,
 * arrive through send as well. Other events rely on the state that asr.start sets up: it
 * normalises the parameters, cancels earlier modules and creates a new mic and VAD, while a
 * decoder is built on each vad.begin. Listener callbacks are posted to the main looper, and sounds
 * are played from the asr.start parameters. An exception while handling any event becomes
 * asr.finish with an error number, followed by asr.exit.
 */
package com.baidu.speech;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MIC、VAD、DEC功能
 */
public class EventManagerAsr implements EventManager {

    private static final String TAG = "EventManagerAsr";

    /**
     * Current modules: mic and vad are replaced on asr.start and dec on each vad.begin. A module
     * is detached with setOwner(null) whenever it is cancelled.
     */
    private EventManagerSubModule mic;
    private EventManagerSubModule dec;
    private EventManagerSubModule vad;
    private final Context context;
    /**
     * Counts vad.begin events since the last asr.start and names each debug PCM file, so the
     * second speech segment is written to vad-2.pcm.
     */
    private int mChildSessionId;
    /**
     * Opened by vad.begin and closed by vad.end or the next vad.begin; while it is open, every
     * vad.data chunk is written to it.
     */
    private FileOutputStream debugVadOutputStream;
    private final Logger logger = Logger.getLogger(TAG);
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read from auto_finish on asr.start, default true. When it is set, mic.start-called begins
     * the decoder, vad.end stops the mic, and module errors end the session.
     */
    private boolean mAutoFinish;
    /**
     * Set by vad.begin and vad.end. Decoder data flows only while speakBegin is set and speakEnd
     * is not, and asr.stop fails with error 6 unless speakBegin is set.
     */
    boolean speakBegin;
    boolean speakEnd;
    /**
     * The asr.start parameters as completed by readyParamsForAsrStart. Later events read sounds,
     * the decoder choice and outfile from it, and asr.cancel clears it.
     */
    private JSONObject mUsingAsrStartParams;
    /**
     * Cleared on asr.start, so asr.end is published at most once per session, whether vad.end or
     * dec.finish comes first.
     */
    boolean calledAsrEnd;


    public EventManagerAsr(Context context) {
        this.context = context;
    }

    /**
     * Picks the sound for a published event: sound_end for asr.end, and for asr.finish
     * sound_success when its error is 0 or absent, otherwise sound_error. Ids default to -1, which
     * play skips, and nothing plays once mUsingAsrStartParams is null.
     */
    private void sounds(String name, JSONObject json) {
        if ("asr.end".equals(name) && mUsingAsrStartParams != null) {
            int id = mUsingAsrStartParams.optInt("sound_end", -1);
            play(context, id, false);
        }
        if ("asr.finish".equals(name)) {
            int num = json.optInt("error", 0);
            if (num == 0) {
                if (mUsingAsrStartParams != null) {
                    int id = mUsingAsrStartParams.optInt("sound_success", -1);
                    play(context, id, false);
                }
            } else {
                if (mUsingAsrStartParams != null) {
                    int id = mUsingAsrStartParams.optInt("sound_error", -1);
                    play(context, id, false);
                }
            }
        }
    }
    /**
     * Plays a sound from a resource id or from a URI string; null values and Integer values of
     * zero or less are skipped. A string of decimal digits is parsed as a resource id, so "12"
     * plays resource 12, and anything else is parsed as a URI. With sync set, the calling thread
     * polls every millisecond until playback stops. Any exception while creating or starting the
     * player is logged and not rethrown.
     */
    private void play(Context context, Object id, boolean sync) {
        if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
            logger.log(Level.INFO, "playing: " + id);
        }
        if (id == null) {
            return;
        }
        if (id instanceof Integer) {
            Integer intId = (Integer) id;
            if (intId == null || intId <= 0) {
                return;
            }
        }
        try {
            // A one-element array so that the completion callback can reach the player it later
            // releases.
            final MediaPlayer[] player = new MediaPlayer[1];
            String str = id + "";
            if (str.matches("^(0x)?\\d+$")) {
                player[0] = MediaPlayer.create(context, Integer.parseInt(str));
            } else {
                player[0] = MediaPlayer.create(context, Uri.parse(str));
            }
            player[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    // release the player a little after completion
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            player[0].release();
                        }
                    }, 1000);
                }
            });
            player[0].start();
            if (sync) {
                try {
                    while (player[0].isPlaying()) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "play sound", e);
        }
    }

    /**
     * Shared empty object used when an event has no parameters; listeners receive its string form
     * "{}".
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();

    /**
     * Plays any sound tied to the event, then posts one runnable per registered listener to the
     * main looper. Listeners are therefore called on the main thread, in registration order,
     * whatever thread published the event. A listener added after the loop runs does not get this
     * event. The params are turned into a string inside each runnable, and null becomes "{}".
     */
    private void publishOnUiThread(final String name, final JSONObject params, final byte[] data, final int offset, final
    int length) {
        if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
            logger.info("publish[ready by " + Looper.myLooper() + "] " + name + ", " + params + ", byte[" + length +
                    "]");
        }
        sounds(name, params);

        // Iteration, registerListener and unregisterListener all hold the lock on listeners.
        synchronized (listeners) {
            for (final EventListener l : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                            logger.info("publish[handle by " + Looper.myLooper() + "] " + name + ", " + params + ", " +
                                    "byte[" + length + "]");
                        }
                        l.onEvent(name, params == null ? EMPTY_JSON.toString() : params.toString(), data, 0, 0);
                    }
                });
            }

        }
        if ("asr.finish".equals(name)) {
        }
    }

    /**
     * Null is ignored. The list allows duplicates, so a listener registered twice is called twice
     * for each event, and each unregister removes only one entry.
     */
    @Override
    public void registerListener(final EventListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterListener(EventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    int mIndexVolumeCallback = 0;

    /**
     * Entry point for callers and modules alike. A null params becomes the empty object, and JSON
     * that cannot be parsed throws into the catch below. A mic.error is first published to
     * listeners unchanged, then handled like any other event.
     */
    @Override
    public void send(final String name, final String params, final byte[] data, final int offset,
                     final int length) {

        if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
            logger.info("looper(" + Looper.myLooper() + ") send(" + name + ", " + params + ", byte[" + length + "])");
        }

        try {
            if (name.equals("mic.error")) {
                publishOnUiThread("mic.error", new JSONObject(params), null, 0, 0);
            }

            sendOnWorkThread(name, params == null ? EMPTY_JSON : new JSONObject(params), data, offset, length);
        } catch (Exception e) {

            e.printStackTrace();

            // Any failure ends the session: the mic and VAD are cancelled and detached, then
            // asr.finish carries the error and asr.exit follows.
            EventManagerMessagePool.offer(mic, "mic.cancel", null, null, 0, 0);
            if (mic != null) {
                mic.setOwner(null);
            }
            EventManagerMessagePool.offer(vad, "vad.cancel", null, null, 0, 0);
            if (vad != null) {
                vad.setOwner(null);
            }

            // the error number is taken from a "#<number>, ..." message, otherwise 7
            Map<String, Object> err = new HashMap<String, Object>();
            String message = "" + e;
            // An exception whose string is "java.lang.Exception: #6, No speech input." gives error
            // 6, with the whole string as desc.
            Matcher matcher = Pattern.compile(".*?#(\\d+)[\t]*,.+").matcher(message);
            String errno = matcher.find() ? matcher.group(1) : "7";
            err.put("error", errno);
            err.put("desc", message);
            JSONObject errJson = new JSONObject(err);
            // An error of 0, as from a "#0, ..." message, is not published; a runtime exception is
            // thrown instead.
            if (errJson.optInt("error", 0) == 0) {
                throw new AndroidRuntimeException("bad error number, " + name + ", " + params);
            }
            publishOnUiThread("asr.finish", errJson, data, offset, length);
            publishOnUiThread("asr.exit", EMPTY_JSON, null, 0, 0);
        }
    }

    /**
     * Completes the asr.start parameters in place. Each setting is read from its decoder-server.*
     * or full key, then from an older short key (vad, sample, url, pid, auth), then from a
     * default, often taken from Policy. The result is written back under the full key, so later
     * modules see one set of names. The sample rate is copied to mic.sample, bv32.sample and
     * sample, and a random decoder-server.glb is added only if the caller gave none.
     */
    private void readyParamsForAsrStart(JSONObject params) throws JSONException {
        String vad = params.optString("basic.vad", params.optString("vad", "search"));

        final int sample = params.optInt("audio.sample", params.optInt("sample", Policy.sample(context)));
        final String url = params.optString("decoder-server.url", params.optString("url", "http://asr" +
                ".example/echo.fcgi"));

        final String pdt = params.optString("decoder-server.pdt", params.optString("pid", "1536")); // pid
        final String auth = params.optString("decoder-server.auth", params.optString("auth", "false"));

        final String app = params.optString("decoder-server.app", Policy.app(context));
        final String pfm = params.optString("decoder-server.pfm", Policy.pfm(context));
        final String uid = params.optString("decoder-server.uid", Policy.uid(context));
        final String ver = params.optString("decoder-server.ver", Policy.ver(context));
        final String nlu = params.optString("nlu", "disable");
        // The ptc default depends on whether nlu is "enable"; an explicit decoder-server.ptc takes
        // precedence.
        final String ptc = params.optString("decoder-server.ptc", "enable".equals(nlu) ? "305" : "1");

        params.putOpt("mic.sample", sample);
        params.putOpt("bv32.sample", sample);
        params.putOpt("sample", sample);
        if (!params.has("decoder-server.glb")) {
            params.putOpt("decoder-server.glb", "" + UUID.randomUUID());
        }
        params.putOpt("decoder-server.app", app);
        params.putOpt("decoder-server.auth", auth);
        params.putOpt("decoder-server.url", url);
        params.putOpt("decoder-server.uid", uid);
        params.putOpt("decoder-server.rtn", "json");
        params.putOpt("decoder-server.ver", ver);
        params.putOpt("decoder-server.pfm", pfm);
        params.putOpt("decoder-server.pdt", pdt);

        params.putOpt("decoder-server.ptc", ptc);

        params.putOpt("decoder-server.enc", "utf-8");

        // bit flags for the decoder server's "fun" parameter
        long MASK_EARLY_RETURN = 0x00000001;
        long MASK_SENT_SN_LIST = 0x00000100;
        long MASK_DISABLE_PUNCTUATION = 0x00010000;
        long MASK_SERVER_VAD = 0x00040000;

        long MASK_CONTACT = 0x20000000;

        // A caller's "decoder-server.fun" is the base the flags below are added to. A value that
        // is not an integer throws NumberFormatException, which becomes an asr.finish error in
        // send.
        String strFun = params.optString("decoder-server.fun", "0");
        // For example, with vad "search" and no other options, fun = 0x1 | 0x40000 | 0x100 =
        // 262401; with vad "touch" it is 0x100 = 256.
        int fun = Integer.parseInt(strFun);

        // Early return and server VAD are on by default unless vad is "touch", and each can be set
        // explicitly through its decoder-server-fun.* boolean.
        if (params.optBoolean("decoder-server-fun.early-return", !"touch".equals(vad))) {
            fun |= MASK_EARLY_RETURN;
        }
        if (params.optBoolean("decoder-server-fun.disable-punctuation", false)) {
            fun |= MASK_DISABLE_PUNCTUATION;
        }
        if (params.optBoolean("decoder-server-fun.server-vad", !"touch".equals(vad))) {
            fun |= MASK_SERVER_VAD;
        }
        if (params.optBoolean("decoder-server-fun.contact", false)) {
            fun |= MASK_CONTACT;
        }
        // This flag is set in every case, whatever the parameters say.
        fun |= MASK_SENT_SN_LIST;

        params.putOpt("decoder-server.fun", fun + "");

        // A non-empty keyword sets audio.offset to -2000 and overwrites any value the caller gave.
        String keyword = params.optString("keyword");
        if (!TextUtils.isEmpty(keyword)) {
            params.put("audio.offset", -2000);
        }

    }

    /**
     * Dispatches one event by testing its name against each handled name in turn. The blocks are
     * separate ifs, so an unknown name does nothing. The method runs on whichever thread called
     * send, and its exceptions go back to send, which turns them into asr.finish.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void sendOnWorkThread(final String name, JSONObject params, final byte[] data, final int offset, final
    int length) throws Exception {

        if ("asr.start".equals(name)) {
            // Per-session state is reset before anything else, so a restart does not inherit
            // segment counts, speech flags or the asr.end guard.
            mChildSessionId = 0;
            mUsingAsrStartParams = params;
            speakBegin = false;
            speakEnd = false;
            calledAsrEnd = false;

            // asr.start 上的参数需要预处理
            readyParamsForAsrStart(params);

            if (mic != null) {
                mic.setOwner(null);
                EventManagerMessagePool.offer(mic, "mic.cancel", params, null, 0, 0);
            }
            if (dec != null) {
                dec.setOwner(null);
                EventManagerMessagePool.offer(dec, "dec.cancel", params, null, 0, 0);
            }
            if (vad != null) {
                vad.setOwner(null);
                EventManagerMessagePool.offer(vad, "vad.cancel", params, null, 0, 0);
            }

            mic = new EventManagerMic();
            mic.setOwner(this);

            // touch gives an empty VAD, model-vad or model_vad gives the model VAD, and an empty
            // value, "null" or the default "search" gives the Mfe VAD. Any other value throws and
            // ends as an asr.finish error.
            final String vad = params.optString("basic.vad", params.optString("vad", "search"));
            if ("touch".equals(vad)) {
                this.vad = new EventManagerVadEmpty("vad");
            } else if ("model-vad".equalsIgnoreCase(vad) || "model_vad".equalsIgnoreCase(vad)) {
                this.vad = new EventManagerVadModule(context, "vad");
            } else if (TextUtils.isEmpty(vad) || "null".equalsIgnoreCase(vad) || "search".equals(vad)) {
                this.vad = new EventManagerMfe("vad");
            } else {
                throw new AndroidRuntimeException("bad vad: " + vad);
            }

            this.vad.setOwner(this);

            this.mAutoFinish = params.optBoolean("auto_finish", true);

            // The start sound plays synchronously, so mic.start is offered only after the sound
            // finishes.
            int id = mUsingAsrStartParams.optInt("sound_start", -1);
            play(context, id, true);
            EventManagerMessagePool.offer(mic, "mic.start", params, null, 0, 0);
            EventManagerMessagePool.offer(this.vad, "vad.start", params, null, 0, 0);
            EventManagerMessagePool.offer(dec, "dec.start", params, null, 0, 0);

        }

        // Stopping before any speech was detected throws error 6, which send reports as
        // asr.finish. Otherwise only the mic is told to stop.
        if ("asr.stop".equals(name)) {
            if (!speakBegin) {
                throw new Exception("#6, No speech input.");
            }
            if (mic != null) {
                EventManagerMessagePool.offer(mic, "mic.stop", params, null, 0, 0);
            }
        }

        // Detaches and cancels all three modules; the decoder gets dec.stop before dec.cancel. The
        // cancel sound comes from these params if they contain sound_cancel, otherwise from the
        // asr.start params.
        if ("asr.cancel".equals(name)) {
            if (mic != null) {
                mic.setOwner(null);
                EventManagerMessagePool.offer(mic, "mic.cancel", params, null, 0, 0);
            }
            if (vad != null) {
                vad.setOwner(null);
                EventManagerMessagePool.offer(vad, "vad.cancel", params, null, 0, 0);
            }
            if (dec != null) {
                dec.setOwner(null);
                EventManagerMessagePool.offer(dec, "dec.stop", params, null, 0, 0);
                EventManagerMessagePool.offer(dec, "dec.cancel", params, null, 0, 0);
            }

            int id;
            if (params.has("sound_cancel")) {
                id = params.optInt("sound_cancel", -1);
            } else {
                id = mUsingAsrStartParams == null ? -1 : mUsingAsrStartParams.optInt("sound_cancel", -1);
            }
            play(context, id, false);

            // Clearing the start params also silences later end, success and error sounds for this
            // session.
            mUsingAsrStartParams = null;
        }

        // The mic has started: listeners get asr.ready, and with auto finish the decoder is sent
        // dec.begin.
        if ("mic.start-called".equals(name)) {
            publishOnUiThread("asr.ready", params, null, 0, 0);

            if (mAutoFinish) {
                EventManagerMessagePool.offer(dec, "dec.begin", params, null, 0, 0);
            }
        }

        // Each audio chunk goes to the VAD and also produces a volume event. Only the first 80
        // bytes, or fewer if the chunk is shorter, are measured. The level is capped at 5000 and
        // divided by 50, giving a percent from 0 to 100; for example, a level of 1200 reports
        // volume-percent 24.
        if ("mic.data".equals(name)) {
            EventManagerMessagePool.offer(vad, "vad.data", params, data, offset, length);

            final float value = computePower(data, Math.min(length, 80));
            final int percent = (int) (Math.min(5000f, value) / 50);

            final Map<String, Object> volume = new HashMap<String, Object>();
            volume.put("volume", value);
            volume.put("volume-percent", percent);
            publishOnUiThread("asr.volume", new JSONObject(volume), data, offset, length);
        }

        // When the mic reports that it has stopped, the VAD is told to stop too.
        if ("mic.stop-called".equals(name)) {
            EventManagerMessagePool.offer(vad, "vad.stop", EMPTY_JSON, data, 0, 0);
        }

        // Each detected speech segment gets a new decoder. basic.decoder, else decoder, with a
        // default of 0, selects online (0), local (1) or both (3); any other value acts as 0. An
        // is_multipart value of "true", in any case, selects the multipart online variant.
        if ("vad.begin".equalsIgnoreCase(name)) {
            mChildSessionId++;
            ArrayList<EventManagerSubModule> subs = new ArrayList<EventManagerSubModule>();


            final String isMultipartString = mUsingAsrStartParams.optString("is_multipart", "false");
            final boolean isMultipart = Boolean.parseBoolean(isMultipartString);

            final int decoder = mUsingAsrStartParams.optInt("basic.decoder", mUsingAsrStartParams.optInt("decoder", 0));

            switch (decoder) {
                case 0: // online
                    subs.add(isMultipart ? new EventManagerSVAILMultipartDec() : new EventManagerSVAILDec());
                    break;
                case 1: // offline
                    subs.add(new EventManagerDec4LocalKws(context, "dec"));
                    break;
                case 3: // online + offline
                    subs.add(isMultipart ? new EventManagerSVAILMultipartDec() : new EventManagerSVAILDec());
                    subs.add(new EventManagerDec4LocalKws(context, "dec"));
                    break;
                default: // same as 0
                    subs.add(isMultipart ? new EventManagerSVAILMultipartDec() : new EventManagerSVAILDec());
                    break;

            }


            // All chosen sub-decoders are passed to one EventManagerDecProxy, which becomes the
            // dec that later events are sent to.
            dec = new EventManagerDecProxy("dec", subs);

            this.dec.setOwner(this);

            // A new random glb for each segment, replacing the one set at asr.start, stored before
            // dec.begin and dec.start read the params.
            mUsingAsrStartParams.putOpt("decoder-server.glb", "" + UUID.randomUUID());

            EventManagerMessagePool.offer(dec, "dec.begin", mUsingAsrStartParams, null, 0, 0);
            EventManagerMessagePool.offer(dec, "dec.start", mUsingAsrStartParams, null, 0, 0);

            speakBegin = true;
            speakEnd = false;
            publishOnUiThread("asr.begin", params, null, 0, 0);

            // The segment's audio is saved as PCM, after closing the previous segment's file. With
            // no outfile it goes to app-private storage as vad-N.pcm. Otherwise vad-N.pcm is
            // appended directly to outfile, so an outfile of "/sdcard/x/" gives
            // /sdcard/x/vad-2.pcm for the second segment.
            String outfile = mUsingAsrStartParams == null ? null : mUsingAsrStartParams.optString("outfile");
            if (debugVadOutputStream != null) {
                debugVadOutputStream.close();
            }
            if (TextUtils.isEmpty(outfile)) {
                debugVadOutputStream = context.openFileOutput("vad-" + mChildSessionId + ".pcm", Context
                        .MODE_PRIVATE);
            } else {
                debugVadOutputStream = new FileOutputStream(outfile + "vad-" + mChildSessionId + ".pcm");
            }
        }

        if ("vad.data".equalsIgnoreCase(name)) {
            // Audio reaches the decoder only inside a segment, between vad.begin and vad.end.
            if (speakBegin && !speakEnd) {
                EventManagerMessagePool.offer(dec, "dec.data", params, data, offset, length);
            }
            // Chunks are written while a vad.begin has opened the stream and no vad.end has closed
            // it.
            if (debugVadOutputStream != null) {
                debugVadOutputStream.write(data, offset, length);
            }
        }

        // Ends the segment. With auto finish the mic is stopped, and the decoder gets dec.end and
        // then dec.stop. asr.end is published unless dec.finish already published it, and the
        // debug file is closed; a failure to close is only printed.
        if ("vad.end".equalsIgnoreCase(name)) {
            speakEnd = true;

            if (mAutoFinish) {
                EventManagerMessagePool.offer(mic, "mic.stop", EMPTY_JSON, data, 0, 0);
            }
            EventManagerMessagePool.offer(dec, "dec.end", EMPTY_JSON, data, 0, 0);

            EventManagerMessagePool.offer(dec, "dec.stop", EMPTY_JSON, data, 0, 0);

            if (!calledAsrEnd) {
                publishOnUiThread("asr.end", params, null, 0, 0);
                calledAsrEnd = true;
            }

            if (debugVadOutputStream != null) {
                try {
                    debugVadOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                debugVadOutputStream = null;
            }

        }

        // A partial result is republished as asr.partial, copying only error, desc, origin_result
        // and results_recognition; missing error and strings become 0 and "".
        if ("dec.data-called".equals(name)) {
            final int num = params.optInt("error", 0);

            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("error", num);
            map.put("desc", params.optString("desc"));
            map.put("origin_result", params.optString("origin_result"));
            map.put("results_recognition", params.optJSONArray("results_recognition"));
            publishOnUiThread("asr.partial", new JSONObject(map), null, 0, 0);
        }

        // The final result is published as asr.finish in the same shape as asr.partial. It comes
        // after asr.end if vad.end has not sent it, and is followed by asr.exit. Error 0 selects
        // the success sound, and any other value the error sound.
        if ("dec.finish".equals(name)) {
            final int errNo = params.optInt("error", 0);
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("error", errNo);
            map.put("desc", params.optString("desc"));
            map.put("origin_result", params.optString("origin_result"));
            map.put("results_recognition", params.optJSONArray("results_recognition"));

            if (!calledAsrEnd) {
                publishOnUiThread("asr.end", EMPTY_JSON, null, 0, 0);

                calledAsrEnd = true;
            }

            publishOnUiThread("asr.finish", new JSONObject(map), null, 0, 0);
            publishOnUiThread("asr.exit", EMPTY_JSON, null, 0, 0);
        }

        // Tests whether the name occurs within this string, so each of mic.error, vad.error and
        // dec.error matches.
        if ("mic.error, vad.error, dec.error".contains(name)) {
            // With auto finish, an error ends the session: all modules are cancelled and detached,
            // and the error params go to listeners as asr.finish, then asr.exit. An error of 0
            // throws instead, and send reports that as error 7 unless the message contains a
            // "#<number>," pattern.
            if (mAutoFinish) {
                EventManagerMessagePool.offer(mic, "mic.cancel", params, null, 0, 0);
                EventManagerMessagePool.offer(vad, "vad.cancel", params, null, 0, 0);
                EventManagerMessagePool.offer(dec, "dec.cancel", params, null, 0, 0);

                mic.setOwner(null);
                vad.setOwner(null);
                if (dec != null) {
                    dec.setOwner(null);
                }

                if (params.optInt("error", 0) == 0) {
                    throw new AndroidRuntimeException("bad error number, " + name + ", " + params);
                }
                publishOnUiThread("asr.finish", params, null, 0, 0);
                publishOnUiThread("asr.exit", EMPTY_JSON, null, 0, 0);


            }
        }

    }


    /**
     * Reads size bytes as little-endian signed 16-bit samples, low byte first, and returns their
     * level; an odd final byte is ignored. For example, bytes 0x34, 0x12 become sample 0x1234 =
     * 4660.
     */
    protected long computePower(byte[] buf, int size) {
        short[] data = new short[size / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (short) ((buf[i * 2 + 1] << 8) | (buf[i * 2 + 0] & 0xff));
        }
        return computePower(data, data.length);
    }


    /**
     * @param pcmblock  buffer of pcm data
     * @param blocksize size of buffer of pcm data
     * @return the root mean square of every second sample, at most 512 samples
     */
    private static long computePower(final short[] pcmblock, final int blocksize) {
        long ave = 0L;

        if (pcmblock == null) {
            return ave;
        }

        System.currentTimeMillis();
        int index;
        final int shift = 2;
        // Only every second sample is squared, up to 512 of them, so a 40-sample block uses
        // samples 0, 2, ... 38, which is 20 samples. A block of fewer than two samples returns 0.
        int sampleSize = Math.min(blocksize / shift, 512);
        if (sampleSize > 0) {
            long sum = 0L;
            long meanSquareShort;
            for (int i = 0; i < sampleSize; i++) {
                index = i * shift;
                // The product is computed as an int, and for 16-bit samples it is at most 32768² =
                // 1073741824, which fits. For example, samples of magnitude 1000 give a mean
                // square of 1000000 and a result of 1000.
                sum += pcmblock[index] * pcmblock[index];
            }
            meanSquareShort = sum / sampleSize;

            ave = (long) Math.sqrt(meanSquareShort);
        }
        return ave;
    }
}
