/*
 * Shows a cross of five punctuation buttons when a press starts on the tap area, highlights
 * whichever button lies under the finger as it moves, and on release hides the cross and reports
 * the button it was released on. A press has to start on the tap area for the buttons to appear.
 * The six child views are looked up once inflation finishes. The animations are loaded once at
 * construction and reused for every gesture. A release on the center sends '.', left sends '!',
 * top sends '?', right sends ',', and bottom asks for more.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.baidu.research.talktype.R;

public class PunctuationGestureView extends RelativeLayout {

    /**
     * Receives the outcome of a release on a visible button: one punctuation character, or a
     * request for more choices.
     */
    public interface ActionListener {
        void onPunctuationClick(char c);

        void onMoreClick();
    }

    /**
     * Found by id in onFinishInflate and null before then; the touch and visibility code
     * dereferences all six without checks.
     */
    private View mCenter;
    private View mLeft;
    private View mTop;
    private View mBottom;
    private View mRight;
    /**
     * Only used on ACTION_DOWN, to decide whether the cross of buttons appears at all.
     */
    private View mTapArea;

    /**
     * Entry animations for the outer buttons, one per direction; shared instances restarted on
     * each press.
     */
    private Animation mLeftAnim;
    private Animation mRightAnim;
    private Animation mUpAnim;
    private Animation mDownAnim;
    private Animation mFadeAnim;
    /**
     * Fade-out played on a released outer button; its listener is replaced on every release.
     */
    private Animation mReleaseAnim;

    private ActionListener mListener;

    public PunctuationGestureView(Context context) {
        super(context);
        init(context);
    }

    public PunctuationGestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCenter = findViewById(R.id.center);
        mLeft = findViewById(R.id.left);
        mTop = findViewById(R.id.top);
        mBottom = findViewById(R.id.bottom);
        mRight = findViewById(R.id.right);
        mTapArea = findViewById(R.id.punctuationButton);
    }

    /**
     * Hiding, or showing without anim, only changes visibility. Showing with anim also restores
     * the button background that setReleaseAnim clears when a release fade starts.
     */
    private void toggleButtonsVisible(boolean visible, boolean anim) {

        mCenter.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mLeft.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mTop.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBottom.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mRight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (visible && anim) {
            mLeft.startAnimation(mLeftAnim);
            mRight.startAnimation(mRightAnim);
            mTop.startAnimation(mUpAnim);
            mBottom.startAnimation(mDownAnim);
            mCenter.startAnimation(mFadeAnim);

            mLeft.setBackgroundResource(R.drawable.punctuation_nav_button_bg);
            mRight.setBackgroundResource(R.drawable.punctuation_nav_button_bg);
            mTop.setBackgroundResource(R.drawable.punctuation_nav_button_bg);
            mBottom.setBackgroundResource(R.drawable.punctuation_nav_button_bg);
            mCenter.setBackgroundResource(R.drawable.punctuation_nav_button_bg);
        }
    }

    /**
     * Keeps at most one button selected after each move.
     */
    private void clearButtonsSelect() {
        mCenter.setSelected(false);
        mLeft.setSelected(false);
        mTop.setSelected(false);
        mBottom.setSelected(false);
        mRight.setSelected(false);
    }

    private void stopAnimating() {
        mCenter.clearAnimation();
        mLeft.clearAnimation();
        mTop.clearAnimation();
        mBottom.clearAnimation();
        mRight.clearAnimation();
    }

    /**
     * Called from both constructors, so the animations exist before any touch arrives.
     */
    private void init(Context context) {
        mLeftAnim = AnimationUtils.loadAnimation(context, R.anim.fade_scale_left);
        mRightAnim = AnimationUtils.loadAnimation(context, R.anim.fade_scale_right);
        mUpAnim = AnimationUtils.loadAnimation(context, R.anim.fade_scale_up);
        mDownAnim = AnimationUtils.loadAnimation(context, R.anim.fade_scale_down);
        mFadeAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in_scale_up);
        mReleaseAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out_scale_up);
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    /**
     * returns true if the touch event is withing the bounds of the given view
     *
     * @param event The MotionEvent to check.
     * @param v     The view to check for containing the event.
     * @return true if the provided view contains the MotionEvent.
     */
    protected boolean isInside(MotionEvent event, View v) {
        float x = event.getX();
        float y = event.getY();
        // Strict comparisons, so a touch exactly on an edge counts as outside: a view at x=10 with
        // width 40 accepts only 10 < x < 50.
        return (x > v.getX()) && (x < v.getX() + v.getWidth()) &&
                (y > v.getY() && y < v.getY() + v.getHeight());
    }

    /**
     * return the view that contains the given event
     *
     * @param event
     * @return event view, or null if the event is outside all views
     */
    protected View getViewFromTouchEvent(MotionEvent event) {
        // Tested in a fixed order, center then left, top, right, bottom, so where bounds overlap
        // the earlier view wins.
        View ret = null;
        if (isInside(event, mCenter)) {
            ret = mCenter;
        } else if (isInside(event, mLeft)) {
            ret = mLeft;
        } else if (isInside(event, mTop)) {
            ret = mTop;
        } else if (isInside(event, mRight)) {
            ret = mRight;
        } else if (isInside(event, mBottom)) {
            ret = mBottom;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int action = event.getAction();
        float x = event.getRawX();
        View view = null;

        // Masking strips the pointer-index bits; secondary pointer actions fall to default and are
        // ignored.
        switch ((action & MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN:
                boolean isInside = isInside(event, mTapArea);
                if (isInside) {
                    toggleButtonsVisible(isInside, true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Selection is recomputed on every move, so moving off all buttons leaves none
                // selected.
                clearButtonsSelect();
                if ((view = getViewFromTouchEvent(event)) != null) {
                    view.setSelected(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // isShown() drops releases over buttons that stayed hidden because the press did
                // not start on the tap area. A cancelled gesture fires no click.
                boolean isHit = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                        && ((view = getViewFromTouchEvent(event)) != null) && view.isShown();
                // Runs on every release, hit or not, so the picker always ends hidden; the released
                // button is then shown again for its fade-out.
                stopAnimating();
                toggleButtonsVisible(false, false);
                if (isHit) {
                    // The center button gets no release animation; it simply stays hidden.
                    if (view != mCenter) {
                        setReleaseAnim(view);
                    }

                    if (mListener != null) {
                        if (view == mCenter) {
                            mListener.onPunctuationClick('.');
                        } else if (view == mLeft) {
                            mListener.onPunctuationClick('!');
                        } else if (view == mTop) {
                            mListener.onPunctuationClick('?');
                        } else if (view == mRight) {
                            mListener.onPunctuationClick(',');
                        } else if (view == mBottom) {
                            mListener.onMoreClick();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Every event is consumed, including a press outside the tap area, so this view keeps
        // receiving the rest of the gesture.
        return true;
    }

    /**
     * Shows v again so its fade-out is visible after the release hid everything. Because the
     * shared animation's listener is replaced, only the most recently released view is hidden when
     * the fade ends.
     */
    private void setReleaseAnim(final View v) {
        v.startAnimation(mReleaseAnim);
        v.setVisibility(VISIBLE);

        mReleaseAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Drops the background during the fade; the next animated show puts it back.
                v.setBackgroundResource(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Leaves the button hidden again once the fade-out is done.
                v.setVisibility(INVISIBLE);
            }
        });
    }
}
