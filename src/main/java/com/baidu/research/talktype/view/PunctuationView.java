/*
 * Builds a keypad of digits and symbols from two parallel 20-character rows. Each column pairs row
 * one's character with row two's in one button view, and these are added to the container after
 * inflation. Taps forward the chosen character to the callback, and the dismiss button asks it to
 * close. PUNCTUATION_REGEX is a character class matching any one of the forty characters.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.research.talktype.R;

public class PunctuationView extends RelativeLayout {
    public interface PunctuationViewCallback {
        void onClose();

        void onSendNewChar(char sendChar);
    }

    /**
     * Indexed in parallel with row two: the adapter counts by this row's length and reads both
     * rows at the same position, so the rows must stay equal in length.
     */
    private static final char[] sPunctuation_row_01 =
            new char[]{
                    '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
                    '@', '#', '$', '%', '&', '(', ')', '*', '~', '`',
                 };

    private static final char[] sPunctuation_row_02 =
            new char[]{
                    '.', ',', ':', ';', '!', '?', '-', '+', '"', '\'',
                    '|', '>', '<', '=', '^', '{', '}', '\\', '/', '_',
            };

    public static final String PUNCTUATION_REGEX;

    static {
        // 81 is only an initial capacity. The result needs 82 characters, two brackets plus up to
        // two per character, and StringBuffer grows as needed.
        StringBuffer sBuf = new StringBuffer(
            sPunctuation_row_01.length * 2 + sPunctuation_row_02.length *2 + 1 //regex string
            );
        sBuf.append("[");
        for (char c : sPunctuation_row_01) {
            sBuf.append(escapedChar(c));
        }
        for (char c : sPunctuation_row_02) {
            sBuf.append(escapedChar(c));
        }
        sBuf.append("]");
        PUNCTUATION_REGEX = sBuf.toString();
    }

    /**
     * Characters that get a backslash prefix. It is a compile-time constant, so the static block
     * above can use it even though it is declared later.
     */
    private static final String CHARS_THAT_NEEDS_ESC = "[\\^\\$\\(\\)\\*\\+\\?\\'\\-\\\\]";
    /**
     * For example, '?' becomes a backslash plus '?' and '-' is escaped so it is not read as a
     * range, while '.' stays bare because it is literal inside a class.
     */
    private static String escapedChar(char c) {
        String tempStr = Character.toString(c);
        if (tempStr.matches(CHARS_THAT_NEEDS_ESC)) {
            tempStr = "\\" + tempStr;
        }
        return tempStr;
    }

    @Bind(R.id.punctuation_button_container)
    LinearLayout mButtonContainer;

    private PunctuationViewCallback mCallback;

    /**
     * Used directly by onFinishInflate as a factory for one button view per column, with
     * convertView always null.
     */
    private final BaseAdapter mButtonAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return sPunctuation_row_01.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public PunctuationButtonsView getView(int position, View convertView, ViewGroup parent) {
            PunctuationButtonsView v = (PunctuationButtonsView) convertView;
            if (v == null) {
                LayoutInflater layoutInflater =
                        LayoutInflater.from(parent.getContext());

                v = (PunctuationButtonsView) layoutInflater.inflate(R.layout.layout_punctuation_buttons, parent, false);
            }
            v.setChars(sPunctuation_row_01[position], sPunctuation_row_02[position]);
            // Every button shares one callback that forwards its tapped character to mCallback.
            v.setCallback(mButtonCallback);
            return v;
        }
    };

    private final PunctuationButtonsView.PunctuationButtonCallback mButtonCallback = new PunctuationButtonsView.PunctuationButtonCallback() {
        @Override
        public void onTapped(char c) {
            if(mCallback != null) {
                mCallback.onSendNewChar(c);
            }
        }
    };

    public PunctuationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor nothing is bound, so mButtonContainer stays null and no buttons are
        // added.
        if (!isInEditMode()) {
            ButterKnife.bind(this);
        }

        if (mButtonContainer != null) {
            for (int i=0; i<mButtonAdapter.getCount(); ++i) {
                PunctuationButtonsView button =
                        (PunctuationButtonsView) mButtonAdapter.getView(i, null, mButtonContainer);
                mButtonContainer.addView(button);
            }
        }
    }

    @OnClick (R.id.button_dismiss) public void onDismiss() {
        if(mCallback != null) {
            mCallback.onClose();
        }
    }

    public void setCallback(PunctuationViewCallback callback) {
        mCallback = callback;
    }
}
