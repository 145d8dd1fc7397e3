package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.research.talktype.R;

/**
 * The bar above the keyboard that shows one message (a rating request or a per-version app
 * message) with a close button. The KeyboardSwitcher shows and hides it.
 */
public class MessageBarView extends LinearLayout {
    private TextView mMessageTextView;
    private TextView mCloseButton;

    public MessageBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, so configure and the getters must not be called
        // before this.
        mMessageTextView = (TextView) findViewById(R.id.message_bar_text);
        mCloseButton = (TextView) findViewById(R.id.message_bar_close);
    }

    /** Sets the message; a tap on the bar runs onBarClick and a tap on the close button onCloseClick. */
    public void configure(String message, OnClickListener onBarClick, OnClickListener onCloseClick) {
        mMessageTextView.setText(message);
        // Replaces any earlier listeners; a null listener clears that tap.
        setOnClickListener(onBarClick);
        mCloseButton.setOnClickListener(onCloseClick);
    }

    public CharSequence getMessage() {
        return mMessageTextView.getText();
    }

    public TextView getCloseButton() {
        return mCloseButton;
    }
}
