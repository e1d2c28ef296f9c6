/*
 * A text key preview that either appears and disappears at once or runs show-up and dismiss
 * animators supplied by KeyPreviewDrawParams. With animation on, each show builds a fresh pair of
 * animators, and the one-shot listeners tie visibility to them: the view becomes visible when the
 * show-up starts and GONE when the dismiss ends.
 */
package com.android.inputmethod.keyboard;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.inputmethod.keyboard.internal.KeyPreviewDrawParams;
import com.quadeno.inputmethod.labankey.ViewAnimHelper;

public class KeyPreviewTextView extends TextView {

    private Animator mShowUpAnimator;
    private Animator mDismissAnimator;

    public KeyPreviewTextView(Context context){
        super(context);
    }

    public KeyPreviewTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showKeyPreviewWithAnimation(KeyPreviewDrawParams params, boolean previewAnimBtnDelete) {
        if (!previewAnimBtnDelete) {
            setVisibility(VISIBLE);
        } else {
            // Both animators are built here, so an animated dismiss relies on an earlier animated
            // show having set them.
            mShowUpAnimator = createShowUpAnimator(params);
            mDismissAnimator = createDismissAnimator(params);
            startShowUp();
        }
    }

    public void dismissKeyPreview(boolean previewAnimBtnDelete) {
        if (previewAnimBtnDelete) {
            startDismiss();
        } else {
            setVisibility(GONE);
        }
    }

    private void startShowUp() {
        mShowUpAnimator.start();
    }

    private void startDismiss() {
        // A show-up that is still running is cancelled first, so the two animations do not
        // overlap.
        if (mShowUpAnimator.isRunning())
            mShowUpAnimator.cancel();

        mDismissAnimator.start();
    }

    private Animator createShowUpAnimator(KeyPreviewDrawParams params) {
        Animator showUpAnimator = params.createShowUpAnimator(this);
        showUpAnimator.addListener(showingAnimatorListener);
        return showUpAnimator;
    }

    private Animator createDismissAnimator(KeyPreviewDrawParams params) {
        Animator dismissAnimator = params.createDismissAnimator(this);
        dismissAnimator.addListener(dismissAnimatorListener);
        return dismissAnimator;
    }

    private ViewAnimHelper.AnimatorListenerImpl showingAnimatorListener = new ViewAnimHelper.AnimatorListenerImpl() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Removing itself makes the listener fire once per animator, even if that animator is
            // started again.
            animation.removeListener(this);
            setVisibility(VISIBLE);
        }
    };

    private ViewAnimHelper.AnimatorListenerImpl dismissAnimatorListener = new ViewAnimHelper.AnimatorListenerImpl() {
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeListener(this);
            // Passing false only sets the view to GONE, so this does not start another dismiss
            // animation.
            dismissKeyPreview(false);
        }
    };
}
