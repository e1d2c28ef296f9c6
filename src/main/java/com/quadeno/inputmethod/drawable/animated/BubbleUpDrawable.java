/*
 * Each tap releases one bubble from the touch point that drifts sideways and accelerates upward,
 * because the gravity term here adds to height. A bubble has a radial gradient fill and a thin
 * stroke in the same colour, with a radius in steps of 4 dp. It ends when its draw finds it fully
 * above the canvas top and sets sleep, after which step returns false and animate recycles it. The
 * live count is capped at 5, 6 or 8 by device year, oldest dropped first.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.PaintBuilder;
import com.quadeno.inputmethod.labankey.customization.Colors;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

public class BubbleUpDrawable extends AnimatedDrawable<BubbleUpDrawable.Bubble> {
    private final int mMaxNumberOfAnimatable;

    BubbleUpDrawable(Context context) {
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
                // Adding before shrinking keeps the new bubble inside the cap.
                mAnimatings.add(createBubble((int) me.getX(), (int) me.getY()));
                shrinkAnimation(mMaxNumberOfAnimatable);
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
        private static final float sGravity = 60 * Resources.getSystem().getDisplayMetrics().density;
        /**
         * With a density of 1 the energy comes out between 21 and 80 (0..59, plus 20, plus 1).
         */
        private static final int sMaxExplosionEnergy = (int) (80 * Resources.getSystem()
                .getDisplayMetrics().density);
        private static final int COLORS[] = new int[] {
                0x2800BCD4, 0x28F44336, 0x2803A9F4, 0x2800BCD4, 0x2864FFDA
        };

        private boolean sleep = true;

        private final Paint mFillPaint =
                PaintBuilder.newPaint().antiAlias(true).build();
        private final Paint mStrokePaint =
                PaintBuilder.newPaint().antiAlias(true).style(Paint.Style.STROKE)
                        .strokeSize(Resources.getSystem().getDisplayMetrics().density * 1.5f).build();

        private float t;
        private int startX, startY, vx, vy;
        private float s, x, y;
        private int radius;

        public void init(int x, int y) {
            sRandom.setSeed((long) (Math.random() * 10000));

            startX = x;
            startY = y;
            final int energy = (int) (Math.random() * sMaxExplosionEnergy * 3 / 4f)
                    + sMaxExplosionEnergy / 4 + 1;

            vx = (int) (((sRandom.nextFloat() + sRandom.nextFloat() / 2) * energy) -
                    (energy / (sRandom.nextInt(2) + 1)));
            vy = (int) (((sRandom.nextFloat() + sRandom.nextFloat() / 2) * energy * (7 / 8f)) -
                    (energy / (sRandom.nextInt(5) + 4)));

            final int rnd = (int) (4 * Resources.getSystem().getDisplayMetrics().density);
            // radius persists in a recycled Bubble, so this loop only picks a size the first time;
            // nextInt(10) can return 0, which the loop retries, leaving 1 to 9 steps of 4 dp.
            while (radius <= 0) {
                radius = sRandom.nextInt(10) * rnd;
            }

            final int color = COLORS[sRandom.nextInt(COLORS.length)];
            // setAlpha comes after setColor because setColor also replaces the alpha.
            mStrokePaint.setColor(color);
            mStrokePaint.setAlpha(80);

            // The gradient centre sits up and to the left of the bubble centre, e.g. radius 40
            // gives centre (-10, -10) and gradient radius 60, with the three colours spread
            // evenly; coordinates are relative because draw translates the canvas to the bubble
            // first.
            mFillPaint.setShader(new RadialGradient(
                    -(radius >> 2),
                    -(radius >> 2),
                    ((radius * 3) >> 1),
                    new int[]{color, color,
                            Colors.adjustAlpha(100f, color) },
                    null, Shader.TileMode.CLAMP));
        }

        public void start() {
            t = 0;
            sleep = false;
        }

        @Override
        public boolean step() {
            if (!sleep) {
                s = (t / 100f);
                x = s * vx;
                // The gravity term is added rather than subtracted, so height grows faster each
                // step instead of falling back.
                y = s * vy + sGravity * s * s;
                t++;

                return true;
            }

            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            // startY - y + radius is the bubble's lowest screen y; drawing stops once even that
            // edge is above the canvas top.
            if (!sleep && startY - y + radius > 0) {
                canvas.translate(startX + x, startY - y);

                canvas.drawCircle(0, 0, radius, mFillPaint);
                canvas.drawCircle(0, 0, radius, mStrokePaint);

                // The opposite translate restores the canvas origin for the next animatable
                // without save/restore.
                canvas.translate(-(startX + x), -(startY - y));
            } else {
                sleep = true;
            }
        }
    }
}
