package com.android.inputmethod.keyboard.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A transparent layer added to the window's content view that hosts the key previews of a
 * keyboard view (children placed with ViewLayoutUtils in window coordinates), and draws the
 * floating preview text of a gesture above the keyboard.
 */
public final class PreviewPlacerView extends RelativeLayout {
    private int mKeyboardViewOriginX;
    private int mKeyboardViewOriginY;
    private int mKeyboardViewWidth;
    private int mKeyboardViewHeight;

    private final Paint mTextPaint;
    private final Paint mBackgroundPaint;
    private String mGestureFloatingPreviewText;
    private int mLastPointerX;
    private int mLastPointerY;

    public PreviewPlacerView(final Context context, final AttributeSet attrs) {
        super(context);
        setWillNotDraw(false);

        final float density = context.getResources().getDisplayMetrics().density;
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Align.CENTER);
        mTextPaint.setTextSize(24 * density);
        mTextPaint.setColor(0xFFFFFFFF);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setColor(0xC0000000);
    }

    /**
     * Records where the keyboard view sits in the window, in pixels.
     */
    public void setKeyboardViewGeometry(final int x, final int y, final int w, final int h) {
        mKeyboardViewOriginX = x;
        mKeyboardViewOriginY = y;
        mKeyboardViewWidth = w;
        mKeyboardViewHeight = h;
    }

    /**
     * Shows text above the point (keyboard view coordinates) the gesture last reached; null or
     * empty text hides it.
     */
    public void setGestureFloatingPreviewText(final String text, final int lastX,
            final int lastY) {
        mGestureFloatingPreviewText = text;
        mLastPointerX = lastX;
        mLastPointerY = lastY;
        invalidate();
    }

    public void dismissGestureFloatingPreviewText() {
        setGestureFloatingPreviewText(null, 0, 0);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(mGestureFloatingPreviewText)) {
            return;
        }
        final float textWidth = mTextPaint.measureText(mGestureFloatingPreviewText);
        final float textSize = mTextPaint.getTextSize();
        final float padding = textSize / 2;
        final float height = textSize + padding * 2;
        // Centred on the pointer, kept inside the keyboard's width and above its top row.
        final float halfWidth = textWidth / 2 + padding;
        float centerX = mKeyboardViewOriginX + mLastPointerX;
        centerX = Math.max(mKeyboardViewOriginX + halfWidth,
                Math.min(centerX, mKeyboardViewOriginX + mKeyboardViewWidth - halfWidth));
        final float bottom = Math.max(height,
                mKeyboardViewOriginY + Math.min(mLastPointerY, mKeyboardViewHeight) - padding);
        canvas.drawRect(centerX - halfWidth, bottom - height, centerX + halfWidth, bottom,
                mBackgroundPaint);
        canvas.drawText(mGestureFloatingPreviewText, centerX, bottom - padding
                - mTextPaint.descent(), mTextPaint);
    }
}
