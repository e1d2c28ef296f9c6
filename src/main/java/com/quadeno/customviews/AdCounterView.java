package com.quadeno.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Countdown of the time an ad has left on screen: a ring that empties as the time runs out, around
 * the seconds left. It counts from the start time (a System.currentTimeMillis value) over the
 * display time, and draws nothing while the start time is 0 or the time is up.
 */
public class AdCounterView extends View {
    private static final long REFRESH_INTERVAL_MS = 100;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();
    private long mStartTime;
    private long mDisplayTimeMillis;

    public AdCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(1.5f * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setCounterColor(0xFF808080);
    }

    public void setCounterColor(int color) {
        mRingPaint.setColor(color);
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
        invalidate();
    }

    public void setDisplayTimeMillis(long displayTimeMillis) {
        mDisplayTimeMillis = displayTimeMillis;
        invalidate();
    }

    /**
     * Milliseconds left at the given time, 0 when not counting.
     */
    long getRemainingMillis(long now) {
        if (mStartTime <= 0 || mDisplayTimeMillis <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(mDisplayTimeMillis, mStartTime + mDisplayTimeMillis - now));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final long remaining = getRemainingMillis(System.currentTimeMillis());
        if (remaining <= 0) {
            return;
        }
        final float inset = mRingPaint.getStrokeWidth();
        final float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        final float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mRingBounds.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        // The ring starts full at the top and empties clockwise.
        canvas.drawArc(mRingBounds, -90, 360f * remaining / mDisplayTimeMillis, false, mRingPaint);
        mTextPaint.setTextSize(size / 2);
        final String seconds = String.valueOf((remaining + 999) / 1000);
        canvas.drawText(seconds, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        postInvalidateDelayed(REFRESH_INTERVAL_MS);
    }
}
