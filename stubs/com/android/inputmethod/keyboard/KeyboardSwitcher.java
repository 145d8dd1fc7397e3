// Stands in for AOSP LatinIME's class of this name: builds TalkType's input view and switches between the voice panel, the text and symbols keyboards and the emoji palette; swipes on the text keyboard go to SwipeInputHandler.
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.keyboard.emoji.EmojiPalettesView;
import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.common.Constants;
import com.android.inputmethod.latin.utils.ResourceUtils;
import com.baidu.research.talktype.R;
import com.baidu.research.talktype.quickshare.QuickShareManager;
import com.baidu.research.talktype.util.AnalyticsManager;
import com.baidu.research.talktype.view.AlertView;
import com.baidu.research.talktype.view.MessageBarView;
import com.baidu.research.talktype.view.TalkTypeView;

import java.util.ArrayList;

public class KeyboardSwitcher {
    public static final int MODE_VOICE = 0;
    public static final int MODE_TEXT = 1;
    public static final int MODE_SYMBOLS = 2;
    public static final int MODE_EMOJI = 3;

    public static final int SHIFT_MODE_OFF = 0;
    public static final int SHIFT_MODE_SHIFTED = 1;
    /** The stand-in keyboards are Latin only. */
    public static final int SCRIPT_LATIN = 0;

    private final LatinIME mLatinIME;
    private ViewGroup mMainInputView;
    private ViewGroup mKeyboardFrame;
    private MessageBarView mMessageBarView;
    private TalkTypeView mTalkTypeView;
    private KeyboardView mTextKeyboardView;
    private Keyboard mTextKeyboard;
    private Keyboard mSymbolsKeyboard;
    private EmojiPalettesView mEmojiPalettesView;
    private SwipeInputHandler mSwipeInputHandler;
    private final ArrayList<AlertView> mAlerts = new ArrayList<>();
    private int mMode = MODE_VOICE;
    private KeyboardTheme mKeyboardTheme;

    public KeyboardSwitcher(final LatinIME latinIME) {
        mLatinIME = latinIME;
    }

    /** Builds the input view, themed with the chosen KeyboardTheme's style. */
    public View onCreateInputView() {
        mKeyboardTheme = KeyboardTheme.getKeyboardTheme(mLatinIME);
        final Context context = new ContextThemeWrapper(mLatinIME, mKeyboardTheme.mStyleId);
        final LayoutInflater inflater = LayoutInflater.from(context);
        mMainInputView = (ViewGroup) inflater.inflate(R.layout.input_view, null);
        mKeyboardFrame = (ViewGroup) mMainInputView.findViewById(R.id.keyboard_frame);
        mMessageBarView = (MessageBarView) mMainInputView.findViewById(R.id.message_bar);
        mAlerts.clear();

        mTalkTypeView = (TalkTypeView) inflater.inflate(R.layout.talk_type_view, mKeyboardFrame,
                false);
        mTalkTypeView.setMainInputMethodService(mLatinIME);
        mKeyboardFrame.addView(mTalkTypeView, 0);

        mTextKeyboard = new Keyboard(context, R.xml.kbd_qwerty);
        mSymbolsKeyboard = new Keyboard(context, R.xml.kbd_symbols);
        mTextKeyboardView = (KeyboardView) mMainInputView.findViewById(R.id.text_keyboard_view);
        mTextKeyboardView.setPreviewEnabled(false);
        mTextKeyboardView.setKeyboard(mTextKeyboard);
        mTextKeyboardView.setOnKeyboardActionListener(new TextKeyboardListener());

        mEmojiPalettesView = (EmojiPalettesView) mMainInputView.findViewById(
                R.id.emoji_palettes_view);
        mEmojiPalettesView.setLatinIME(mLatinIME);
        mEmojiPalettesView.getLayoutParams().height = getKeyboardHeight();

        // QuickShare's bar and panels go into the container above the keyboards.
        QuickShareManager.getInstance().setupInputView(mLatinIME,
                (ViewGroup) mMainInputView.findViewById(R.id.quick_share_container));
        mSwipeInputHandler = new SwipeInputHandler(mLatinIME, mTextKeyboard,
                (ViewGroup) mMainInputView.findViewById(R.id.suggestion_strip),
                mMainInputView.findViewById(R.id.swipe_training_view));
        mTextKeyboardView.setOnTouchListener(mSwipeInputHandler);
        setMode(MODE_VOICE);
        return mMainInputView;
    }

    /** Builds the input view again and sets it when the chosen theme is not the one it has. */
    public void updateKeyboardTheme() {
        if (mMainInputView != null && KeyboardTheme.getKeyboardTheme(mLatinIME) != mKeyboardTheme) {
            mLatinIME.setInputView(onCreateInputView());
        }
    }

    /** A new field starts on the voice panel, with the text keyboard shifted as the field asks. */
    public void onStartInputView(final EditorInfo editorInfo, final boolean restarting,
            final int autoCapsState) {
        if (mMainInputView == null) {
            return;
        }
        if (!restarting) {
            setMode(MODE_VOICE);
        }
        requestUpdatingShiftState(autoCapsState);
    }

    /** Switches keyboards for the switching codes; the shift key toggles the text keyboard's shift. */
    public void onEvent(final Event event, final int currentAutoCapsState,
            final int currentRecapitalizeState) {
        if (mMainInputView == null) {
            return;
        }
        // Only these five codes act here, and the recapitalize state is never read; AOSP's
        // KeyboardSwitcher hands every event on to its keyboard state machine.
        switch (event.mKeyCode) {
            case Constants.CODE_ALPHA_FROM_EMOJI:
                setMode(MODE_TEXT);
                requestUpdatingShiftState(currentAutoCapsState);
                break;
            case Constants.CODE_SYMBOLS:
                setMode(MODE_SYMBOLS);
                break;
            case Constants.CODE_EMOJI:
                setMode(MODE_EMOJI);
                break;
            case Constants.CODE_SHORTCUT:
                setMode(MODE_VOICE);
                break;
            case Constants.CODE_SHIFT:
                // Shift is a plain toggle of the framework Keyboard here, with no shift lock as in
                // AOSP.
                mTextKeyboard.setShifted(!mTextKeyboard.isShifted());
                mTextKeyboardView.invalidateAllKeys();
                break;
            default:
                break;
        }
    }

    /** The one-shot shift follows the field's caps mode (0 = no capital here). */
    public void requestUpdatingShiftState(final int autoCapsState) {
        if (mTextKeyboard != null && mTextKeyboard.setShifted(autoCapsState != 0)) {
            mTextKeyboardView.invalidateAllKeys();
        }
    }

    private void setMode(final int mode) {
        mMode = mode;
        mSwipeInputHandler.clearSuggestions();
        mTalkTypeView.setVisibility(mode == MODE_VOICE ? View.VISIBLE : View.GONE);
        mTextKeyboardView.setVisibility(
                mode == MODE_TEXT || mode == MODE_SYMBOLS ? View.VISIBLE : View.GONE);
        mEmojiPalettesView.setVisibility(mode == MODE_EMOJI ? View.VISIBLE : View.GONE);
        if (mode == MODE_TEXT || mode == MODE_SYMBOLS) {
            mTextKeyboardView.setKeyboard(mode == MODE_TEXT ? mTextKeyboard : mSymbolsKeyboard);
        }
        QuickShareManager.getInstance().onKeyboardChanged(mode == MODE_VOICE);
        AnalyticsManager.getInstance().startSessionType(mode == MODE_VOICE
                ? AnalyticsManager.SessionType.Voice : AnalyticsManager.SessionType.Text);
    }

    /** The keyboard shown now: the voice panel, the text/symbols keyboard or the emoji palette. */
    public View getVisibleKeyboardView() {
        if (mMainInputView == null) {
            return null;
        }
        switch (mMode) {
            case MODE_VOICE:
                return mTalkTypeView;
            case MODE_EMOJI:
                return mEmojiPalettesView;
            default:
                return mTextKeyboardView;
        }
    }

    /**
     * Only two values here; AOSP's version tells manual, automatic and locked shift apart.
     */
    public int getKeyboardShiftMode() {
        return mTextKeyboard != null && mTextKeyboard.isShifted()
                ? SHIFT_MODE_SHIFTED : SHIFT_MODE_OFF;
    }

    /**
     * Always Latin, whatever keyboard is shown; AOSP's version returns the script of the current
     * keyboard layout set.
     */
    public int getCurrentKeyboardScriptId() {
        return SCRIPT_LATIN;
    }

    public TalkTypeView getTalkTypeView() {
        return mTalkTypeView;
    }

    public EmojiPalettesView getEmojiPalettesView() {
        return mEmojiPalettesView;
    }

    public KeyboardView getTextKeyboardView() {
        return mTextKeyboardView;
    }

    public MessageBarView getMessageBarView() {
        return mMessageBarView;
    }

    public void updateMessageBarVisibility(final boolean visible) {
        if (mMessageBarView != null) {
            mMessageBarView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** A new alert over the keyboard, shown by its show(); hideAllAlerts removes it. */
    public AlertView createAlertDialog() {
        final AlertView alertView = (AlertView) LayoutInflater.from(mMainInputView.getContext())
                .inflate(R.layout.alert_view, mMainInputView, false);
        alertView.setParentViewGroup(mMainInputView);
        alertView.setKeyboardHeight(getKeyboardHeight());
        mAlerts.add(alertView);
        return alertView;
    }

    public void hideAllAlerts() {
        for (final AlertView alertView : mAlerts) {
            alertView.hide();
        }
        mAlerts.clear();
    }

    public void onDestroy() {
        hideAllAlerts();
    }

    /** The height of the voice panel: the keyboard plus the suggestion strip. */
    private int getKeyboardHeight() {
        return ResourceUtils.getDefaultKeyboardHeight(mLatinIME.getResources())
                + mLatinIME.getResources().getDimensionPixelSize(
                        R.dimen.config_suggestions_strip_height);
    }

    private final class TextKeyboardListener implements KeyboardView.OnKeyboardActionListener {
        @Override
        public void onPress(final int primaryCode) {
            // Characters play the standard click; only Enter, space and delete have their own.
            final boolean isCharacter = primaryCode > 0 && primaryCode != Constants.CODE_ENTER
                    && primaryCode != Constants.CODE_SPACE;
            mLatinIME.hapticAndAudioFeedback(isCharacter ? Constants.NOT_A_CODE : primaryCode, 0);
        }

        @Override
        public void onKey(final int primaryCode, final int[] keyCodes) {
            mSwipeInputHandler.clearSuggestions();
            final int code = mMode == MODE_TEXT && mTextKeyboard.isShifted()
                    ? Character.toUpperCase(primaryCode) : primaryCode;
            if (QuickShareManager.getInstance().onTextKey(code)) {
                return;
            }
            mLatinIME.onCodeInput(code, Constants.NOT_A_COORDINATE, Constants.NOT_A_COORDINATE,
                    false);
        }

        @Override
        public void onText(final CharSequence text) {
            mLatinIME.onTextInput(text);
        }

        @Override
        public void onRelease(final int primaryCode) {}

        @Override
        public void swipeLeft() {}

        @Override
        public void swipeRight() {}

        @Override
        public void swipeDown() {}

        @Override
        public void swipeUp() {}
    }
}
