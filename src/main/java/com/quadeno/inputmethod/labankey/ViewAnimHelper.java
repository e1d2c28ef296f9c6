/*
 * Static helpers that build Android property animators for a view's alpha, translation, scale and
 * rotation, each with a preset duration and interpolator. The helpers also cover grouping
 * animators into sets, a pre-draw hook, summing child heights and playing a one-shot sound. The
 * animators are returned unstarted, so a caller can group them with playTogether or
 * playSequentially, or override setDuration or setInterpolator, before calling start. The "To"
 * variants read the view's current property value as their start point, so an interrupted
 * animation continues from where the view is and does not jump.
 */
package com.quadeno.inputmethod.labankey;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ViewAnimHelper {

    public static final int DURATION_SHORT = 250;
    public static final int DURATION_LONG = 400;

    /**
     * Runs the runnable once, just before the view's next draw, when layout has already assigned
     * sizes and positions.
     */
    public static void animateOnPreDraw(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener before running makes the hook one-shot; without this it
                // would fire on every frame.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                // Returning false cancels this draw pass, so the frame with the state set by the
                // runnable is drawn instead of a stale one.
                return false;
            }
        });
    }

    /**
     * Uses ofInt with the property name "alpha", so the target needs a setAlpha(int) method, for
     * example a Drawable with a range of 0 to 255, and not a View's float alpha.
     */
    public static Animator alpha(Object target, int duration, int... values) {
        ValueAnimator animator = ObjectAnimator.ofInt(target, "alpha", values);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator()); // Default
        return animator;
    }

    public static Animator alphaTo(View view, int duration, float toAlpha) {
        // Starting from view.getAlpha() means a fade to 1f from 0.4f animates 0.4 to 1 rather than
        // restarting at 0.
        ValueAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), toAlpha);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator()); // Default
        return animator;
    }

    public static Animator translateY(View view, int duration, float... values) {
        ValueAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, values);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator()); // Default
        return animator;
    }

    /**
     * The int toY is widened to float, and the start is the current translation.
     */
    public static Animator translateYTo(View view, int duration, int toY) {
        return translateY(view, duration, view.getTranslationY(), toY);
    }

    public static Animator scaleY(View view, int duration, float... values) {
        ValueAnimator animator = ObjectAnimator.ofFloat(view, View.SCALE_Y, values);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator()); // Default
        return animator;
    }

    public static Animator scaleYTo(View view, int duration, float toScaleY) {
        return scaleY(view, duration, view.getScaleY(), toScaleY);
    }

    public static Animator scaleX(View view, int duration, float... values) {
        ValueAnimator animator = ObjectAnimator.ofFloat(view, View.SCALE_X, values);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator()); // Default
        return animator;
    }

    public static Animator scaleXTo(View view, int duration, float toScaleX) {
        return scaleX(view, duration, view.getScaleX(), toScaleX);
    }

    public static Animator rotate(View view, int duration, float... degree) {
        ValueAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, degree);
        animator.setDuration(duration);
        // Rotation decelerates only, unlike the accelerate-decelerate curve used by the other
        // helpers.
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    public static Animator rotateTo(View view, int duration, float degree) {
        return rotate(view, duration, view.getRotation(), degree);
    }

    /**
     * A set's duration defaults to its children's own durations; calling setDuration on the set
     * instead applies one duration to every child.
     */
    public static Animator playTogether(Animator... animators) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        return animatorSet;
    }

    public static Animator playSequentially(Animator... animators) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        return animatorSet;

    }

    public static Animator setDuration(Animator animator, int duration) {
        animator.setDuration(duration);
        return animator;
    }

    public static Animator setInterpolator(Animator animator, TimeInterpolator timeInterpolator) {
        animator.setInterpolator(timeInterpolator);
        return animator;
    }

    public static class AnimatorListenerImpl implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Sums the current heights of the direct children, so the result is 0 before layout or when
     * there are no children.
     */
    public static int countChildHeight(ViewGroup viewGroup) {
        int out = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            out += viewGroup.getChildAt(i).getHeight();
        }
        return out;
    }

    /**
     * Plays a raw resource scaled to the ring stream volume, and any failure is caught and
     * ignored.
     */
    public static void playSound(Context context, int resId) {
        try {
            MediaPlayer mp = MediaPlayer.create(context, resId);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // The float cast prevents integer division: a ring volume of 5 with a maximum of 7
            // gives 0.714 for both channels, where int division would give 0.
            float volume = currentVolume / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            mp.setVolume(volume, volume);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        } catch (Throwable t) {
        }
    }
}
