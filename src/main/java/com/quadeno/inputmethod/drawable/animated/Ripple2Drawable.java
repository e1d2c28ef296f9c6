/*
 * Draws one stroked white circle at each touch-down that grows and fades over 300 ms.
 * processMotionEvent adds a ripple to mAnimatings and starts animate() if no animation is running;
 * this drawable sets no limit on how many ripples exist. Each Ripple comes from getRecycled() or
 * is newly built, and init records its position and start time. step derives radius and alpha from
 * elapsed wall-clock time and returns false once the duration has passed, and draw paints the
 * circle.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.quadeno.inputmethod.labankey.PaintBuilder;

class Ripple2Drawable extends AnimatedDrawable<Ripple2Drawable.Ripple> {

    /*package*/Ripple2Drawable(Context context) {
        super(context);
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touch-down creates a ripple; moves and other actions are ignored but still
                // return true.
                mAnimatings.add(createRipple(me.getX(), me.getY()));
                if (!mAnimating) {
                    animate();
                }
                break;

            default:
                break;
        }

        return true;
    }

    private Ripple createRipple(float x, float y) {
        Ripple ripple = getRecycled();
        if (ripple == null) {
            ripple = new Ripple();
        }
        ripple.init(x, y);
        return ripple;
    }

    /*package*/ static class Ripple implements Animatable {

        /**
         * One Paint is shared by every ripple; draw sets its alpha right before drawing, so each
         * circle gets its own alpha whatever the drawing order.
         */
        private static final Paint RECYCLE = PaintBuilder.newPaint()
                .antiAlias(true)
                .color(0xFFFFFFFF)
                .style(Paint.Style.STROKE)
                .strokeSize(1.5f * Resources.getSystem().getDisplayMetrics().density)
                .build();

        private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

        /**
         * The radius eases from 65dp to 80dp while alpha falls from 75 to 0.
         */
        private final float mStartRadius = 65.0f * Resources.getSystem().getDisplayMetrics().density;
        private final float mTargetRadius = 80.0f * Resources.getSystem().getDisplayMetrics().density;

        private final int mStartAlpha = 75;
        private final float mDuration = 300;

        private long mStartTime;
        private float mX;
        private float mY;
        private float mCurrentRadius;
        private int mCurrentAlpha;

        /*package*/ void init(float x, float y) {
            mStartTime = System.currentTimeMillis();
            mX = x;
            mY = y;
        }

        @Override
        public boolean step() {
            // Elapsed time, not a frame count, sets the progress, so a ripple lasts 300 ms
            // whatever the frame rate.
            final long animatedTime = System.currentTimeMillis() - mStartTime;
            if (animatedTime >= mDuration) {
                return false;
            } else {
                // At 150 ms the fraction is 0.5, and the decelerate curve 1-(1-t)² turns it into
                // 0.75, giving a radius of 76.25dp and an alpha of 75-56.25, truncated to 18.
                final float interpolation = INTERPOLATOR.getInterpolation(animatedTime / mDuration);
                mCurrentRadius = mStartRadius + (mTargetRadius - mStartRadius) * interpolation;
                mCurrentAlpha = (int) (mStartAlpha - mStartAlpha * interpolation);
                return true;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            RECYCLE.setAlpha(mCurrentAlpha);
            canvas.drawCircle(mX, mY, mCurrentRadius, RECYCLE);
        }
    }
}
