/*
 * Holds key preview sizing, background and linger values read from keyboard view attributes, and
 * hands out show-up and dismiss animators for a preview view. Each kind of animator comes from one
 * of two sources. One is an animator loaded from an external keyboard theme through
 * updateExternalAnimator, used while its flag is set and it is non-null. The other is a built-in
 * animator inflated from a resource id and cached for reuse. Show-up animators always get the
 * decelerating interpolator and dismiss animators the accelerating one.
 */
package com.android.inputmethod.keyboard.internal;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.labankey.CrashLogger;

/**
 * This class holds key preview drawing parameters and creates the key preview animators.
 */
public final class KeyPreviewDrawParams {
    public int mPreviewVisibleHeight;
    public int mPreviewVisibleOffset;

    public int mPreviewVisibleWidth;
    public final int mPreviewHeight;
    public int mPreviewOffset;
    public int mLingerTimeout;
    public Drawable mKeyPreviewBackground;

    /**
     * Static constants, so every instance and every animator it hands out shares the same two
     * interpolator objects.
     */
    private final static AccelerateInterpolator ACCELERATE_INTERPOLATOR =
            new AccelerateInterpolator();
    private final static DecelerateInterpolator DECELERATE_INTERPOLATOR =
            new DecelerateInterpolator();

    /**
     * Starts as the keyboard view attribute, or 0 when that is absent, and is replaced by a
     * theme-supplied id only when a theme update loads successfully.
     */
    private int mShowUpAnimatorResId;
    private int mDismissAnimatorResId;

    // True if a key preview show-up animation is defined by an external keyboard theme.
    private boolean mIsShowUpAnimationDefinedByExternalTheme;
    // True if a key preview dismissal animation is defined by an external keyboard theme.
    private boolean mIsDismissAnimationDefinedByExternalTheme;

    private Animator mExternalShowUpAnimator;
    private Animator mExternalDismissAnimator;
    private Animator mBuiltInShowUpAnimator;
    private Animator mBuiltInDismissAnimator;

    /**
     * Dimensions come back in pixels and each missing attribute falls back to 0, except the
     * background, which is null when the attribute is not defined.
     */
    public KeyPreviewDrawParams(final TypedArray keyboardViewAttr) {
        mPreviewOffset = keyboardViewAttr.getDimensionPixelOffset(
                R.styleable.KeyboardView_keyPreviewOffset, 0);
        mPreviewHeight = keyboardViewAttr.getDimensionPixelSize(
                R.styleable.KeyboardView_keyPreviewHeight, 0);
        mKeyPreviewBackground = keyboardViewAttr.getDrawable(
                R.styleable.KeyboardView_keyPreviewBackground);
        mLingerTimeout = keyboardViewAttr.getInt(
                R.styleable.KeyboardView_keyPreviewLingerTimeout, 0);
        mShowUpAnimatorResId = keyboardViewAttr.getResourceId(
                R.styleable.KeyboardView_keyPreviewShowUpAnimator, 0);
        mDismissAnimatorResId = keyboardViewAttr.getResourceId(
                R.styleable.KeyboardView_keyPreviewDismissAnimator, 0);

        mIsShowUpAnimationDefinedByExternalTheme = false;
        mIsDismissAnimationDefinedByExternalTheme = false;
        mExternalShowUpAnimator = null;
        mExternalDismissAnimator = null;
    }

    /**
     * The external animator is one instance retargeted on every call, so a second call moves it to
     * the newer view.
     */
    public Animator createShowUpAnimator(final View targetView) {
        if (mIsShowUpAnimationDefinedByExternalTheme && mExternalShowUpAnimator != null) {
            mExternalShowUpAnimator.setTarget(targetView);
            mExternalShowUpAnimator.setInterpolator(DECELERATE_INTERPOLATOR);
            return mExternalShowUpAnimator;
        }

        // Reuse the built-in animator unless it is still running.
        if (mBuiltInShowUpAnimator == null || mBuiltInShowUpAnimator.isRunning()) {
            Animator animator = AnimatorInflater.loadAnimator(targetView.getContext(),
                    mShowUpAnimatorResId);
            animator.setInterpolator(DECELERATE_INTERPOLATOR);
            mBuiltInShowUpAnimator = animator;
        }

        mBuiltInShowUpAnimator.setTarget(targetView);
        return mBuiltInShowUpAnimator;
    }

    /**
     * Mirrors createShowUpAnimator, but uses the dismiss resource id and the accelerating
     * interpolator.
     */
    public Animator createDismissAnimator(final View targetView) {
        if (mIsDismissAnimationDefinedByExternalTheme && mExternalDismissAnimator != null) {
            mExternalDismissAnimator.setTarget(targetView);
            mExternalDismissAnimator.setInterpolator(ACCELERATE_INTERPOLATOR);
            return mExternalDismissAnimator;
        }

        // Reuse the built-in animator unless it is still running.
        if (mBuiltInDismissAnimator == null || mBuiltInDismissAnimator.isRunning()) {
            Animator animator = AnimatorInflater.loadAnimator(targetView.getContext(),
                    mDismissAnimatorResId);
            animator.setInterpolator(ACCELERATE_INTERPOLATOR);
            mBuiltInDismissAnimator = animator;
        }

        mBuiltInDismissAnimator.setTarget(targetView);
        return mBuiltInDismissAnimator;
    }

    /**
     * Show-up and dismiss are updated independently, so a failed load of one leaves the other's
     * result in place.
     */
    public void updateExternalAnimator(final ExternalKeyboardTheme externalTheme) {
        updateShowUpAnimation(externalTheme);
        updateDismissAnimation(externalTheme);
    }

    private void updateDismissAnimation(final ExternalKeyboardTheme externalTheme) {
        // The current id is passed as the default, so a theme without this entry yields the same
        // id and the method returns early, leaving the flag and any previously loaded external
        // animator unchanged.
        final int prevDismissAnimResId = mDismissAnimatorResId;
        mDismissAnimatorResId = externalTheme.getAnimatorId(
                "exKeyPreviewDismissAnimator", mDismissAnimatorResId);
        if (prevDismissAnimResId == mDismissAnimatorResId) {
            // The dismiss animator id is not changed.
            return;
        }
        // The flag is set before loading so the catch can clear it. On failure the old id is
        // restored, so a later update with the same theme sees a changed id again and retries the
        // load.
        mIsDismissAnimationDefinedByExternalTheme = true;
        try {
            mExternalDismissAnimator =
                    externalTheme.getThemeObj().loadAnimator(mDismissAnimatorResId);
        } catch (Exception e) {
            CrashLogger.logException(e);
            mIsDismissAnimationDefinedByExternalTheme = false;
            mDismissAnimatorResId = prevDismissAnimResId;
        }
    }

    private void updateShowUpAnimation(final ExternalKeyboardTheme externalTheme) {
        // Same flow as updateDismissAnimation, applied to the show-up id, flag and external
        // animator.
        final int prevShowUpAnimResId = mShowUpAnimatorResId;
        mShowUpAnimatorResId = externalTheme.getAnimatorId(
                "exKeyPreviewShowUpAnimator", mShowUpAnimatorResId);
        if (prevShowUpAnimResId == mShowUpAnimatorResId) {
            // The show-up animator id is not changed.
            return;
        }

        mIsShowUpAnimationDefinedByExternalTheme = true;
        try {
            mExternalShowUpAnimator =
                    externalTheme.getThemeObj().loadAnimator(mShowUpAnimatorResId);
        } catch (Exception e) {
            CrashLogger.logException(e);
            mIsShowUpAnimationDefinedByExternalTheme = false;
            mShowUpAnimatorResId = prevShowUpAnimResId;
        }
    }
}
