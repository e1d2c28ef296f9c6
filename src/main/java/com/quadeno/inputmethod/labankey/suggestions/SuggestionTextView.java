/*
 * Draws its text through its own centred StaticLayout instead of TextView's layout, and sizes
 * itself only from the measure specs. setText only stores the text. The layout is rebuilt in
 * onDraw when a setter has marked it dirty or when the view width has changed. A bottom compound
 * drawable is painted centred along the bottom edge as an indicator. Locking suppresses layout
 * requests.
 */
package com.quadeno.inputmethod.labankey.suggestions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class SuggestionTextView extends TextView {
    private CharSequence mText;
    private StaticLayout mLayout;
    private boolean mDirty;
    private boolean isLocked;

    public SuggestionTextView(Context context) {
        super(context);
    }

    public SuggestionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text content never affects size, so the view takes whatever the parent's specs give it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!TextUtils.isEmpty(mText)) {
            // mDirty is set by setText before any text exists, so the short-circuit keeps the null
            // mLayout from being read on the first draw.
            if (mDirty || mLayout.getWidth() != getWidth() + 10) {
                // The layout is 10 px wider than the view. It is then shifted left by 5 so the
                // overflow is split evenly and the centre stays put: width 100 gives a layout from
                // -5 to 105, centred at 50.
                mLayout = new StaticLayout(mText, getPaint(),
                        getWidth() + 10,
                        Layout.Alignment.ALIGN_CENTER,
                        1.f, 0, true);
                mDirty = false;
            }

            int top = (getHeight() - mLayout.getHeight()) >> 1;
            canvas.translate(-5, top);
            mLayout.draw(canvas);
            canvas.translate(5, -top);

            drawMoreSuggestionIndic(canvas);
        }
    }

    private void drawMoreSuggestionIndic(Canvas canvas) {
        final Drawable[] drawables = getCompoundDrawables();
        // Index 3 of getCompoundDrawables is the bottom drawable. It draws with its own existing
        // bounds, only translated.
        if (drawables[3] != null) {
            Drawable hintDrawable = drawables[3];
            // For width 100 and a 20 px drawable, left is 40, so the drawable is centred.
            final int left = (getWidth() - hintDrawable.getIntrinsicWidth()) >> 1;
            final int top = getHeight() - getPaddingBottom() - hintDrawable.getIntrinsicHeight();

            canvas.translate(left, top);
            hintDrawable.draw(canvas);
            canvas.translate(-left, -top);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Skips super, so TextView's own text stays unchanged and only this view's layout renders
        // mText.
        mText = text;
        mDirty = true;
        invalidate();
    }

    @Override
    public void setTextColor(@ColorInt int color) {
        // The StaticLayout keeps a reference to this same paint.
        getPaint().setColor(color);
        mDirty = true;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        mDirty = true;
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
     * While locked, text changes still redraw, because invalidate is not blocked.
     */
    public void lock() {
        isLocked = true;
    }
    public void unLock() {
        isLocked = false;
    }
}
