/*
 * Each tap adds a white wash over the whole canvas whose alpha falls from 150 to 0 in 250 ms along
 * a decelerating curve. The fade is timed by the wall clock instead of by step count. Flashes are
 * not capped, so quick taps overlap and stack their washes.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.quadeno.inputmethod.labankey.customization.Colors;

public class FlashDrawable extends AnimatedDrawable<FlashDrawable.Flash> {
    FlashDrawable(Context context) {
        super(context);
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mAnimatings.add(createFlash());
                if (!mAnimating) {
                    animate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private Flash createFlash() {
        Flash flash = getRecycled();
        if (null == flash) {
            flash = new Flash();
        }
        flash.init();
        return flash;
    }

    static class Flash implements Animatable {
        private final static Interpolator INTERPOLATOR = new DecelerateInterpolator();
        private static final int MAX_ALPHA = 150;
        private static final int sDuration = 250;

        private long mStartTime;
        private int mCurrentAlpha;

        void init() {
            mStartTime = System.currentTimeMillis();
            mCurrentAlpha = MAX_ALPHA;
        }

        @Override
        public boolean step() {
            // Elapsed wall time, not the number of steps, decides both the fade and the end, so a
            // late step simply skips ahead.
            long animatedTime = System.currentTimeMillis() - mStartTime;
            if (animatedTime >= sDuration) {
                return false;
            }
            float factor = animatedTime / (float) sDuration;
            // With the default DecelerateInterpolator, halfway (factor 0.5) maps to 0.75, giving
            // alpha 150 - 112.5, truncated to 37.
            mCurrentAlpha = (int) (MAX_ALPHA - INTERPOLATOR.getInterpolation(factor) * MAX_ALPHA);

            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(Colors.makeAlpha(Color.WHITE, mCurrentAlpha));
        }
    }
}
