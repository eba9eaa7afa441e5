/*
 * Draws a grey full ring with a coloured arc over it that covers mProgress percent, and writes the
 * percentage in the centre. setProgress animates mProgress over half a second and redraws on each
 * step. setCircleProgressColor changes the arc colour and redraws.
 */
package com.cynerix.bmsmate;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to a level from 0 to 100, with the level written in its middle.
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;
    private static final long ANIMATION_DURATION = 500;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mCircleProgressColor = Color.GREEN;
    /**
     * Level drawn by onDraw; each animation step started by setProgress sets it.
     */
    int mProgress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleProgressColor(int color) {
        mCircleProgressColor = color;
        invalidate();
    }

    /**
     * Moves the ring from the old level to the new one.
     */
    public void setProgress(int from, int to) {
        // ofInt yields whole numbers, so the text always shows an integer percent.
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            mProgress = (int) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side and the ring is inset by one stroke. On a
        // 200×200 view the stroke is 20, the radius 80 and the oval spans 20..180. The stroke is
        // centred on the path, so the ring's outer edge ends 10 px inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(mCircleProgressColor);
        // The arc starts at -90 degrees, the top, and sweeps clockwise: mProgress 25 gives 90
        // degrees and 100 the full circle.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(radius / 2);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text's height is centred on cy.
        canvas.drawText(mProgress + "%", cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
