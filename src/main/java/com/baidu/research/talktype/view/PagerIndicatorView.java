/*
 * Draws mSize dots in one horizontal row centred in the view, with the dot at mPosition in the
 * selected colour. Each setter stores its value and calls invalidate so the next onDraw shows it.
 */
package com.baidu.research.talktype.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.research.talktype.R;

/**
 * A row of page dots; the dot of the current page is highlighted.
 */
public class PagerIndicatorView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mSize;
    private int mPosition;

    public PagerIndicatorView(Context context) {
        super(context);
    }

    public PagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        mSize = size;
        invalidate();
    }

    public void setPosition(int position) {
        mPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pages nothing is drawn; a position outside 0..mSize-1 highlights no dot.
        if (mSize == 0) {
            return;
        }
        // Radius is 4 dp and centres are 16 dp apart, leaving 8 dp between dots.
        float radius = getResources().getDisplayMetrics().density * 4;
        float step = radius * 4;
        // Centres the row: width 200 px at density 1 with 3 dots gives x = (200 - 32) / 2 = 84, so
        // the centres are 84, 100 and 116.
        float x = (getWidth() - step * (mSize - 1)) / 2f;
        for (int i = 0; i < mSize; i++) {
            mPaint.setColor(getResources().getColor(i == mPosition
                    ? R.color.pager_dot_selected_color : R.color.pager_dot_color));
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
        }
    }
}
