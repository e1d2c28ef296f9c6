/*
 * Draws stroked white circles that expand from touch points and then fade out. A ripple is created
 * on touch-down and, at most once every 150 ms, on each move; after each one is added, the
 * device-dependent limit goes to shrinkAnimation and animate() starts if needed. Each ripple grows
 * linearly to a quarter of the smaller screen side over 2500 ms, then loses 2 alpha per step until
 * it is invisible, at which point step returns false. The move throttle reads LAST_TIME_CREATE, a
 * static that every Ripple.init sets.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.PaintBuilder;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

class RippleDrawable extends AnimatedDrawable<RippleDrawable.Ripple> {

    /**
     * Limit by device year: before 2010 gives 5, 2010 and 2011 give 6, later years give 8.
     */
    private final int mMaxNumberOfAnimatable;

    /*package*/ RippleDrawable(Context context) {
        super(context);
        final int deviceYear = LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear();
        if (deviceYear < 2010) {
            mMaxNumberOfAnimatable = 5;
        } else if (deviceYear < 2012) {
            mMaxNumberOfAnimatable = 6;
        } else {
            mMaxNumberOfAnimatable = 8;
        }
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mAnimatings.add(createRipple(me.getX(), me.getY()));
                shrinkAnimation(mMaxNumberOfAnimatable);
                if (!mAnimating) {
                    animate();
                }
                break;

            // LAST_TIME_CREATE is static and updated by every init, so touch-down ripples also
            // restart the 150 ms wait for the next move ripple.
            case MotionEvent.ACTION_MOVE:
                // While moving, create at most one ripple every 150ms
                if ((System.currentTimeMillis() - Ripple.LAST_TIME_CREATE) > 150) {
                    mAnimatings.add(createRipple(me.getX(), me.getY()));
                    shrinkAnimation(mMaxNumberOfAnimatable);
                    if (!mAnimating) {
                        animate();
                    }
                }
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
         * A quarter of the smaller display side in pixels, worked out once per process; a 1080 by
         * 1920 screen gives 270.
         */
        private static final float MAX_RADIUS;
        static {
            final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            final int size = Math.min(dm.widthPixels, dm.heightPixels);
            MAX_RADIUS = size >> 2;
        }

        /**
         * Each ripple owns its paint, because step sets the fade alpha and draw later uses that
         * same paint.
         */
        private final Paint mPaint = PaintBuilder.newPaint()
                .antiAlias(true)
                .color(0xFFFFFFFF)
                .style(Paint.Style.STROKE)
                .strokeSize(1.5f * Resources.getSystem().getDisplayMetrics().density)
                .build();

        private static final int DURATION = 2500;

        private long mStartTime;
        private float mX;
        private float mY;
        private float mCurrentRadius;
        private boolean mFading;
        private int mCurrentAlpha;
        /**
         * Static time of the newest ripple creation, shared across all instances and read by the
         * move throttle.
         */
        private static long LAST_TIME_CREATE;

        /*package*/ void init(float x, float y) {
            LAST_TIME_CREATE = System.currentTimeMillis();
            mStartTime = System.currentTimeMillis();
            mX = x;
            mY = y;
            // Radius, alpha and phase are reset here because a recycled ripple still holds the
            // values from its earlier run.
            mCurrentAlpha = 100;
            mCurrentRadius = 0;
            mPaint.setAlpha(mCurrentAlpha);
            mFading = false;
        }

        @Override
        public boolean step() {
            // Two phases: growth until DURATION, then fading by 2 per step, so alpha goes from 100
            // to 0 in 50 steps and the step after that returns false.
            if (mFading) {
                if (mCurrentAlpha > 0) {
                    mCurrentAlpha -= 2;
                    if (mCurrentAlpha < 0) {
                        mCurrentAlpha = 0;
                    }
                    mPaint.setAlpha(mCurrentAlpha);
                } else {
                    return false;
                }
            } else {
                final long animatedTime = System.currentTimeMillis() - mStartTime;
                if (animatedTime >= DURATION) {
                    // The step that switches to fading leaves the radius at its last growth value,
                    // just under MAX_RADIUS.
                    mFading = true;
                } else {
                    // The growth is linear; with MAX_RADIUS 270, at 1250 ms the radius is 135 px.
                    mCurrentRadius = MAX_RADIUS * animatedTime / DURATION;
                }
            }
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawCircle(mX, mY, mCurrentRadius, mPaint);
        }
    }
}
