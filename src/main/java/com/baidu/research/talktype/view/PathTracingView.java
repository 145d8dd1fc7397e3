/*
 * Draws a trail of small bubble views that follows a finger's path and fades out, plus a larger,
 * faint bubble under each active pointer. addPoint adds touch positions and fills the gaps between
 * them with points about 2 px apart, keeping the newest 500. A Handler loop started by
 * startAnimation calls run over and over: each pass fades every point, drops the ones that have
 * faded out, and spreads the five bubbles over the points that are left. stopAnimation either
 * cancels the loop at once or lets it fade the bubbles out and end when no points remain. Pointer
 * bubbles are kept by pointer id and handled separately through the update, sync and remove calls.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.inputmethod.keyboard.KeyboardTheme;
import com.baidu.research.talktype.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class creates a view that shows circles of varying sizes and opacities along a user's
 * finger movement path.
 */
public class PathTracingView extends RelativeLayout implements Runnable {
    // Maximum number of track points kept
    private static final int MAX_POINTS = 500;

    // Distance between interpolated points along the trace
    private static final float INTERPOLATION_AMOUNT = 2f;

    /**
     * Each point starts at 100 and loses 8 per pass: 100, 92, …, 4, then max(0, -4) = 0, so it is
     * removed on its 13th pass.
     */
    private static final int ALPHA_INITIAL = 100;
    private static final int ALPHA_FADE_INCREMENT = 8;
    private static final int MAX_NUMBER_BUBBLES = 5;
    /**
     * Bubble i is PATH_BUBBLE_SIZE - (MAX_NUMBER_BUBBLES - i) dp across, so bubbles 0 to 4 measure
     * 7, 8, 9, 10 and 11 dp.
     */
    private static final int PATH_BUBBLE_SIZE = 12;
    private static final int PATH_BUBBLE_SIZE_DEC = 1;
    private static final float PATH_BUBBLE_MIN_ALPHA = 0f;
    /**
     * startAnimation sets the bubble views to this alpha. While a soft stop is pending, each pass
     * subtracts 0.05, which reaches the 0 floor after about 16 passes.
     */
    private static final float PATH_BUBBLE_ALPHA = 0.8f;
    private static final float PATH_BUBBLE_FADE_INC = 0.05f;

    /**
     * The pointer bubble is 80 dp square, and its drawable alpha is 20 out of 255.
     */
    private static final int FINGER_TOUCH_VIEW_SIZE = 80;
    private static final int FINGER_TOUCH_VIEW_ALPHA = 20;

    // List of points to render
    private ArrayList<TrackPoint> mTrackPoints;

    // Bubble views drawn along the path
    private ArrayList<View> mPathBubbles;

    // Set of view indicating finger touches
    private HashMap<Integer, View> mFingerTouchPointViews;

    /**
     * A Handler made with no arguments belongs to the constructing thread's Looper, so run
     * executes on that thread.
     */
    private Handler mHandler;

    /**
     * Set by a non-forced stop. run keeps looping but fades the bubbles, and ends once the point
     * list is empty.
     */
    private boolean mStopAnimationOnEmpty;
    /**
     * In order to read the attribute from Keyboard style
     */
    private AttributeSet mAttrs;
    /**
     * Kept together with mAttrs so that pointer bubbles, created later, read the same themed
     * drawable as the path bubbles.
     */
    private int mDefStyle;


    public PathTracingView(Context context) {
        super(context);
        initView(null, 0);
    }

    public PathTracingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public PathTracingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    /**
     * Creates the five path bubbles only once, as hidden children. Later, animateOpacity only
     * moves them and toggleBubbleVisibility only shows or hides them.
     */
    protected void initView(AttributeSet attrs, int defStyle) {
        mTrackPoints = new ArrayList<TrackPoint>();
        mHandler = new Handler();
        mAttrs = attrs;
        mDefStyle = defStyle;
        mPathBubbles = new ArrayList<View>();
        mFingerTouchPointViews = new HashMap<Integer, View>();

        KeyboardTheme keyboardTheme = KeyboardTheme.getKeyboardTheme(getContext());
        TypedArray viewAttr = getContext().obtainStyledAttributes(attrs, R.styleable.KeyboardTheme,
                defStyle, keyboardTheme.mStyleId);

        Resources r = getResources();

        for (int i = 0; i < MAX_NUMBER_BUBBLES; i++) {
            // Bubble drawable from the keyboard theme
            Drawable bubbleBackground = viewAttr.getDrawable(R.styleable.KeyboardTheme_touchBubble);

            // Scale bubble image
            float sizePX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PATH_BUBBLE_SIZE
                    - (MAX_NUMBER_BUBBLES - i) * PATH_BUBBLE_SIZE_DEC, r.getDisplayMetrics());
            int left = (int) (-sizePX / 2f);
            int top = (int) (-sizePX / 2f);
            int right = (int) (sizePX / 2f);
            int bottom = (int) (sizePX / 2f);
            bubbleBackground.setBounds(left, top, right, bottom);

            // Add bubble image to a view
            View vw = new View(getContext());
            vw.setBackground(bubbleBackground);
            mPathBubbles.add(vw);
            // The view is added before its size is set, and the next line then replaces its params
            // to make it sizePX square.
            super.addView(vw);

            // Hide bubble
            vw.setLayoutParams(new LayoutParams((int) sizePX, (int) sizePX));
            // It starts hidden; toggleBubbleVisibility shows it once there are points.
            vw.setVisibility(View.INVISIBLE);
        }
        // Recycled only after the loop, because all five drawable reads use this one TypedArray.
        viewAttr.recycle();

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Removes every pointer bubble; the path bubbles stay as they are.
     */
    public void clearFingerPointViews() {
        for (View vw : mFingerTouchPointViews.values()) {
            super.removeView(vw);
        }
        mFingerTouchPointViews.clear();
    }

    /**
     * Gets or creates the bubble for this pointer, then centers it on (x, y). For example, at
     * density 2 the bubble is 160 px, so a touch at (300, 400) puts its top-left corner at (220,
     * 320).
     */
    public void updateFingerTouchPoint(int pointerId, int x, int y) {
        View fingerTouchPointView = mFingerTouchPointViews.get(pointerId);

        if (fingerTouchPointView == null) {
            // View does not exist, so create it
            KeyboardTheme keyboardTheme = KeyboardTheme.getKeyboardTheme(getContext());
            TypedArray viewAttr = getContext().obtainStyledAttributes(mAttrs, R.styleable.KeyboardTheme,
                    mDefStyle, keyboardTheme.mStyleId);
            Drawable bubbleBackground = viewAttr.getDrawable(R.styleable.KeyboardTheme_touchBubble);
            viewAttr.recycle();
            bubbleBackground.setAlpha(FINGER_TOUCH_VIEW_ALPHA);

            // Scale bubble image
            float sizePX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FINGER_TOUCH_VIEW_SIZE,
                    getResources().getDisplayMetrics());

            int left = (int) (x - sizePX / 2f);
            int top = (int) (y - sizePX / 2f);
            int right = (int) (x + sizePX / 2f);
            int bottom = (int) (y + sizePX / 2f);
            bubbleBackground.setBounds(left, top, right, bottom);

            // Add bubble image to a view
            fingerTouchPointView = new View(getContext());
            fingerTouchPointView.setBackground(bubbleBackground);
            fingerTouchPointView.setVisibility(View.VISIBLE);
            // Adding the view first gives it layout params, so getLayoutParams is not null for the
            // two size lines that follow.
            addView(fingerTouchPointView);
            fingerTouchPointView.getLayoutParams().height = (int) sizePX;
            fingerTouchPointView.getLayoutParams().width = (int) sizePX;

            mFingerTouchPointViews.put(pointerId, fingerTouchPointView);
        }

        // Update position
        fingerTouchPointView.setX(x - fingerTouchPointView.getLayoutParams().width / 2);
        fingerTouchPointView.setY(y - fingerTouchPointView.getLayoutParams().height / 2);
    }

    /**
     * Works on a copy of the keys, because removeFingerPointView changes the map and iterating the
     * live key set would throw ConcurrentModificationException.
     */
    public void syncFingerPointers(HashSet<Integer> pointerIds) {
        HashSet<Integer> keySet = new HashSet<>(mFingerTouchPointViews.keySet());
        for (Integer pointerId : keySet) {
            if (!pointerIds.contains(pointerId)) {
                removeFingerPointView(pointerId);
            }
        }
    }

    /**
     * An unknown pointer id is ignored.
     */
    public void removeFingerPointView(int pointerId) {
        View fingerTouchPointView = mFingerTouchPointViews.get(pointerId);

        if (fingerTouchPointView != null) {
            super.removeView(fingerTouchPointView);
            mFingerTouchPointViews.remove(pointerId);
        }
    }

    /**
     * The first point goes into an empty list as it is. Each later point is replaced by the run of
     * interpolated points leading from the last stored point toward it. A point within 1 px of the
     * last one on both axes adds nothing.
     */
    public void addPoint(float x, float y) {
        TrackPoint tp = new TrackPoint(x, y, ALPHA_INITIAL);
        if (mTrackPoints.size() > 0) {
            // Add interpolated path between last track point and current track point
            TrackPoint lastTp = mTrackPoints.get(mTrackPoints.size() - 1);
            ArrayList<TrackPoint> interpolatedPts = interpolatePoints(lastTp, tp);
            mTrackPoints.addAll(interpolatedPts);
        } else {
            mTrackPoints.add(tp);
        }

        // Keep only MAX number of points
        if (mTrackPoints.size() > MAX_POINTS) {
            mTrackPoints = new ArrayList<TrackPoint>(
                    mTrackPoints.subList(mTrackPoints.size() - MAX_POINTS, mTrackPoints.size()));
        }
    }

    /**
     * Returns an empty list if either point is null.
     */
    protected ArrayList<TrackPoint> interpolatePoints(TrackPoint tp1, TrackPoint tp2) {
        ArrayList<TrackPoint> interpolatedPts = new ArrayList<TrackPoint>();
        if (tp1 == null || tp2 == null) {
            return interpolatedPts;
        }

        float xDist = Math.abs(tp1.x - tp2.x);
        float yDist = Math.abs(tp1.y - tp2.y);

        float xStep = tp1.x;
        float yStep = tp1.y;

        boolean goingRight = (tp1.x < tp2.x);
        boolean goingUp = (tp1.y > tp2.y);

        // Each axis gets a rounded step count, and the larger count sets the number of iterations,
        // so the longer axis moves about 2 px per step. For example, (0,0) to (10,4) gives 5 and 2
        // steps, increments of 2 and 0.8, and points (2,0.8), (4,1.6) … (10,4). If both distances
        // round to zero steps, the divisions below give NaN or infinity, but the loop does not
        // run.
        int xStepsNeeded = Math.round(xDist / INTERPOLATION_AMOUNT);
        int yStepsNeeded = Math.round(yDist / INTERPOLATION_AMOUNT);

        int iterations = Math.max(xStepsNeeded, yStepsNeeded);
        float xMoveIncr = xDist / iterations;
        float yMoveIncr = yDist / iterations;

        for (int i = 0; i < iterations; i++) {
            // Clamping to tp2 keeps float error from passing the target. goingUp means y is
            // decreasing, because screen y grows downward.
            if (goingRight) {
                xStep = Math.min(xStep + xMoveIncr, tp2.x);
            } else {
                xStep = Math.max(xStep - xMoveIncr, tp2.x);
            }
            if (goingUp) {
                yStep = Math.max(yStep - yMoveIncr, tp2.y);
            } else {
                yStep = Math.min(yStep + yMoveIncr, tp2.y);
            }

            TrackPoint tp = new TrackPoint(xStep, yStep, ALPHA_INITIAL);
            interpolatedPts.add(tp);
        }

        if ((Math.abs(tp1.x - tp2.x) > INTERPOLATION_AMOUNT) ||
                (Math.abs(tp1.y - tp2.y) > INTERPOLATION_AMOUNT)) {
            interpolatedPts.add(tp2);
        }

        return interpolatedPts;
    }

    /**
     * Walks backwards so that remove(i) never shifts a point that has not been visited yet.
     */
    protected void animateOpacity() {
        // Update each trace point's opacity
        for (int i = mTrackPoints.size() - 1; i >= 0; i--) {
            TrackPoint tp = mTrackPoints.get(i);
            tp.alpha = Math.max(0, tp.alpha - ALPHA_FADE_INCREMENT);
            if (tp.alpha <= 0) {
                mTrackPoints.remove(i);
            }
        }

        if (mTrackPoints.size() == 0) {
            toggleBubbleVisibility(false);
        } else {
            toggleBubbleVisibility(true);

            // Update path bubble positions
            int stepDistance = Math.max(1, mTrackPoints.size() / mPathBubbles.size());
            int index = 0;
            TrackPoint currentTp = mTrackPoints.get(index);

            for (View vw : mPathBubbles) {
                if (index < mTrackPoints.size()) {
                    currentTp = mTrackPoints.get(index);
                }

                vw.setX(currentTp.x - vw.getLayoutParams().width / 2);
                vw.setY(currentTp.y - vw.getLayoutParams().height / 2);

                index += stepDistance;
            }
        }
    }

    /**
     * Drops all points and hides the bubbles without stopping the loop.
     */
    public void clearCanvas() {
        mTrackPoints.clear();
        toggleBubbleVisibility(false);
    }

    protected void toggleBubbleVisibility(boolean isVisible) {
        for (View bubble : mPathBubbles) {
            bubble.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Clears any pending soft stop and restores bubble alpha that an earlier soft stop may have
     * faded.
     */
    public void startAnimation() {
        mStopAnimationOnEmpty = false;

        for (View view : mPathBubbles) {
            view.setAlpha(PATH_BUBBLE_ALPHA);
        }

        // Posting onto the handler runs the frame loop on the thread that created the view; a loop
        // still pending is removed first, so only one runs.
        mHandler.removeCallbacks(this);
        mHandler.post(this);
    }

    /**
     * force cancels the pending pass at once and leaves the bubbles as they are; otherwise run
     * fades them out and ends on its own.
     */
    public void stopAnimation(boolean force) {
        if (force) {
            mHandler.removeCallbacks(this);
            mStopAnimationOnEmpty = false;
        } else {
            mStopAnimationOnEmpty = true;
        }
    }

    /**
     * Unless a soft stop has emptied the list, run posts itself again right away, so a started
     * loop keeps running even when there are no points.
     */
    public void run() {
        animateOpacity();
        invalidate();

        if (mStopAnimationOnEmpty) {
            for (View bubble : mPathBubbles) {
                float alpha = Math.max(PATH_BUBBLE_MIN_ALPHA, bubble.getAlpha() - PATH_BUBBLE_FADE_INC);
                bubble.setAlpha(alpha);
            }
        }

        if (mStopAnimationOnEmpty && mTrackPoints.size() == 0) {
            toggleBubbleVisibility(false);
        } else {
            mHandler.post(this);
        }
    }

    /**
     * Alpha here only counts down a point's life until removal; it is not applied to any view.
     */
    private class TrackPoint {
        public float x;
        public float y;
        public int alpha;

        public TrackPoint(float x, float y, int alpha) {
            this.x = x;
            this.y = y;
            this.alpha = alpha;
        }
    }
}
