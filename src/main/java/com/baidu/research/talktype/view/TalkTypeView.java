/*
 * Hosts the voice-typing panel of a LatinIME-based keyboard: a mic button, a trackpad for cursor
 * moves, delete, return and mode-switch keys, an error banner and an optional debug log.
 * VoiceKeyboardManager drives recognition and calls back into this view to redraw the mic state,
 * report audio levels, deliver partial and final transcriptions, raw mic bytes, word blocks and
 * errors. Transcriptions go either to the current InputConnection, as composing text and then
 * committed text, or to QuickShareManager when it claims input. startVoiceRecognition checks
 * permission, power-saving state and network before starting, and the editor's selection callbacks
 * restart an active session when the user taps into the text.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTouch;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.common.Constants;
import com.android.inputmethod.latin.permissions.PermissionsManager;
import com.android.inputmethod.latin.settings.SettingsActivity;
import com.android.inputmethod.latin.utils.ResourceUtils;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.SuggestionSpanPickedNotificationReceiver;
import com.baidu.research.talktype.VoiceKeyboardManager;
import com.baidu.research.talktype.db.LocalSuggestionDbHelper;
import com.baidu.research.talktype.model.WordBlock;
import com.baidu.research.talktype.quickshare.QuickShareManager;
import com.baidu.research.talktype.util.AnalyticsManager;
import com.baidu.research.talktype.util.DataHelper;
import com.baidu.research.talktype.util.DebugViewLogger;
import com.baidu.research.talktype.util.InputConnectionHelper;
import com.baidu.research.talktype.util.MacroHelper;
import com.baidu.research.talktype.util.PermissionHelper;
import com.baidu.research.talktype.util.SettingUtils;
import com.baidu.research.talktype.util.VoiceKeyboardError;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.pkmmte.view.CircularImageView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as UI, callback and word-block callback on the shared VoiceKeyboardManager in the
 * constructor, so those callbacks can arrive before onFinishInflate has found the child views.
 */
public class TalkTypeView extends RelativeLayout implements
    TrackPadView.ActionListener, VoiceKeyboardManager.VoiceKeyboardUI,
    VoiceKeyboardManager.VoiceKeyboardCallback,
    VoiceKeyboardManager.VoiceKeyboardWordblockCallback,
    PermissionsManager.PermissionsResultCallback {
    private static final String TAG = TalkTypeView.class.getSimpleName();

    /**
     * Supplied through setMainInputMethodService; most key actions dereference it without a check
     * and so rely on it being set before the panel is used.
     */
    private LatinIME mMainInputMethodService;

    private TrackPadView mTrackPadView;

    /**
     * Both handlers are created in onFinishInflate, and each runnable field holds the one
     * currently scheduled task so that it can be removed later.
     */
    private Handler mDeleteLongPressHandler;
    private Runnable mDeleteLongPressRunnable;
    private Handler mSelectionHandler;
    private Runnable mSelectionRunnable;


    private CircularImageView mMicButton;
    private ImageView mMicImage;

    /**
     * Mirrors the recognizer state; it is written only at the end of updateUIState.
     */
    private boolean mMicStarted;
    private VoiceKeyboardManager mVoiceKeyboardManager;
    private LocalSuggestionDbHelper mDbHelper;

    private EditorInfo mEditorInfo;

    private TextView mInstructionText;
    private SoundRippleView mRippleView;

    /**
     * Can only be switched on from the debug panel checkbox; while it is false, no mic bytes are
     * buffered and no audio is written.
     */
    private boolean mSaveAudio;
    /**
     * Gathers the raw mic bytes of one session; it is emptied at each start while saving is on,
     * and written out after the final transcription.
     */
    private ByteArrayOutputStream mMicDataOutputStream;
    private PathTracingView mPathTracingView;
    /**
     * True until the first transcription of an utterance arrives, and set true again after the
     * final one, so the cursor and space check runs once per utterance.
     */
    private boolean mIsFirstSequence = true;

    /**
     * Set by onViewClicked and cleared at the end of each onUpdateSelection, so only the selection
     * change that follows a tap restarts the mic or sets a composing region.
     */
    private boolean mViewClicked;

    private Button mSendFeedbackButton;
    private View mDebugLayout;

    /**
     * Captured at the start of speech and passed to the macro rules for every word block of that
     * utterance.
     */
    private boolean mHasSentenceBreakPunct;

    private static TalkTypeView sInstance;


    public TalkTypeView(Context context, AttributeSet attrs){
        super(context, attrs);
        mMicDataOutputStream = new ByteArrayOutputStream();
        initView();
    }

    public TalkTypeView(Context context){
        super(context);
        mMicDataOutputStream = new ByteArrayOutputStream();
        initView();
    }

    /**
     * Runs from both constructors; the pick callback installed here notifies QuickShareManager
     * whenever a suggestion span is picked.
     */
    protected void initView(){
        //initialize db
        mDbHelper = new LocalSuggestionDbHelper(getContext());
        //voice keyboard
        mVoiceKeyboardManager = VoiceKeyboardManager.getInstance();
        mVoiceKeyboardManager.setVoiceKeyboardUI(TalkTypeView.this);
        mVoiceKeyboardManager.setCallback(TalkTypeView.this);
        mVoiceKeyboardManager.setWordblockCallback(this);

        //initialize the PickedNotificationReceiver
        SuggestionSpanPickedNotificationReceiver.setDbHelper(mVoiceKeyboardManager.getLocalSuggestionDbHelper());
        SuggestionSpanPickedNotificationReceiver.setCallback(new SuggestionSpanPickedNotificationReceiver.SuggestionSpanPickedCallback() {
            @Override
            public void didPickSuggestion(String pickedBefore, String pickedAfter) {
                QuickShareManager.getInstance().onSuggestionPicked();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Fabric and ButterKnife must run before mErrorView is touched, because that field is
        // filled by ButterKnife.bind.
        Fabric.with(getContext(), new Crashlytics(), new Answers());
        ButterKnife.bind(this);

        mErrorView.setVisibility(GONE);

        // Bind Views
        mPathTracingView = (PathTracingView) findViewById(R.id.trail_view);

        //Bind trackpad action
        mTrackPadView = (TrackPadView) findViewById(R.id.trackpadView);
        mTrackPadView.setActionListener(this);
        mTrackPadView.setPathTracingView(mPathTracingView);

        mMicButton = (CircularImageView) findViewById(R.id.micBtn);
        // The same button both starts and stops recognition, choosing by mMicStarted.
        mMicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMicStarted) {
                    stopVoiceRecognition();

                } else {
                    // start receiving voice data again
                    startVoiceRecognition();
                }
            }
        });
        mMicImage = (ImageView) findViewById(R.id.micImage);

        //set ripple effect
        mRippleView = (SoundRippleView) findViewById(R.id.rippleView);
        mRippleView.showRippleEffect();

        // Set up the UI
        mInstructionText = (TextView) findViewById(R.id.status_text_view);

        mDeleteLongPressHandler = new Handler();
        mSelectionHandler = new Handler();


        //Set input connection listener
        InputConnectionHelper.getInstance().setInputConnectionListener(new InputConnectionHelper.InputConnectionListener() {
            @Override
            public InputConnection getInputConnection() {
                return mMainInputMethodService != null
                    ? mMainInputMethodService.getCurrentInputConnection() : null;
            }
        });

        // Syncs the mic visuals with whatever state the shared manager already holds, and then
        // sizes the panel to the keyboard height plus the suggestion strip, so it takes the same
        // space as the letter keyboard.
        updateUIState(mVoiceKeyboardManager.isMicStarted());
        int height = ResourceUtils.getDefaultKeyboardHeight(getResources()) +
            getResources().getDimensionPixelSize(R.dimen.config_suggestions_strip_height);
        getLayoutParams().height = height;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Vertically centres the instruction text in the gap above the mic button, below the
        // suggestion strip. Example: strip 40, keyboard 260 (keyboardH 300), mic 120 and text 20
        // give punchyH = (300 - 120) / 2 - 40 = 50, so y = 25 + 40 - 10 = 55.
        int suggestionBarH = getResources().getDimensionPixelSize(R.dimen.config_suggestions_strip_height);
        int keyboardH = ResourceUtils.getDefaultKeyboardHeight(getResources()) + suggestionBarH;
        int punchyH = (keyboardH - mMicButton.getMeasuredHeight()) / 2 - suggestionBarH;
        getLayoutParams().height = keyboardH;
        mInstructionText.setY((punchyH / 2) + suggestionBarH - (mInstructionText.getMeasuredHeight() / 2));
    }




    /**
     * Each mode switch cancels recognition first, then sends LatinIME an empty software text event
     * carrying the key code of the target layout.
     */
    @OnClick(R.id.keyboard_button)
    public void gotoMainKeyboard() {
        cancelVoiceRecognition();
        Event originalEvent = Event.createSoftwareTextEvent(
            "", Constants.CODE_ALPHA_FROM_EMOJI);
        mMainInputMethodService.onEvent(originalEvent);
    }

    @OnClick(R.id.symbol_button)
    public void gotoMoreSymbols() {
        cancelVoiceRecognition();
        Event originalEvent = Event.createSoftwareTextEvent(
            "", Constants.CODE_SYMBOLS);
        mMainInputMethodService.onEvent(originalEvent);
    }

    @OnClick(R.id.emoji_button)
    public void gotoEmojiKeyboard() {
        cancelVoiceRecognition();
        Event originalEvent = Event.createSoftwareTextEvent(
            "", Constants.CODE_EMOJI);
        mMainInputMethodService.onEvent(originalEvent);
    }

    /**
     * NEW_TASK is needed because the activity is started from a non-activity context; the extra
     * turns off the up arrow in the settings screen.
     */
    @OnClick(R.id.setting_button)
    public void launchSettings() {
        Intent intent = new Intent();
            intent.setClass(getContext(), SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("show_home_as_up", false);
        getContext().startActivity(intent);
    }

    /**
     * Returning true consumes the long press, so the click handler does not also open settings. It
     * does nothing unless the debug log mode flag is on.
     */
    @OnLongClick(R.id.setting_button)
    public boolean showDebugMode(){
        if (DebugViewLogger.DEBUG_SHOW_LOG_MODE) {
            // The stub is inflated once, on the first long press, and its listeners are wired
            // then; later long presses only toggle visibility, clearing the log when hiding it.
            if (mDebugLayout == null) {
                mDebugLayout = ((ViewStub) findViewById(R.id.stub_debug_log)).inflate();
                CheckBox saveAudioCb = (CheckBox) findViewById(R.id.saveAudio);
                saveAudioCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mSaveAudio = isChecked;
                    }
                });
                findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDebugLayout.setVisibility(View.GONE);
                        DebugViewLogger.clearLog();
                    }
                });
            } else if (mDebugLayout.isShown()) {
                mDebugLayout.setVisibility(View.GONE);
                DebugViewLogger.clearLog();
            } else {
                mDebugLayout.setVisibility(View.VISIBLE);
            }

            // send logs to the textview
            TextView debugLogTextView = (TextView) mDebugLayout
                .findViewById(R.id.debug_textview);
            // Runs on every toggle, including the one that hides the panel, and hands the text
            // view to the logger.
            debugLogTextView.setMovementMethod(new ScrollingMovementMethod());
            DebugViewLogger.sendLogToTextView(debugLogTextView);

        }

        return true;
    }

    /**
     * Press-and-hold delete: after 500 ms a word is deleted, and then another every 100 ms until
     * the cursor reaches the start. Release deletes one word and cancels the repeat. When
     * QuickShareManager claims input, a press clears its search text instead.
     */
    @OnTouch(R.id.delete_button)
    public boolean onTouch(View v, MotionEvent event){
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                // A touch on delete while recording restarts the session.
                if (mMicStarted) {
                    startVoiceRecognition();
                }

                if (QuickShareManager.getInstance().shouldConsumeInput()) {
                    QuickShareManager.getInstance().setSearchText("", true);
                } else {
                    // The null check keeps a second ACTION_DOWN from scheduling a second repeat
                    // chain while one is pending.
                    if (mDeleteLongPressRunnable == null) {
                        mDeleteLongPressRunnable = new Runnable() {
                            @Override
                            public void run() {
                                InputConnectionHelper.getInstance().deleteWordAtCursor();
                                if (!InputConnectionHelper.getInstance().isCursorAtBeginning()) {
                                    // The runnable reschedules itself through the field, so
                                    // removing the field's callbacks on release stops the chain
                                    // whichever step is pending.
                                    mDeleteLongPressHandler.postDelayed(mDeleteLongPressRunnable, 100);
                                }
                            }
                        };
                        mDeleteLongPressHandler.postDelayed(mDeleteLongPressRunnable, 500);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                v.setPressed(false);

                if (QuickShareManager.getInstance().shouldConsumeInput()) {
                    // Consume event
                } else {
                    // A plain tap deletes its word here on release, not on press.
                    InputConnectionHelper.getInstance().deleteWordAtCursor();
                    mMainInputMethodService.hapticAndAudioFeedback(KeyEvent.KEYCODE_DEL, 0);
                }
            // No break above, so ACTION_UP falls through here and the pending long-press task is
            // always removed and cleared.
            case MotionEvent.ACTION_CANCEL: // in the case of ACTION_UP, we also want to stop
                v.setPressed(false);
                if (mDeleteLongPressRunnable != null) {
                    mDeleteLongPressHandler.removeCallbacks(mDeleteLongPressRunnable);
                    mDeleteLongPressRunnable = null;
                }
                break;
        }
        return true;
    }

    @Bind(R.id.error_view)
    ErrorView mErrorView;
    @Bind(R.id.return_button)
    ImageView mReturnButton;

    /**
     * Sends an enter key code to LatinIME with key feedback, and restarts an active session so
     * that later speech follows the new line.
     */
    @OnClick(R.id.return_button)
    public void returnKeyAction(){
        mMainInputMethodService.onCodeInput(Constants.CODE_ENTER, 0, 0, false);
        mMainInputMethodService.hapticAndAudioFeedback(KeyEvent.KEYCODE_ENTER, 0);

        if (mMicStarted) {
            startVoiceRecognition();
        }
    }

    public LatinIME getMainInputMethodService() {
        return mMainInputMethodService;
    }

    public void setMainInputMethodService(LatinIME mainInputMethodService){
        mMainInputMethodService = mainInputMethodService;
    }

    /**
     * Called by the input method when the editor selection moves. After a tap it restarts an
     * active session and, through the latest posted runnable, makes the text at the new selection
     * the composing region.
     */
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  final int newSelStart, final int newSelEnd,
                                  int candidatesStart, int candidatesEnd){

        Log.d(TAG, "onUpdateSelection oldSelStart = " + oldSelStart + "oldSelEnd = " + oldSelEnd
            + "newSelStart = " + newSelStart + "newSelEnd" + newSelEnd);

        //if touch has occurred and we are on recording state, we have to restart the session
        if (mViewClicked && mMicStarted) {
            startVoiceRecognition();
        }

        // mSelectionHandler is created in onFinishInflate, so selection updates that arrive
        // earlier skip this block but still clear mViewClicked.
        if (mSelectionHandler != null) {
            // remove any previous post that tries to set selection. The one that is executed always
            // the latest one in the UI thread queue.
            if (mSelectionRunnable != null) {
                mSelectionHandler.removeCallbacks(mSelectionRunnable);
            }

            // The check runs when the task executes rather than when it is posted, because the
            // composing-region flag or the input connection may change in between.
            mSelectionRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!InputConnectionHelper.getInstance().isDisableComposingRegion() &&
                        mMainInputMethodService != null &&
                        mMainInputMethodService.getCurrentInputConnection() != null) {
                        InputConnectionHelper.getInstance().startComposingText(newSelStart, newSelEnd);
                    }
                }
            };

            //only set selection if view was clicked
            if (mViewClicked) {
                // The runnable is built on every call but posted only after a tap; otherwise it is
                // just kept so that a later call can remove it.
                mSelectionHandler.post(mSelectionRunnable);
            }
        }
        mViewClicked = false;
    }

    /**
     * Starts the tap-to-selection sequence completed in onUpdateSelection and ends any marking in
     * progress in the helper.
     */
    public void onViewClicked(boolean focusChanged){
        mViewClicked = true;
        InputConnectionHelper.getInstance().stopMark();
    }

    /**
     * Picks the return key icon from the editor's info; a null info leaves the current icon.
     */
    public void updateEditorInfo(EditorInfo editorInfo){
        mEditorInfo = editorInfo;
        if (mEditorInfo != null) {
            mReturnButton.setImageResource(InputConnectionHelper.iconForEditorInfo(editorInfo,
                true));

        }
    }

    ////Error View////
    public void showErrorView(String errorDescription, String actionDescription, ErrorView.ErrorViewAction action){
        // The action may be null, as for network and server errors, in which case the setup
        // receives null for both the button text and its action.
        mErrorView.setupErrorView(errorDescription, actionDescription, action);
        mErrorView.setVisibility(VISIBLE);
    }

    public void hideErrorView(){
        mErrorView.setVisibility(GONE);
    }

    // Interface TrackPadView.ActionListener
    @Override
    public void onMoveRight(int repeat) {
        // An active session is restarted before the cursor moves by repeat positions; the trackpad
        // view reports these moves.
        if (mMicStarted) {
            startVoiceRecognition();
        }

        InputConnectionHelper.getInstance().moveCursor(repeat, true);
    }

    @Override
    public void onMoveLeft(int repeat) {
        if (mMicStarted) {
            startVoiceRecognition();
        }

        InputConnectionHelper.getInstance().moveCursor(repeat, false);
    }

    @Override
    public void onTouchUp() {
    }

    /**
     * Views are null-checked because the manager can call this before onFinishInflate has bound
     * them; mMicStarted is updated either way.
     */
    @Override
    public void updateUIState(boolean micOn) {
        if (micOn) {
            if (mMicButton != null) {
                mMicButton.setImageResource(R.drawable.active_circle);
                mMicImage.setImageResource(R.drawable.ic_button_mic_on);
            }
            if (mInstructionText != null) {
                mInstructionText.setText(R.string.say_instruction);
            }
            if (mRippleView != null) {
                mRippleView.setVisibility(View.VISIBLE);
                mRippleView.showRippleEffect();
            }
        } else {
            if (mMicButton != null) {
                mMicButton.setImageResource(R.drawable.inactive_circle);
                mMicImage.setImageResource(R.drawable.ic_button_mic_off);
                mRippleView.setRmsDb(0);
            }
            if (mInstructionText != null) {
                mInstructionText.setText(R.string.tap_to_speak);
            }
            if (mRippleView != null) {
                mRippleView.setVisibility(View.INVISIBLE);
                mRippleView.hideRippleEffect();
            }
        }

        mMicStarted = micOn;
    }

    /**
     * The level is passed straight to the ripple view, which draws it while the mic is on.
     */
    @Override
    public void updateMicDbPercent(float db){
        mRippleView.setRmsDb(db);
    }

    public boolean isMicStarted(){
        return mMicStarted;
    }

    @Override
    public void didBecomeReady() {

    }

    @Override
    public void didReceiveBeginningOfSpeech() {
        // The punctuation check uses the cursor position at the start of speech, before any
        // composing text is inserted.
        mHasSentenceBreakPunct = InputConnectionHelper.getInstance().hasLineBreakPunctBeforeStartCursor();

        mInstructionText.setText(R.string.tap_to_pause);
    }

    @Override
    public void didReceiveEndOfSpeech() {

    }

    @Override
    public void didReceiveTranscription(SpannableStringBuilder transcription, boolean isLast) {
        // Partial results replace the composing text and the final one commits it, each padded
        // with spaces so the words do not run into their neighbours.
        DebugViewLogger.log("didReceiveTranscription " + transcription.toString());

        // On the first result of an utterance, mViewClicked is cleared so the selection changes
        // caused by inserting text do not restart the session.
        if (mIsFirstSequence) {
            mViewClicked = false;
            InputConnectionHelper.getInstance().checkCursorAndSpace();
            mIsFirstSequence = false;
        }

        // A leading space is added unless one is already there, the cursor is at the start, or the
        // text consists only of characters from . | ! ? , so that "hello" plus "world" becomes
        // "hello world" but a lone "." attaches directly.
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        //check preceding space
        if (!InputConnectionHelper.getInstance().isComposingRegionHasSpaceBefore() &&
            !transcription.toString().matches("[.|!|?,]+") &&
            !InputConnectionHelper.getInstance().isCursorBeginningBeforeCommit()) {
            stringBuilder.append(" ");
        }

        // A trailing space is added unless the text after the region already begins with one or
        // the cursor was at the end.
        stringBuilder.append(transcription);

        // check following space
        if (!InputConnectionHelper.getInstance().isComposingRegionHasSpaceAfter() &&
            !InputConnectionHelper.getInstance().isCursorEndBeforeCommit()) {
            stringBuilder.append(" ");
        }

        if (mMainInputMethodService != null) {
            if (isLast) {
                if (QuickShareManager.getInstance().shouldConsumeInput()) {
                    QuickShareManager.getInstance().setSearchText(stringBuilder, true);
                } else {
                    // commitText with position 1 puts the cursor after the inserted text and
                    // replaces the current composing region.
                    mMainInputMethodService.getCurrentInputConnection().commitText(stringBuilder,
                        1);
                }
                if (mSaveAudio) {
                    saveAudioToDevice(stringBuilder.toString());
                }
                // calculate analytics info
                String transcriptionStr = transcription.toString();
                // Analytics count words by splitting on whitespace and characters with all
                // whitespace removed: "see you soon" gives 3 words and 10 characters. An empty
                // transcription still splits into one element.
                String transcriptionStrWithoutSpace = transcriptionStr.trim()
                    .replaceAll("\\s+", "");
                String[] words = transcriptionStr.trim().split("\\s+");
                AnalyticsManager.getInstance().addVoiceWords(words.length);
                AnalyticsManager.getInstance().addVoiceCharacters(
                    transcriptionStrWithoutSpace.length());

                // The final result closes the utterance, so the next transcription runs the
                // first-sequence check again.
                mIsFirstSequence = true;
            } else {

                // setComposingText replaces the previous partial result in place.
                if (QuickShareManager.getInstance().shouldConsumeInput()) {
                    QuickShareManager.getInstance().setSearchText(stringBuilder, false);
                } else {
                    mMainInputMethodService.getCurrentInputConnection().setComposingText(stringBuilder, 1);
                }

            }
            DebugViewLogger.log("Set Composing text as " + stringBuilder.toString());

        } else {
            DebugViewLogger.log("No main input method service");

        }
    }

    /**
     * Bytes are appended only while mSaveAudio is set; the buffer grows until the next start
     * resets it.
     */
    @Override
    public void onReceivedMicData(byte[] buffer) {
        if (mSaveAudio) {
            try {
                mMicDataOutputStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
    }

    /**
     * Maps each error code to a message in the error view. Permission and power-saving errors also
     * get a button that opens the relevant system screen and then hides the view.
     */
    @Override
    public void onError(VoiceKeyboardError error) {
        Log.e(TAG, "Error: " + error.getCode() + ", " + error.getMessage());
        DebugViewLogger.log( error.getCode() + ", " + error.getMessage());

        if (error != null) {
            switch (error.getCode()) {
                case NETWORK:
                    showErrorView(this.getContext().getString(R.string.error_text_network), null, null);
                    break;
                case SERVER:
                    showErrorView(this.getContext().getString(R.string.error_text_server), null, null);
                    break;
                case CLIENT:
                    showErrorView(this.getContext().getString(R.string.error_text_unknown), null, null);
                    break;
                // This case and the two power-saving cases below are the ones that supply an
                // action button.
                case CLIENT_PERMISSION:
                    String errorText =  this.getContext().getString(R.string.error_text_client_permission);
                    String errorButtonText = this.getContext().getString(R.string.error_button_client_permission);
                    showErrorView(errorText, errorButtonText,
                        new ErrorView.ErrorViewAction() {
                            @Override
                            public void performAction() {
                                SettingUtils.showPermissionsSettings(getContext());
                                hideErrorView();
                            }
                        });
                    break;
                case CLIENT_LOW_POWER_MODE_NO_WHITELIST:
                    String errorText2 =  this.getContext().getString(R.string.error_text_client_low_power_no_whitelist);
                    String errorButtonText2 = this.getContext().getString(R.string.error_button_client_low_power_no_whitelist);
                    showErrorView(errorText2, errorButtonText2,
                        new ErrorView.ErrorViewAction() {
                            @Override
                            public void performAction() {
                                SettingUtils.showPowerSavingSettings(getContext());
                                hideErrorView();
                            }
                        });
                    break;
                case CLIENT_LOW_POWER_MODE_WHITELSIT_AVAILABLE:
                    String errorText3 =  this.getContext().getString
                        (R.string.error_text_client_low_power_whitelist_available);
                    String errorButtonText3 = this.getContext().getString
                        (R.string.error_button_client_low_power_whitelist_availabe);
                    showErrorView(errorText3, errorButtonText3,
                        new ErrorView.ErrorViewAction() {
                            @Override
                            public void performAction() {
                                SettingUtils.requestPowerSavingWhitelist(getContext());
                                hideErrorView();
                            }
                        });
                    break;
                default:
                    showErrorView(this.getContext().getString(R.string.error_text_unknown), null, null);
                    break;
            }
        }
    }

    // VoiceKeyboardWordblockCallback
    @Override
    public void didCreateWordBlocks(List<WordBlock> wordBlocks, boolean isLast) {
        // apply macro rule to each of the word block
        HashMap<String, Object> contextDict = new HashMap<String, Object>();
        // Boxes the punctuation flag recorded at speech start under the key that the macro helper
        // reads, so the rules can treat the first word as a sentence start.
        contextDict.put(MacroHelper.CONTEXT_PUNCT_BEFORE, new Boolean(mHasSentenceBreakPunct));

        MacroHelper.applyMacroRules(wordBlocks, contextDict);
    }


    /**
     * Hands the reset straight to the shared manager.
     */
    private void reset() {
        mVoiceKeyboardManager.reset();
    }

    /**
     * Wraps all bytes buffered since the last start as wave data using 16000, 16 and 1, and writes
     * it to disk along with the final text.
     */
    private void saveAudioToDevice(String transcription) {
        byte[] wavData = DataHelper.createWaveFileData(mMicDataOutputStream.toByteArray(),
            16000, 16, 1);
        DataHelper.writeDataToDisk(this.getContext(), wavData, transcription);
    }


    ////Voice control

    public void stopVoiceRecognition() {
        // Stop and cancel differ only in the manager call; both switch the UI to the idle mic
        // state at once rather than waiting for a callback.
        mVoiceKeyboardManager.stopVoiceRecognition();
        updateUIState(false);
    }

    public void cancelVoiceRecognition() {
        Log.d(TAG, "cancelListening");
        mVoiceKeyboardManager.cancelVoiceRecognition();
        updateUIState(false);
    }

    /**
     * Checks run in order: permission, power saving without a whitelist, power saving with a
     * whitelist, then network. The first one that fails is reported through onError and recording
     * does not start.
     */
    public void startVoiceRecognition() {

        if (!PermissionHelper.hasAllDangerousPermissions(getContext())) {
            // The permission result comes back in onRequestPermissionsResult, which calls this
            // method again on a grant.
            PermissionsManager.get(getContext()).requestPermissions(
                    this, null, "android.permission.RECORD_AUDIO");

        } else {
            PermissionHelper.PowerSavingMode mode = PermissionHelper.getLowPowerModeStateForApp(getContext());
            if (mode == PermissionHelper.PowerSavingMode.EnabledForApp_NoWhitelistAvailable) {
                onError(new VoiceKeyboardError(VoiceKeyboardError.Code.CLIENT_LOW_POWER_MODE_NO_WHITELIST, "Low power mode"));
            } else if (mode == PermissionHelper.PowerSavingMode.EnabledForApp_WhiteListAvailable) {
                onError(new VoiceKeyboardError(VoiceKeyboardError.Code.CLIENT_LOW_POWER_MODE_WHITELSIT_AVAILABLE, "Low power mode"));
            } else if (!PermissionHelper.isNetworkAvailable(getContext())) {
                onError(new VoiceKeyboardError(VoiceKeyboardError.Code.NETWORK, "Internet problem"));
            } else {
                // The mic buffer is emptied only while saving is on, so a saved file holds exactly
                // one session.
                if (mSaveAudio) {
                    try {
                        mMicDataOutputStream.flush();
                        mMicDataOutputStream.reset();
                    } catch (IOException e) {
                    }
                }
                // The UI is not updated here; it changes when the manager calls updateUIState.
                mVoiceKeyboardManager.startVoiceRecognition();
            }
        }
    }

    /**
     * A grant retries the whole start sequence, including the power and network checks; a denial
     * only shows a short toast.
     */
    @Override
    public void onRequestPermissionsResult(boolean allGranted) {
    if (allGranted) {
        startVoiceRecognition();
    } else {
        Toast.makeText(getContext(), R.string.record_audio_permission_denied_message, Toast.LENGTH_SHORT)
        .show();
    }
    }

}
