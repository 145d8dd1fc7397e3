/*
 * Round onboarding step marker with three looks: inactive and active show text on a disabled or a
 * filled background, and complete swaps the text for an image on the filled background. Child
 * views are bound after inflation and the marker starts Inactive. setText and setState use the
 * bound views, so they need onFinishInflate to have run.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.baidu.research.talktype.R;

public class StepButtonView extends RelativeLayout {

    public enum State {
        Inactive,
        Active,
        Complete
    }

    @Bind(R.id.step_button_imageview) ImageView mImageView;
    @Bind(R.id.step_button_textview) TextView mTextView;
    /**
     * Kept so getText returns the last text set, even in Complete state when the text view is
     * gone.
     */
    protected String mText;
    protected State mState;

    public StepButtonView(Context context) {
        super(context);
    }

    public StepButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Sets the initial look and leaves mState non-null.
        setState(State.Inactive);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        mTextView.setText(mText);
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        // Switching on a null state throws NullPointerException.
        switch (mState) {
            case Inactive:
                mTextView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                setBackgroundResource(R.drawable.onboard_fill_circle_disabled);
                break;
            case Active:
                mTextView.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                setBackgroundResource(R.drawable.onboard_fill_circle);
                break;
            case Complete:
                mTextView.setVisibility(GONE);
                mImageView.setVisibility(VISIBLE);
                setBackgroundResource(R.drawable.onboard_fill_circle);
                break;
            default:
        }
    }
}
