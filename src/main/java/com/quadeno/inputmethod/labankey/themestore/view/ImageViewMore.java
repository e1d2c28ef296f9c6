package com.quadeno.inputmethod.labankey.themestore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The "more" button of a theme in a store row. Without an image of its own it draws the three
 * vertical dots of an overflow menu, in a dark grey.
 */
public class ImageViewMore extends ImageView {
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageViewMore(Context context) {
        this(context, null);
    }

    public ImageViewMore(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDotPaint.setColor(0xFF757575);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            return;
        }
        final float density = getResources().getDisplayMetrics().density;
        final float radius = 2 * density;
        final float gap = 6 * density;
        final float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = -1; i <= 1; i++) {
            canvas.drawCircle(cx, cy + i * gap, radius, mDotPaint);
        }
    }
}
