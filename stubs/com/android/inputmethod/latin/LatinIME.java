// Stands in for AOSP LatinIME's class of this name: the input method service that TalkType extends, with only the members TalkType uses.
package com.android.inputmethod.latin;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.event.InputTransaction;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.latin.common.Constants;
import com.android.inputmethod.latin.inputlogic.InputLogic;
import com.android.inputmethod.latin.settings.Settings;
import com.android.inputmethod.latin.settings.SettingsValues;

import javax.annotation.Nonnull;

public class LatinIME extends InputMethodService {

    /** Runs the keyboard's work on the main thread. */
    public static final class UIHandler extends Handler {
        public UIHandler() {
            super(Looper.getMainLooper());
        }
    }

    protected final Settings mSettings = Settings.getInstance();
    protected final InputLogic mInputLogic = new InputLogic(this);
    protected final KeyboardSwitcher mKeyboardSwitcher = new KeyboardSwitcher(this);
    public final UIHandler mHandler = new UIHandler();

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings.loadSettings(this);
    }

    @Override
    public View onCreateInputView() {
        return mKeyboardSwitcher.onCreateInputView();
    }

    @Override
    public void onStartInputView(final EditorInfo editorInfo, final boolean restarting) {
        super.onStartInputView(editorInfo, restarting);
        mSettings.loadSettings(this);
        mKeyboardSwitcher.updateKeyboardTheme();
        mKeyboardSwitcher.onStartInputView(editorInfo, restarting, getCurrentAutoCapsState());
    }

    @Override
    public void onUpdateSelection(final int oldSelStart, final int oldSelEnd,
            final int newSelStart, final int newSelEnd,
            final int composingSpanStart, final int composingSpanEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                composingSpanStart, composingSpanEnd);
        mKeyboardSwitcher.requestUpdatingShiftState(getCurrentAutoCapsState());
    }

    @Override
    public void onFinishInputView(final boolean finishingInput) {
        mInputLogic.finishInput();
        super.onFinishInputView(finishingInput);
    }

    /**
     * Nothing is reloaded on a configuration change, unlike the AOSP service; settings reload as
     * each input view starts.
     */
    @Override
    public void onConfigurationChanged(final Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    /**
     * Hardware keys skip the AOSP service's own key handling and reach InputMethodService
     * directly.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onDestroy() {
        mKeyboardSwitcher.onDestroy();
        super.onDestroy();
    }

    /** A key of the on-screen keyboards (codes <= 0 are functional keys). */
    public void onCodeInput(final int codePoint, final int x, final int y,
            final boolean isKeyRepeat) {
        onEvent(Event.createSoftwareKeypressEvent(codePoint, x, y, isKeyRepeat));
    }

    /** A key that types a whole text, such as an emoji. */
    public void onTextInput(final CharSequence text) {
        onEvent(Event.createSoftwareTextEvent(text, Constants.CODE_OUTPUT_TEXT));
    }

    public void onEvent(@Nonnull final Event event) {
        final InputTransaction completeInputTransaction =
                mInputLogic.onCodeInput(mSettings.getCurrent(), event,
                        mKeyboardSwitcher.getKeyboardShiftMode(),
                        mKeyboardSwitcher.getCurrentKeyboardScriptId(), mHandler);
        updateStateAfterInputTransaction(completeInputTransaction);
        mKeyboardSwitcher.onEvent(event, getCurrentAutoCapsState(), getCurrentRecapitalizeState());
    }

    /** After typing or deleting, the one-shot shift of the text keyboard follows the field again. */
    protected void updateStateAfterInputTransaction(final InputTransaction inputTransaction) {
        if (inputTransaction.didAffectContents()) {
            mKeyboardSwitcher.requestUpdatingShiftState(getCurrentAutoCapsState());
        }
    }

    /** The field's caps mode at the cursor (TextUtils.CAP_MODE_*), or 0 when auto-caps is off. */
    protected int getCurrentAutoCapsState() {
        final SettingsValues settingsValues = mSettings.getCurrent();
        final EditorInfo editorInfo = getCurrentInputEditorInfo();
        final InputConnection ic = getCurrentInputConnection();
        if (!settingsValues.mAutoCap || editorInfo == null || ic == null
                || editorInfo.inputType == EditorInfo.TYPE_NULL) {
            return 0;
        }
        return ic.getCursorCapsMode(editorInfo.inputType);
    }

    /** Recapitalisation of a selection is not offered by the stand-in keyboard. */
    protected int getCurrentRecapitalizeState() {
        return 0;
    }

    /**
     * Plays the key sound and the key vibration as the system's touch-sound and haptic settings
     * allow. Takes Constants codes and also the KeyEvent codes TalkTypeView passes: 67
     * (KEYCODE_DEL) for delete and 66 (KEYCODE_ENTER) for return.
     */
    public void hapticAndAudioFeedback(final int code, final int repeatCount) {
        // Key sound and vibration ignore the keyboard's own preferences, which the AOSP service
        // follows; only system settings apply.
        final View keyboardView = mKeyboardSwitcher.getVisibleKeyboardView();
        if (keyboardView != null && repeatCount == 0) {
            keyboardView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        final int sound;
        switch (code) {
            case Constants.CODE_DELETE:
            case KeyEvent.KEYCODE_DEL:
                sound = AudioManager.FX_KEYPRESS_DELETE;
                break;
            case Constants.CODE_ENTER:
            case KeyEvent.KEYCODE_ENTER:
                sound = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case Constants.CODE_SPACE:
                sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            default:
                sound = AudioManager.FX_KEYPRESS_STANDARD;
                break;
        }
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(sound);
    }
}
