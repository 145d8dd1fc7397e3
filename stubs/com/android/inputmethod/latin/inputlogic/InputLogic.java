// Stands in for AOSP LatinIME's class of this name: applies key and text events to the field through the input connection.
package com.android.inputmethod.latin.inputlogic;

import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.android.inputmethod.event.Event;
import com.android.inputmethod.event.InputTransaction;
import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.common.Constants;
import com.android.inputmethod.latin.settings.SettingsValues;
import com.baidu.research.talktype.util.AnalyticsManager;

/**
 * Text is committed at once, with no composing word, suggestions or auto-correction, which the
 * AOSP class provides.
 */
public final class InputLogic {
    private final LatinIME mLatinIME;

    public InputLogic(final LatinIME latinIME) {
        mLatinIME = latinIME;
    }

    /** Ends the current input: text still composing is committed as it is. */
    public void finishInput() {
        final InputConnection ic = mLatinIME.getCurrentInputConnection();
        if (ic != null) {
            ic.finishComposingText();
        }
    }

    /**
     * Types the event's character or text, deletes for the delete key, and for Enter performs the
     * field's editor action when it has one (else types a new line). Keyboard-switching codes
     * change nothing in the field; the KeyboardSwitcher handles them.
     */
    public InputTransaction onCodeInput(final SettingsValues settingsValues, final Event event,
            final int keyboardShiftMode, final int currentKeyboardScriptId,
            final LatinIME.UIHandler handler) {
        final InputTransaction inputTransaction =
                new InputTransaction(settingsValues, event, keyboardShiftMode);
        final InputConnection ic = mLatinIME.getCurrentInputConnection();
        if (ic == null) {
            return inputTransaction;
        }
        if (event.mKeyCode == Constants.CODE_DELETE) {
            final CharSequence selected = ic.getSelectedText(0);
            if (!TextUtils.isEmpty(selected)) {
                ic.commitText("", 1);
            } else {
                final CharSequence before = ic.getTextBeforeCursor(2, 0);
                final int length = before != null && before.length() == 2
                        && Character.isSurrogatePair(before.charAt(0), before.charAt(1)) ? 2 : 1;
                ic.deleteSurroundingText(length, 0);
            }
            inputTransaction.setDidAffectContents();
        } else if (event.mCodePoint == Constants.CODE_ENTER) {
            final int action = getEditorAction(mLatinIME.getCurrentInputEditorInfo());
            if (action != EditorInfo.IME_ACTION_NONE) {
                ic.performEditorAction(action);
            } else {
                ic.commitText("\n", 1);
            }
            inputTransaction.setDidAffectContents();
        } else if (!event.isFunctionalKeyEvent()) {
            ic.finishComposingText();
            final CharSequence before = ic.getTextBeforeCursor(1, 0);
            final String text = event.getTextToCommit().toString();
            ic.commitText(text, 1);
            inputTransaction.setDidAffectContents();
            countTypedText(before, text);
        }
        return inputTransaction;
    }

    /**
     * Typed text for the analytics: its non-space characters, and one word each time a space
     * ends a word.
     */
    private static void countTypedText(final CharSequence before, final String text) {
        final String characters = text.replaceAll("\\s+", "");
        AnalyticsManager.getInstance().addTextCharacters(characters.length());
        final boolean endsWord = characters.isEmpty() && before != null && before.length() > 0
                && !Character.isWhitespace(before.charAt(0));
        if (endsWord) {
            AnalyticsManager.getInstance().addTextWords(1);
        }
    }

    /** The field's action for Enter, or IME_ACTION_NONE when Enter should type a new line. */
    private static int getEditorAction(final EditorInfo editorInfo) {
        if (editorInfo == null
                || (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            return EditorInfo.IME_ACTION_NONE;
        }
        final int action = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        return action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_NONE : action;
    }
}
