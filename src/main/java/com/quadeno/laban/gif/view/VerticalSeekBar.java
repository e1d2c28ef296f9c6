package com.quadeno.laban.gif.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright: the least value at the bottom, the most at the top. It is a
 * horizontal seek bar turned a quarter left, so its width and height swap places, and touches are
 * turned into progress here.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * The progress at a height in the view. Turned, the bar's left padding lies at the bottom and
     * its right padding at the top.
     */
    int progressAt(float y) {
        final int track = getHeight() - getPaddingLeft() - getPaddingRight();
        if (track <= 0) {
            return 0;
        }
        final float fraction = (getHeight() - getPaddingLeft() - y) / track;
        return Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                updateProgress(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                updateProgress(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                updateProgress(event.getY());
                // Falls through to end the drag.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void updateProgress(float y) {
        setProgress(progressAt(y));
        // Places the thumb again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
