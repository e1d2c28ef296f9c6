/*
 * Shows one suggestion as either an emoji drawable or a text label, centred inside the padding.
 * The image takes priority in onDraw, and the label is drawn only when no drawable is set. Image
 * and text bounds are computed lazily on the next draw and reset to null by the setters that
 * change them. setLabel drops any image, so call setImage after setLabel. lock stops requestLayout
 * from reaching the parent.
 */
package com.quadeno.inputmethod.labankey.suggestions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.quadeno.inputmethod.labankey.PaintBuilder;

public class SuggestionEmojiView extends View {
    private final Paint mPaint;
    private Drawable mEmojiDrawable;
    private String mLabel;
    private Rect mImageBound;
    private Rect mTextBound;
    private boolean isLocked;

    public SuggestionEmojiView(Context context) {
        super(context);
        mPaint = PaintBuilder.newPaint().antiAlias(true).textAlign(Paint.Align.CENTER).build();
    }

    public SuggestionEmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = PaintBuilder.newPaint().antiAlias(true).textAlign(Paint.Align.CENTER).build();
    }

    /**
     * Compares by reference. Passing the same drawable object again does not reset the cached
     * bounds or redraw.
     */
    public void setImage(Drawable drawable) {
        if (drawable != mEmojiDrawable) {
            mEmojiDrawable = drawable;
            mImageBound = null;
            invalidate();
        }
    }

    /**
     * A changed label also discards the drawable, because an image would otherwise hide the new
     * text.
     */
    public void setLabel(String label) {
        if (!TextUtils.equals(label, this.mLabel)) {
            this.mLabel = label;
            mTextBound = null;
            mEmojiDrawable = null;
            this.mImageBound = null;
            invalidate();
        }
    }

    /**
     * The empty label fails the isEmpty check in onDraw, so the view draws nothing.
     */
    public void clear() {
        mLabel = "";
        mTextBound = null;
        mEmojiDrawable = null;
        mImageBound = null;
        invalidate();
    }

    /**
     * Only the text bounds go stale here. No invalidate is made, so the new size shows on the next
     * draw.
     */
    public void setTextSize(int textSize) {
        mPaint.setTextSize(textSize);
        mTextBound = null;
    }

    public void setTextColor(int textColor) {
        mPaint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) >> 1;
        int centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) >> 1;
        if (mEmojiDrawable != null) {
            if (mImageBound == null) {
                mImageBound = new Rect(0, 0,
                        mEmojiDrawable.getIntrinsicWidth(),
                        mEmojiDrawable.getIntrinsicHeight());
                // Only width limits the image. Height is scaled by the same ratio, so the aspect
                // ratio is kept.
                int size = getWidth() - getPaddingLeft() - getPaddingRight();
                if (mImageBound.width() > size) {
                    // Scale the image down to fit the available width
                    float ratio = (float) size / mImageBound.width();
                    // The float product is truncated back to int. With width 80, height 70 and
                    // available width 60, the ratio is 0.75, giving 60 by 52.
                    mImageBound.right *= ratio;
                    mImageBound.bottom *= ratio;
                }
            }
            int left = centerX - (mImageBound.width() >> 1);
                int top = centerY - (mImageBound.height() >> 1);
            canvas.translate(left, top);
            mEmojiDrawable.setBounds(mImageBound);
            mEmojiDrawable.draw(canvas);
            canvas.translate(-left, -top);
        } else if (!TextUtils.isEmpty(mLabel)) {
            // Bounds are measured relative to the baseline, with top negative and bottom at or
            // below zero.
            if (mTextBound == null) {
                mTextBound = new Rect();
                mPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextBound);
            }
            // Places the baseline so the glyph box is centred. For top -20 and bottom 4, the
            // height is 24 and the baseline is centerY+8, spanning centerY-12 to centerY+12.
            canvas.drawText(mLabel, centerX,
                    centerY + (mTextBound.height() >> 1) - mTextBound.bottom,
                    mPaint);
        }
    }

    /*
     * While locked, layout requests are ignored so the view does not change its size.
     * */
    @Override
    public void requestLayout() {
        if (!isLocked) {
            super.requestLayout();
        }
    }

    /**
     * Pair each lock with unLock. A layout request made while locked is dropped, not deferred.
     */
    public void lock() {
        isLocked = true;
    }
    public void unLock() {
        isLocked = false;
    }
}
