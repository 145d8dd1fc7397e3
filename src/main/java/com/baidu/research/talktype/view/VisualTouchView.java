/*
 * Shows a touch bubble at each touch point that grows and fades out. Every touch event adds a
 * point with a duration of 100. A Handler loop running this Runnable lowers every duration by 10
 * per pass, redraws, and drops points that reach zero. onDraw sizes and fades the theme's
 * touchBubble drawable from each point's remaining duration.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.android.inputmethod.keyboard.KeyboardTheme;
import com.baidu.research.talktype.R;

import java.util.ArrayList;

public class VisualTouchView extends View implements Runnable {

    private Handler mHandler;
    private ArrayList<VisualTouchViewPoint> mTouchPoints;
    private Paint mPaint;
    private AttributeSet mAttrs;
    private int mDefStyle;
    private static int DEFAULT_DURATION = 100;
    private static int DEFAULT_DURATION_DEC = 10;
    private static int MIN_SIZE = 40;
    private static int MAX_SIZE = 80;

    private Drawable mTouchDrawable;

    public VisualTouchView(Context context) {
        super(context);
    }

    public VisualTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mAttrs = attrs;
    }

    public VisualTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mAttrs = attrs;
        this.mDefStyle = defStyleAttr;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The point list, handler and drawable are created only here, so touch and draw calls rely
        // on the view having been inflated from a layout.
        mTouchPoints = new ArrayList<>();
        mHandler = new Handler();
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.colorPrimary));
        // The current keyboard theme's style is the fallback style resource, so touchBubble comes
        // from the theme when neither the attributes nor defStyle set it.
        KeyboardTheme theme = KeyboardTheme.getKeyboardTheme(getContext());
        TypedArray viewAttr = getContext().obtainStyledAttributes(
                mAttrs,
                R.styleable.KeyboardTheme,
                mDefStyle,
                theme.mStyleId);
        mTouchDrawable = viewAttr.getDrawable(R.styleable.KeyboardTheme_touchBubble);
        viewAttr.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        mTouchPoints.add(new VisualTouchViewPoint((int) event.getX(), (int) event.getY(), DEFAULT_DURATION));
        // A pending run is removed before posting, so only one animation loop runs however many
        // events arrive. Returning false leaves the event for other views.
        mHandler.removeCallbacks(this);
        mHandler.post(this);
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (VisualTouchViewPoint tp : mTouchPoints) {
            // r falls from 1 to 0 as the duration runs out; at duration 60, r is 0.6, the diameter
            // is 40 + 40 * 0.4 = 56 dp, the half-size is 28 dp, and alpha is 153.
            float r = (float) tp.duration / (float) DEFAULT_DURATION;
            float animateSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    (int) (MIN_SIZE + (MAX_SIZE - MIN_SIZE) * (1 - r)),
                    getResources().getDisplayMetrics()) / 2f;
            int l = (int) (tp.x - animateSize);
            int t = (int) (tp.y - animateSize);
            int r2 = (int) (tp.x + animateSize);
            int b = (int) (tp.y + animateSize);
            // The one shared drawable is re-bounded for each point, so the points are drawn one
            // after another, each with its own bounds and alpha.
            Drawable d = mTouchDrawable;
            d.setBounds(l, t, r2, b);
            d.setAlpha((int) (255f * r));
            d.draw(canvas);
        }
    }

    protected void animateFrame() {
        // Walks backwards so removing an entry does not shift the ones still to be visited; a
        // point lasts ten passes.
        for (int i = mTouchPoints.size() - 1; i >= 0; i--) {
            VisualTouchViewPoint tp = mTouchPoints.get(i);
            tp.duration = Math.max(0, tp.duration - DEFAULT_DURATION_DEC);
            if (tp.duration <= 0) {
                mTouchPoints.remove(i);
            }
        }
    }

    @Override
    public void run() {
        animateFrame();
        invalidate();
        // The loop reposts itself only while points remain and stops once the last one is removed.
        if (this.mTouchPoints.size() > 0) {
            mHandler.post(this);
        }
    }

    class VisualTouchViewPoint {
        public int x;
        public int y;
        public int duration;

        VisualTouchViewPoint(int x, int y, int duration) {
            this.x = x;
            this.y = y;
            this.duration = duration;
        }
    }
}
