/*
 * Presents the voice input panel and registers each instance with the shared VoiceKeyboardManager
 * as both its UI and its callback. The mic button toggles recognition on the manager. Manager
 * updates switch the mic images, instruction text and ripple between listening and idle. Mic
 * levels go to the ripple view, errors are only logged, and transcriptions go to an optional
 * VoiceKeyboardViewCallback.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.research.talktype.VoiceKeyboardManager;
import com.baidu.research.talktype.util.VoiceKeyboardError;
import com.baidu.research.voicekeyboardsdk.R;
import com.pkmmte.view.CircularImageView;

public class VoiceKeyboardView extends RelativeLayout
        implements VoiceKeyboardManager.VoiceKeyboardUI, VoiceKeyboardManager.VoiceKeyboardCallback {
    private static final String TAG = VoiceKeyboardView.class.getSimpleName();
    private CircularImageView mMicButton;
    private TextView mInstructionText;
    private VoiceKeyboardManager mVoiceKeyboardManager;

    private SoundRippleView mRippleView;
    private ImageView mMicImage;

    private VoiceKeyboardViewCallback mCallback;

    public VoiceKeyboardView(Context context) {
        super(context);
        init();
    }

    public VoiceKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VoiceKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Registration happens in the constructor, before onFinishInflate looks up child views, so
     * updateUIState may run while they are still null, and it checks for that.
     */
    protected void init() {
        mVoiceKeyboardManager = VoiceKeyboardManager.getInstance();
        mVoiceKeyboardManager.setVoiceKeyboardUI(this);
        mVoiceKeyboardManager.setCallback(this);
    }

    public VoiceKeyboardViewCallback getCallback() {
        return mCallback;
    }

    public void setCallback(VoiceKeyboardViewCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These ids come from the SDK's R class, so the inflated layout must contain micBtn,
        // micImage, rippleView and status_text_view with these view types.
        mMicButton = (CircularImageView) findViewById(R.id.micBtn);
        mMicButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The manager's mic state, not a local flag, decides whether a tap starts or stops
                // recognition.
                if (mVoiceKeyboardManager.isMicStarted()) {
                    mVoiceKeyboardManager.stopVoiceRecognition();
                } else {
                    mVoiceKeyboardManager.startVoiceRecognition();
                }
            }
        });

        mMicImage = (ImageView) findViewById(R.id.micImage);

        mRippleView = (SoundRippleView) findViewById(R.id.rippleView);
        mRippleView.showRippleEffect();

        mInstructionText = (TextView) findViewById(R.id.status_text_view);

        // Syncs the panel with the manager's current mic state, which hides the ripple again if
        // the mic is not already started.
        updateUIState(mVoiceKeyboardManager.isMicStarted());
    }

    // -----------------------------------
    // VoiceKeyboardUI implementation
    // -----------------------------------
    @Override
    public void didBecomeReady() {

    }

    @Override
    public void updateUIState(boolean micState) {
        if (micState) {
            if (mMicButton != null) {
                mMicButton.setImageResource(R.drawable.active_circle);
                mMicImage.setImageResource(R.drawable.ic_mic_on);
            }
            if (mInstructionText != null) {
                mInstructionText.setText(R.string.say_instruction);
            }
            if (mRippleView != null) {
                mRippleView.setVisibility(VISIBLE);
                mRippleView.showRippleEffect();
            }
        } else {
            if (mMicButton != null) {
                mMicButton.setImageResource(R.drawable.inactive_circle);
                mMicImage.setImageResource(R.drawable.ic_mic_off);
                // The idle branch also resets the ripple level to 0, inside the mic button's null
                // check.
                mRippleView.setRmsDb(0);
            }
            if (mInstructionText != null) {
                mInstructionText.setText(R.string.tap_to_speak);
            }
            if (mRippleView != null) {
                mRippleView.setVisibility(INVISIBLE);
                mRippleView.hideRippleEffect();
            }
        }
    }

    // ---------------------------------
    // VoiceKeyboardCallback
    // ---------------------------------
    @Override
    public void onReceivedMicData(byte[] data) {
    }

    @Override
    public void onError(VoiceKeyboardError error) {
        // Errors change no UI state; only the code and message are logged.
        Log.e(TAG, "Error: " + error.getCode() + ", " + error.getMessage());
    }

    @Override
    public void updateMicDbPercent(float micDbPercent) {
        // Levels go straight to the ripple view, so this must not be called before inflation has
        // found it.
        mRippleView.setRmsDb(micDbPercent);
    }

    @Override
    public void didReceiveTranscription(SpannableStringBuilder transcription, boolean isFinal) {
        // Without a registered callback, transcriptions, partial or final, are dropped.
        if (mCallback != null) {
            mCallback.didReceiveTranscription(transcription, isFinal);
        }
    }

    @Override
    public void didReceiveBeginningOfSpeech() {

    }

    @Override
    public void didReceiveEndOfSpeech() {

    }

    // ----------------------------------------
    // Callback interface
    // ----------------------------------------
    public interface VoiceKeyboardViewCallback {
        /**
         * isFinal is passed through unchanged from the manager.
         */
        void didReceiveTranscription(SpannableStringBuilder transcription, boolean isFinal);
    }
}
