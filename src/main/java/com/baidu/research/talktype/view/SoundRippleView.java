/*
 * Scales the view with audio level. setRmsDb stores the latest level, and showRippleEffect
 * animates both axes toward a scale mapped from it. Each finished cycle starts the next one, so
 * the ripple follows the level every 150 ms. hideRippleEffect raises a stop flag, cancels the
 * running cycle and shrinks the view to the minimum scale.
 */
package com.baidu.research.talktype.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SoundRippleView extends View {

    static final int RIPPLE_DURATION = 150;

    static final float RIPPLE_MIN_DB = 0.0f;
    static final float RIPPLE_MAX_DB = 100.0f;

    static final float RIPPLE_MIN_SCALE = 0.6f;
    static final float RIPPLE_MAX_SCALE = 1.0f;

    private AnimatorSet mScaleAnim;
    private float mCurrentdB = 0;
    /**
     * Raised by hideRippleEffect to break the restart loop, and lowered again by showRippleEffect.
     */
    private boolean mEndAnimation;

    private Animator.AnimatorListener mScaleAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // keep rippling until hideRippleEffect() is called
            if (!mEndAnimation) {
                showRippleEffect();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public SoundRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRmsDb(float db) {
        mCurrentdB = db;
    }

    public void showRippleEffect() {

        mEndAnimation = false;

        // Maps 0 to 100 dB linearly onto a scale of 0.6 to 1.0, then clamps it: 50 dB gives 0.6 +
        // 0.4 * 0.5 = 0.8, while 130 dB gives 1.12, clamped to 1.0.
        float valueRate = (mCurrentdB - RIPPLE_MIN_DB) / (RIPPLE_MAX_DB - RIPPLE_MIN_DB);

        float scaleFactor = RIPPLE_MIN_SCALE + (RIPPLE_MAX_SCALE - RIPPLE_MIN_SCALE) * valueRate;

        if (scaleFactor > RIPPLE_MAX_SCALE) {
            scaleFactor = RIPPLE_MAX_SCALE;
        } else if (scaleFactor < RIPPLE_MIN_SCALE) {
            scaleFactor = RIPPLE_MIN_SCALE;
        }

        // A single target value animates from the view's current scale, so each cycle moves on
        // from wherever the last one stopped.
        ObjectAnimator anim0 = ObjectAnimator.ofFloat(this, "scaleX", scaleFactor);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "scaleY", scaleFactor);

        mScaleAnim = new AnimatorSet();
        mScaleAnim.setDuration(RIPPLE_DURATION);
        mScaleAnim.addListener(mScaleAnimListener);
        mScaleAnim.play(anim0).with(anim1);
        mScaleAnim.start();
    }

    public void hideRippleEffect() {
        mEndAnimation = true;
        if (mScaleAnim != null) {
            // The flag is set first, so the end callback that a cancel triggers does not start
            // another cycle.
            mScaleAnim.cancel();
            mScaleAnim.removeAllListeners();

        }
        ObjectAnimator anim0 = ObjectAnimator.ofFloat(this, "scaleX", RIPPLE_MIN_SCALE);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "scaleY", RIPPLE_MIN_SCALE);

        // This final shrink has no listener, so it ends without restarting.
        mScaleAnim = new AnimatorSet();
        mScaleAnim.setDuration(RIPPLE_DURATION);
        mScaleAnim.play(anim0).with(anim1);
        mScaleAnim.start();
    }
}
