/*
 * Shows one of two drawables, an icon or a second-state image, and swaps between them. Subclasses
 * decide when to swap by implementing checkToSwitchState, which runs on every visibility change.
 * The show methods change the view only on the main thread and keep mIsSecondStateShown in step.
 * isSelected reports true while the second state is displayed. A color filter applies to both
 * drawables unless the style turns second-state filtering off.
 */
package com.quadeno.labankey.settings.ui.custom.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quadeno.customviews.TabImageButton;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;

/**
 * Image Button that automatically switches between its original drawable and a second-state drawable.
 */
public abstract class AutoChangeStateImageButton extends TabImageButton {
    /**
     * Icon for the original state. It is mutated so that filters set on it do not spread to other
     * users of the same resource drawable.
     */
    protected Drawable mSrcIconDrawable;
    protected Drawable mSrcSecondStateDrawable;
    protected ColorFilter mCurrentColorFilter;
    protected boolean mIsSecondStateShown;
    /**
     * Read from filterSecondStateColor, default true. It decides whether setColorFilter also tints
     * the second-state drawable.
     */
    protected boolean mFilterSecondStateColor;

    public AutoChangeStateImageButton(Context context) {
        super(context);
    }

    public AutoChangeStateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoChangeStateImageButtonStyle, 0, 0);
        mSrcSecondStateDrawable = typedArray.getDrawable(R.styleable.AutoChangeStateImageButtonStyle_srcSecondState).mutate();
        mFilterSecondStateColor = typedArray.getBoolean(R.styleable.AutoChangeStateImageButtonStyle_filterSecondStateColor, true);
        typedArray.recycle();
        // Read after super() so that the image the parent constructor already applied becomes the
        // original-state icon.
        mSrcIconDrawable = getDrawable().mutate();
    }

    public AutoChangeStateImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mSrcIconDrawable.setColorFilter(cf);
        if (mFilterSecondStateColor && mSrcSecondStateDrawable != null) {
            mSrcSecondStateDrawable.setColorFilter(cf);
        }

        mCurrentColorFilter = cf;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        checkToSwitchState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    abstract protected void checkToSwitchState();

    protected void showSecondStateDrawable() {
        showSecondStateDrawable(mSrcSecondStateDrawable);
    }

    /**
     * The stored second-state drawable is replaced even when nothing can be shown. Display and the
     * flag change only if the drawable is non-null and the call is on the main thread.
     */
    protected void showSecondStateDrawable(Drawable drawable) {
        mSrcSecondStateDrawable = drawable;
        if (hasSecondState() && LabanKeyUtils.isInMainThread()) {
            setImageDrawable(mSrcSecondStateDrawable);
            mIsSecondStateShown = true;
        }
    }

    /**
     * Off the main thread nothing changes. When not activated, the button is dimmed to 30% alpha,
     * and NoticeIconImageButton resets the alpha to 1 straight after.
     */
    protected void showOriginalDrawable() {
        if (LabanKeyUtils.isInMainThread()) {
            setImageDrawable(mSrcIconDrawable);
            mIsSecondStateShown = false;
            if (!isActivated()) {
                setAlpha(0.3f);
            }
        }
    }

    protected boolean hasSecondState() {
        return mSrcSecondStateDrawable != null;
    }

    /**
     * Keeps the button reading as selected while the second state is shown, even if the selected
     * flag itself is false.
     */
    @Override
    public boolean isSelected() {
        return super.isSelected() || mIsSecondStateShown;
    }

    /**
     * Only replaces the stored reference; the displayed image changes on the next
     * showOriginalDrawable, and no color filter is applied here.
     */
    public void setSrcIconDrawable(Drawable srcIconDrawable) {
        mSrcIconDrawable = srcIconDrawable;
    }
}
