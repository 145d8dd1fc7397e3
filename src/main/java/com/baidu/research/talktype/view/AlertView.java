/*
 * A panel that sits at the bottom of a parent view group, as tall as the keyboard, holding a
 * message and two text buttons. Callers first set the parent and the height, then fill the text
 * and listeners through the chained setters. show adds the panel to the parent and hide removes
 * it. The setters write to views bound in onFinishInflate, so they only work after inflation has
 * finished.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

public class AlertView extends RelativeLayout {
    @Bind(R.id.alert_title) TextView mAlertDescriptionTextView;

    @Bind(R.id.alert_positive_button) TextView mPositiveButton;
    @Bind(R.id.alert_negative_button) TextView mNegativeButton;

    private ViewGroup mParentViewGroup;

    private int mKeyboardHeight;

    public AlertView(Context context) {
        super(context);
    }

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With no parent set, show and hide do nothing.
     */
    public void setParentViewGroup(ViewGroup viewGroup) {
        mParentViewGroup = viewGroup;
    }

    /**
     * The height in pixels that the next show uses; zero gives a panel zero pixels high.
     */
    public void setKeyboardHeight(int height) {
        mKeyboardHeight = height;
    }

    /**
     * Each setter returns this so that calls can be chained, for example
     * setMessage(...).setPositiveButton(...).show().
     */
    public AlertView setMessage(@StringRes int resId) {
        mAlertDescriptionTextView.setText(getResources().getString(resId));
        return this;
    }

    public AlertView setPositiveButton(@StringRes int resId, OnClickListener listener) {
        mPositiveButton.setText(getResources().getString(resId));
        mPositiveButton.setOnClickListener(listener);
        return this;
    }

    public AlertView setNegativeButton(@StringRes int resId, OnClickListener listener) {
        mNegativeButton.setText(getResources().getString(resId));
        mNegativeButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Builds new layout params on every call, filling the parent's width at mKeyboardHeight and
     * aligning to the parent's bottom. Call hide before showing again, because addView throws if
     * this view already has a parent.
     */
    public AlertView show() {
        if (mParentViewGroup != null) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, mKeyboardHeight);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            setLayoutParams(layoutParams);
            mParentViewGroup.addView(this);
        }
        return this;
    }

    public void hide() {
        if (mParentViewGroup != null) {
            mParentViewGroup.removeView(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        hide();
    }
}
