/*
 * Two stacked buttons, each showing one punctuation character, that report the character of a
 * tapped button to a callback. setChars stores the characters and labels the buttons, and the tap
 * handlers pass on the stored values, so a tap before setChars reports the char value zero.
 * Binding in onFinishInflate must run before setChars, because setChars writes to the bound
 * buttons.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.research.talktype.R;

public class PunctuationButtonsView extends LinearLayout {
    @Bind(R.id.punctuation_button_01)
    Button mTopButton;
    @Bind(R.id.punctuation_button_02)
    Button mBottomButton;

    private char mTopChar;
    private char mBottomChar;

    private PunctuationButtonCallback mCallback;

    public PunctuationButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With a null callback, taps do nothing.
     */
    public void setCallback(PunctuationButtonCallback callback) {
        mCallback = callback;
    }

    public void setChars(char topChar, char bottomChar) {
        mTopChar = topChar;
        mBottomChar = bottomChar;

        mTopButton.setText(String.valueOf(mTopChar));
        mBottomButton.setText(String.valueOf(mBottomChar));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    /**
     * Called through the binder's click listener on the top button.
     */
    @OnClick(R.id.punctuation_button_01)
    public void topButtonTapped() {
        if (mCallback != null) {
            mCallback.onTapped(mTopChar);
        }
    }

    @OnClick(R.id.punctuation_button_02)
    public void bottomButtonTapped() {
        if (mCallback != null) {
            mCallback.onTapped(mBottomChar);
        }
    }

    public interface PunctuationButtonCallback {
        public void onTapped(char typedChar);
    }
}
