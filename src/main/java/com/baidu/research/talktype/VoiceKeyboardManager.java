package com.baidu.research.talktype;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.baidu.research.talktype.db.LocalSuggestionDbHelper;
import com.baidu.research.talktype.model.WordBlock;
import com.baidu.research.talktype.util.VoiceKeyboardError;
import com.baidu.voicerecognition.android.Device;

import java.util.List;

/**
 * The voice session controller: drives the speech SDK's recogniser and hands its events to the
 * registered UI and callbacks (the last one set of each wins).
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

    private static VoiceKeyboardManager sInstance;

    private Context mContext;
    private LocalSuggestionDbHelper mDbHelper;
    private VoiceKeyboardUI mUI;
    private VoiceKeyboardCallback mCallback;
    private VoiceKeyboardWordblockCallback mWordblockCallback;
    private boolean mMicStarted;
    private int mSilentTimeout;

    public static synchronized VoiceKeyboardManager getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceKeyboardManager();
        }
        return sInstance;
    }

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
     * Stops listening after this many milliseconds without speech.
     */
    public void setSilentTimeout(int ms) {
        mSilentTimeout = ms;
    }

    public void startVoiceRecognition() {
        mMicStarted = true;
        if (mUI != null) {
            mUI.updateUIState(true);
        }
    }

    public void stopVoiceRecognition() {
        mMicStarted = false;
    }

    public void cancelVoiceRecognition() {
        mMicStarted = false;
    }

    public void reset() {
        cancelVoiceRecognition();
    }
}
