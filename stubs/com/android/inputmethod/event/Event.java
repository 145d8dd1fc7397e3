// Stands in for AOSP LatinIME's class of this name: one key press or one piece of text from a key or a panel.
package com.android.inputmethod.event;

import com.android.inputmethod.latin.common.Constants;

public class Event {
    public static final int NOT_A_CODE_POINT = -1;
    public static final int NOT_A_KEY_CODE = 0;

    /** The Unicode code point typed, or NOT_A_CODE_POINT for a functional key or a text event. */
    public final int mCodePoint;
    /** The functional key code (Constants.CODE_*), or NOT_A_KEY_CODE. */
    public final int mKeyCode;
    /** The text of a text event, or null. */
    public final CharSequence mText;
    public final int mX;
    public final int mY;
    public final boolean mIsKeyRepeat;

    private Event(final int codePoint, final int keyCode, final CharSequence text, final int x,
            final int y, final boolean isKeyRepeat) {
        mCodePoint = codePoint;
        mKeyCode = keyCode;
        mText = text;
        mX = x;
        mY = y;
        mIsKeyRepeat = isKeyRepeat;
    }

    /** A key of a keyboard: codes <= 0 are functional keys, positive codes are characters. */
    public static Event createSoftwareKeypressEvent(final int code, final int x, final int y,
            final boolean isKeyRepeat) {
        // One code serves as both; AOSP's method takes the code point and key code separately.
        if (code <= 0) {
            return new Event(NOT_A_CODE_POINT, code, null, x, y, isKeyRepeat);
        }
        return new Event(code, NOT_A_KEY_CODE, null, x, y, isKeyRepeat);
    }

    public static Event createSoftwareTextEvent(final CharSequence text, final int keyCode) {
        return new Event(NOT_A_CODE_POINT, keyCode, text, Constants.NOT_A_COORDINATE,
                Constants.NOT_A_COORDINATE, false);
    }

    /** A functional key: no code point and no text to type. */
    public boolean isFunctionalKeyEvent() {
        return mCodePoint == NOT_A_CODE_POINT && (mText == null || mText.length() == 0);
    }

    public CharSequence getTextToCommit() {
        if (mCodePoint != NOT_A_CODE_POINT) {
            return new String(Character.toChars(mCodePoint));
        }
        return mText;
    }
}
