// Stands in for AOSP LatinIME's class of this name: a plain palette of a few emoji keys that type their emoji, with ABC, delete and enter keys.
package com.android.inputmethod.keyboard.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.inputmethod.latin.LatinIME;
import com.android.inputmethod.latin.common.Constants;

public class EmojiPalettesView extends LinearLayout {
    /**
     * A fixed set of twelve emoji is laid out in two rows of six, whereas the AOSP emoji palette
     * offers many emoji sorted into category tabs, including a tab of recently used ones.
     */
    private static final String[] EMOJIS = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09", "\uD83D\uDE22", "\uD83D\uDE2E",
            "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764\uFE0F", "\uD83C\uDF89", "\uD83D\uDD25",
    };
    private static final int EMOJIS_PER_ROW = 6;

    private LatinIME mLatinIME;
    private Button mEnterKey;

    public EmojiPalettesView(final Context context) {
        this(context, null);
    }

    public EmojiPalettesView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < EMOJIS.length; i++) {
            if (i % EMOJIS_PER_ROW == 0) {
                row = addRow();
            }
            final String emoji = EMOJIS[i];
            addKey(row, emoji, new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mLatinIME.onTextInput(emoji);
                }
            });
        }
        final LinearLayout bottomRow = addRow();
        // The ABC label is fixed in this stub, whereas the AOSP palette is given the label of its
        // alphabet key by the caller each time the palette starts.
        addKey(bottomRow, "ABC", codeListener(Constants.CODE_ALPHA_FROM_EMOJI));
        addKey(bottomRow, "\u232B", codeListener(Constants.CODE_DELETE));
        mEnterKey = addKey(bottomRow, "\u21B5", codeListener(Constants.CODE_ENTER));
    }

    public void setLatinIME(final LatinIME latinIME) {
        mLatinIME = latinIME;
    }

    /** The enter key names the field's action (Search, Go, Send, Next, Done) or shows a return arrow. */
    public void updateEditorInfo(final EditorInfo editorInfo) {
        String label = "\u21B5";
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
            switch (editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_SEARCH: label = "Search"; break;
                case EditorInfo.IME_ACTION_GO: label = "Go"; break;
                case EditorInfo.IME_ACTION_SEND: label = "Send"; break;
                case EditorInfo.IME_ACTION_NEXT: label = "Next"; break;
                case EditorInfo.IME_ACTION_PREVIOUS: label = "Prev"; break;
                case EditorInfo.IME_ACTION_DONE: label = "Done"; break;
                default: break;
            }
        }
        mEnterKey.setText(label);
    }

    private OnClickListener codeListener(final int code) {
        return new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mLatinIME.hapticAndAudioFeedback(code, 0);
                mLatinIME.onCodeInput(code, Constants.NOT_A_COORDINATE,
                        Constants.NOT_A_COORDINATE, false);
            }
        };
    }

    private LinearLayout addRow() {
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return row;
    }

    private Button addKey(final LinearLayout row, final String label,
            final OnClickListener listener) {
        final Button key = new Button(getContext());
        key.setText(label);
        key.setAllCaps(false);
        key.setGravity(Gravity.CENTER);
        key.setOnClickListener(listener);
        row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return key;
    }
}
