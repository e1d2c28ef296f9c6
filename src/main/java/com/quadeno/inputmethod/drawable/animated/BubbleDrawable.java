/*
 * Each tap launches one translucent disc from the touch point on a ballistic arc that rises and
 * falls back under gravity. The number alive is capped at 5, 6 or 8 by device year, dropping the
 * oldest first, and instances are reused through the base class pool. A bubble ends only when its
 * draw finds it below the canvas bottom and sets sleep; the next step then returns false and
 * animate recycles it.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.PaintBuilder;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

public class BubbleDrawable extends AnimatedDrawable<BubbleDrawable.Bubble> {
    private final int mMaxNumberOfAnimatable;

    BubbleDrawable(Context context) {
        super(context);
        // Older devices get a lower cap: before 2010 it is 5, before 2012 it is 6, otherwise 8.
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
                // Adding before shrinking means the cap counts the new bubble.
                mAnimatings.add(createBubble((int) me.getX(), (int) me.getY()));
                shrinkAnimation(mMaxNumberOfAnimatable);
                // The step loop is started only when none is scheduled, so taps during an
                // animation do not start a second loop.
                if (!mAnimating) {
                    animate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private Bubble createBubble(int x, int y) {
        Bubble bubble = getRecycled();
        if (null == bubble) {
            bubble = new Bubble();
        }
        bubble.init(x, y);
        bubble.start();
        return bubble;
    }

    static class Bubble implements Animatable {
        /**
         * Sizes are in density-independent units scaled by the system display density.
         */
        private static final float sGravity = 70 * Resources.getSystem().getDisplayMetrics().density;
        private static final float sRadius = 60 * Resources.getSystem().getDisplayMetrics().density;
        private static final int sMaxExplosionEnergy = (int) (250 * Resources.getSystem()
                .getDisplayMetrics().density);
        private static final int COLORS[] = new int[] {
                0x2800BCD4, 0x28F44336, 0x28E91E63, 0x2803A9F4, 0x2800BCD4,
                0x288BC34A, 0x28FFEB3B
        };

        private boolean sleep = true;

        private final Paint mPaint =
                PaintBuilder.newPaint().antiAlias(true).build();

        private float t;
        private int startX, startY, vx, vy;
        private float s, x, y;

        public void init(int x, int y) {
            // Reseeding the shared Random from Math.random makes each bubble's colour and velocity
            // independent of earlier draws.
            sRandom.setSeed((long) (Math.random() * 10000));
            mPaint.setColor(COLORS[sRandom.nextInt(COLORS.length)]);

            startX = x;
            startY = y;
            // With a density of 1 the maximum is 250, so energy is 0..187 plus 62 plus 1, i.e. 63
            // to 250.
            final int energy = (int) (Math.random() * sMaxExplosionEnergy * 3 / 4f)
                    + sMaxExplosionEnergy / 4 + 1;

            // The horizontal factor runs from 0 to 1.5 times energy, minus all or half of energy,
            // so vx lies between -energy and +energy; vy subtracts only an eighth to a quarter, so
            // most bubbles start upward.
            vx = (int) (((sRandom.nextFloat() + sRandom.nextFloat() / 2) * energy) -
                    (energy / (sRandom.nextInt(2) + 1)));
            vy = (int) (((sRandom.nextFloat() + sRandom.nextFloat() / 2) * energy * (7 / 8f)) -
                    (energy / (sRandom.nextInt(5) + 4)));

        }

        public void start() {
            t = 0;
            sleep = false;
        }

        @Override
        public boolean step() {
            if (!sleep) {
                // Each step advances time by 0.01; height is vy*s minus gravity*s squared, e.g. vy
                // 140 with gravity 70 peaks at s = 1, after 100 steps, 70 px above the touch.
                s = (t / 100f);
                x = s * vx;
                y = s * vy - sGravity * s * s;
                t++;

                return true;
            }

            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            // Screen y is startY minus height; drawing continues until the disc's top edge passes
            // the canvas bottom.
            if (!sleep && (startY - y - sRadius < canvas.getHeight())) {
                canvas.drawCircle(startX + x, startY - y, sRadius, mPaint);
            } else {
                sleep = true;
            }
        }
    }
}
