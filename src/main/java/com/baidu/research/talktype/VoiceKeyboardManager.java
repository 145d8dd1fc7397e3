package com.baidu.research.talktype;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.baidu.research.talktype.db.LocalSuggestionDbHelper;
import com.baidu.research.talktype.model.WordBlock;
import com.baidu.research.talktype.util.AnalyticsManager;
import com.baidu.research.talktype.util.SVAILJsonParser;
import com.baidu.research.talktype.util.VoiceKeyboardError;
import com.baidu.research.talktype.util.WordBlockHelper;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.voicerecognition.android.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The voice session controller: drives the speech SDK's recogniser and hands its events to the
 * registered UI and callbacks (the last one set of each wins). It uses the SDK's "asr" 2.1 engine
 * with touch VAD at 16 kHz and the multipart SVAIL decoder; the server address and key are the
 * speech_* settings (res/values/speech_settings.xml, or default SharedPreferences of that name).
 * Events arrive on the main thread.
 */
public class VoiceKeyboardManager {

    public interface VoiceKeyboardUI {
        void didBecomeReady();

        void updateUIState(boolean micOn);
    }

    public interface VoiceKeyboardCallback {
        void onReceivedMicData(byte[] data);

        void onError(VoiceKeyboardError error);

        void updateMicDbPercent(float percent);

        void didReceiveTranscription(SpannableStringBuilder transcription, boolean isLast);

        void didReceiveBeginningOfSpeech();

        void didReceiveEndOfSpeech();
    }

    public interface VoiceKeyboardWordblockCallback {
        void didCreateWordBlocks(List<WordBlock> wordBlocks, boolean isLast);
    }

    private static final String TAG = VoiceKeyboardManager.class.getSimpleName();
    private static final int SAMPLE_RATE = 16000;
    /** Mic level (0..100, asr.volume's volume-percent) from which the audio counts as speech. */
    private static final int SPEECH_LEVEL_PERCENT = 10;
    private static final int DEFAULT_SILENT_TIMEOUT_MS = 5000;

    /**
     * Created on the first getInstance, which is synchronized so two threads cannot create two
     * instances.
     */
    private static VoiceKeyboardManager sInstance;

    private Context mContext;
    private LocalSuggestionDbHelper mDbHelper;
    private VoiceKeyboardUI mUI;
    private VoiceKeyboardCallback mCallback;
    private VoiceKeyboardWordblockCallback mWordblockCallback;
    private EventManager mAsr;
    private boolean mMicStarted;
    /** From asr.start until asr.exit: the result of a stopped session may still come. */
    private boolean mSessionActive;
    private boolean mFinished;
    private int mSilentTimeout = DEFAULT_SILENT_TIMEOUT_MS;
    private long mLastSpeechTime;

    private final EventListener mAsrListener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            onAsrEvent(name, params, data);
        }
    };

    public static synchronized VoiceKeyboardManager getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceKeyboardManager();
        }
        return sInstance;
    }

    /**
     * Must run before startVoiceRecognition: the recogniser and the speech settings are read
     * through this context.
     */
    public void initWithContext(Context appContext) {
        mContext = appContext;
        mDbHelper = new LocalSuggestionDbHelper(appContext);
    }

    public static String getDeviceID(Context context) {
        return Device.getDeviceID(context);
    }

    public void setVoiceKeyboardUI(VoiceKeyboardUI ui) {
        mUI = ui;
    }

    public void setCallback(VoiceKeyboardCallback callback) {
        mCallback = callback;
    }

    public void setWordblockCallback(VoiceKeyboardWordblockCallback callback) {
        mWordblockCallback = callback;
    }

    public LocalSuggestionDbHelper getLocalSuggestionDbHelper() {
        return mDbHelper;
    }

    public boolean isMicStarted() {
        return mMicStarted;
    }

    /**
     * Stops listening after this many milliseconds without speech (0 never stops).
     */
    public void setSilentTimeout(int ms) {
        mSilentTimeout = ms;
    }

    private String setting(int resId, String name) {
        // A SharedPreferences value under the same name overrides the resource default.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(name, mContext.getString(resId));
    }

    /**
     * Starts a recognition session; a running one is cancelled first, so this also restarts.
     */
    public void startVoiceRecognition() {
        // Created once, on the first start, with the listener registered once; later sessions
        // reuse it.
        if (mAsr == null) {
            mAsr = EventManagerFactory.create(mContext, "asr", "2.1");
            mAsr.registerListener(mAsrListener);
        }
        // A session still running, even one only stopped and awaiting its result, is cancelled and
        // its pending result dropped.
        if (mSessionActive) {
            mAsr.send("asr.cancel", "{}", null, 0, 0);
        }
        // Ends the previous analytics transcription before the new one starts below.
        micOff();
        JSONObject params = new JSONObject();
        try {
            params.put("vad", "touch");
            params.put("sample", SAMPLE_RATE);
            params.put("decoder", 0);
            params.put("is_multipart", "true");
            params.put("url", setting(R.string.speech_server_url, "speech_server_url"));
            params.put("sessionid_endpoint", setting(R.string.speech_sessionid_endpoint, "speech_sessionid_endpoint"));
            params.put("api_key", setting(R.string.speech_api_key, "speech_api_key"));
        } catch (JSONException e) {
            // JSONObject.put fails only on a null key or a non-finite number, neither possible
            // with these values.
            throw new IllegalStateException(e);
        }
        mAsr.send("asr.start", params.toString(), null, 0, 0);
        mSessionActive = true;
        // Cleared so that this session's partial results pass the check in onAsrEvent.
        mFinished = false;
        mMicStarted = true;
        AnalyticsManager.getInstance().startVoiceTranscription();
        // The silence timer starts now, so a session with no speech at all still stops after the
        // timeout.
        mLastSpeechTime = SystemClock.uptimeMillis();
        if (mUI != null) {
            mUI.updateUIState(true);
        }
    }

    /**
     * Stops listening; the result of what was said still arrives.
     */
    public void stopVoiceRecognition() {
        if (mMicStarted) {
            // mSessionActive stays true: the final result may still arrive until asr.exit.
            mAsr.send("asr.stop", "{}", null, 0, 0);
            micOff();
        }
    }

    private void micOff() {
        if (mMicStarted) {
            mMicStarted = false;
            AnalyticsManager.getInstance().stopVoiceTranscription();
        }
    }

    /**
     * Drops the session and its pending result.
     */
    public void cancelVoiceRecognition() {
        if (mSessionActive) {
            mAsr.send("asr.cancel", "{}", null, 0, 0);
            // Cleared at once, without waiting for asr.exit, so a second call sends nothing.
            mSessionActive = false;
        }
        micOff();
    }

    public void reset() {
        cancelVoiceRecognition();
    }

    private void onAsrEvent(String name, String params, byte[] data) {
        if ("asr.ready".equals(name)) {
            if (mUI != null) {
                mUI.didBecomeReady();
            }
        } else if ("asr.begin".equals(name)) {
            if (mCallback != null) {
                mCallback.didReceiveBeginningOfSpeech();
            }
        } else if ("asr.end".equals(name)) {
            if (mCallback != null) {
                mCallback.didReceiveEndOfSpeech();
            }
        } else if ("asr.volume".equals(name)) {
            onVolume(params, data);
        } else if ("asr.partial".equals(name)) {
            // A late partial after asr.finish is dropped, so it cannot replace the final text.
            if (!mFinished) {
                onResult(params, false);
            }
        } else if ("asr.finish".equals(name)) {
            mFinished = true;
            onResult(params, true);
        } else if ("asr.exit".equals(name)) {
            // Every asr.exit ends the session and turns the UI back to mic off, whatever caused
            // it.
            mSessionActive = false;
            micOff();
            if (mUI != null) {
                mUI.updateUIState(false);
            }
        }
    }

    private void onVolume(String params, byte[] data) {
        float percent;
        try {
            // Unparsable params drop the whole event, including mic data and the silence check; a
            // missing volume-percent reads as 0, that is silence.
            percent = (float) new JSONObject(params).optDouble("volume-percent", 0);
        } catch (JSONException e) {
            return;
        }
        if (mCallback != null) {
            mCallback.updateMicDbPercent(percent);
            if (data != null) {
                mCallback.onReceivedMicData(data);
            }
        }
        long now = SystemClock.uptimeMillis();
        // With the default 5000 ms and the last speech at 1000 ms, quiet events stop listening
        // from 6000 ms on.
        if (percent >= SPEECH_LEVEL_PERCENT) {
            mLastSpeechTime = now;
        } else if (mMicStarted && mSilentTimeout > 0 && now - mLastSpeechTime >= mSilentTimeout) {
            // Only while the mic is on, and stopVoiceRecognition clears mMicStarted, so this fires
            // once per session; stop, not cancel, keeps the result of what was said.
            stopVoiceRecognition();
            if (mUI != null) {
                mUI.updateUIState(false);
            }
        }
    }

    private void onResult(String params, final boolean isLast) {
        try {
            SVAILJsonParser.parseParameters(params, new SVAILJsonParser.SVAILJsonParserHandler() {
                @Override
                public void handle(String transcription, JSONArray suggestions, VoiceKeyboardError err) {
                    // An error from the parser produces onError and neither word blocks nor text
                    // for this event.
                    if (err != null) {
                        if (mCallback != null) {
                            mCallback.onError(err);
                        }
                        return;
                    }
                    List<WordBlock> blocks =
                            WordBlockHelper.generateWordBlockTranscriptionAndSuggestion(transcription, suggestions);
                    if (mWordblockCallback != null) {
                        mWordblockCallback.didCreateWordBlocks(blocks, isLast);
                    }
                    SpannableStringBuilder text = WordBlockHelper.createSpannableStringFromWordBlocks(mContext, blocks);
                    if (mCallback != null) {
                        mCallback.didReceiveTranscription(text, isLast);
                    }
                }
            });
        } catch (JSONException e) {
            // A malformed result is only logged; no callback hears about it.
            Log.e(TAG, "bad result: " + params, e);
        }
    }
}
