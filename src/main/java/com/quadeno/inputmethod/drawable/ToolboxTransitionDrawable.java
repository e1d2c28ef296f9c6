/*
 * Cross-fades between two drawables by shrinking the outgoing one and growing the incoming one
 * about the centre of the bounds. animateTo moves the current incoming drawable into the outgoing
 * slot and installs the new one at the same bounds. It then runs a 0-to-1 ValueAnimator whose
 * updates store the fraction and invalidate, and draw reads that fraction to decide what to paint.
 * Intrinsic width and height are whatever setSize last stored, and are -1 before any call.
 */
package com.quadeno.inputmethod.drawable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quadeno.inputmethod.CompatUtils;

public class ToolboxTransitionDrawable extends BoringDrawable {
    /**
     * Slot 0 is the drawable being scaled out and slot 1 the one being scaled in; animateTo is the
     * only code here that fills them.
     */
    protected final Drawable[] mDrawables = {null, null};

    protected int[] mCenterPoint = {0, 0};
    /**
     * At exactly 0 only slot 0 is drawn and at exactly 1 only slot 1; any value in between draws
     * both, scaled.
     */
    protected float mAnimatingValue = 0f;
    protected int mHeight = -1;
    protected int mWidth = -1;
    private final Context mContext;
    private ValueAnimator mAnimator;

    protected ToolboxTransitionDrawable(Context context) {
        mContext = context;
    }

    /*
     * Note: We expect mDrawables[0] != null || mDrawables[1] != null in this method
     */
    @Override
    public void draw(final Canvas canvas) {
        final Drawable scaleOut = mDrawables[0];
        final Drawable scaleIn = mDrawables[1];

        if (mAnimatingValue == 0f) {
            scaleOut.draw(canvas);
        } else if (mAnimatingValue == 1f) {
            scaleIn.draw(canvas);
        } else {
            // The two scales always sum to 1, e.g. at 0.3 the outgoing drawable is drawn at 70%
            // size and the incoming one at 30%.
            final float scaleOutValue = 1f - mAnimatingValue;
            final float scaleInValue = mAnimatingValue;

            // Each save/restore pair confines its scale to one drawable, so the second scale does
            // not compound on the first.
            canvas.save();
            canvas.scale(scaleOutValue, scaleOutValue, mCenterPoint[0], mCenterPoint[1]);
            scaleOut.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.scale(scaleInValue, scaleInValue, mCenterPoint[0], mCenterPoint[1]);
            scaleIn.draw(canvas);
            canvas.restore();
        }
    }

    public void animateTo(final Drawable to) {
        // Replace scaleOut drawable by current scaleIn drawable
        if (mDrawables[1] != null) {
            mDrawables[0] = mDrawables[1];
        }

        // The new drawable gets the current bounds here because setBounds only forwards to
        // drawables already sitting in the slots.
        to.setBounds(getBounds());
        mDrawables[1] = to;

        // Above a year class of 2010 the change is animated; otherwise it jumps straight to
        // showing only the new drawable.
        if (CompatUtils.getYearClass(mContext) > 2010) {
            if (mAnimator != null) {
                // Cancelling first stops an older animator from writing mAnimatingValue alongside
                // the new one.
                mAnimator.cancel();
            }
            final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            mAnimator = animator;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mAnimatingValue = (float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
            animator.setDuration(300 /* ms */).start();
        } else {
            mAnimatingValue = 1f;
            invalidateSelf();
        }
    }

    /**
     * Returns true only when the size actually changed, so the caller can skip work on a repeat.
     */
    public boolean setSize(int w, int h) {
        if (mWidth == w && mHeight == h) {
            return false;
        }
        mWidth = w;
        mHeight = h;
        return true;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        // The centre of the bounds, e.g. 200x100 bounds at the origin give a pivot of (100, 50).
        mCenterPoint[0] = bounds.centerX();
        mCenterPoint[1] = bounds.centerY();
    }

    @Override
    public void setBounds(Rect bounds) {
        // Children are kept at the same bounds as this drawable so both scale around the same
        // centre point.
        super.setBounds(bounds);
        if (mDrawables[0] != null)
            mDrawables[0].setBounds(bounds);
        if (mDrawables[1] != null)
            mDrawables[1].setBounds(bounds);
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }
}
