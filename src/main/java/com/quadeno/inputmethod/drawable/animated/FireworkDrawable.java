/*
 * Each tap creates one rocket: a burst of 36 to 80 points flung from the touch point, each with
 * its own velocity under a shared gravity, drawn as a point cloud. A rocket lasts length steps, 11
 * to 40 at a density of 1, and its colour starts random and drifts every step. Rockets are capped
 * at 5, 7 or 8 by device year and reused through the base pool. step returns false once t reaches
 * length, which makes animate recycle the rocket.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.PaintBuilder;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

import java.util.Random;

public class FireworkDrawable extends AnimatedDrawable<FireworkDrawable.Rocket> {
    private final int mMaxNumberOfAnimatable;

    FireworkDrawable(Context context) {
        super(context);
        // Before 2010 the cap is 5, before 2012 it is 7, otherwise 8.
        final int deviceYear = LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear();
        if (deviceYear < 2010) {
            mMaxNumberOfAnimatable = 5;
        } else if (deviceYear < 2012) {
            mMaxNumberOfAnimatable = 7;
        } else {
            mMaxNumberOfAnimatable = 8;
        }
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mAnimatings.add(createRockets((int) me.getX(), (int) me.getY()));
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

    private Rocket createRockets(int x, int y) {
        Rocket rocket = getRecycled();
        if (null == rocket) {
            rocket = new Rocket();
        }
        rocket.init(x, y);
        rocket.start();
        return rocket;
    }

    static class Rocket implements Animatable {
        private static final float sMaxExplosionEnergy = 250 * Resources.getSystem()
                .getDisplayMetrics().density;
        private static final int sMaxRocketPatchLength = (int) (40 * Resources.getSystem()
                .getDisplayMetrics().density);
        private static final int sMaxRocketPatchNumber = 60;
        private static final int sGravity = (int) (200 * Resources.getSystem().getDisplayMetrics()
                .density);
        /**
         * Each rocket has its own Random, reseeded in init, so its colour drift does not draw from
         * the shared one.
         */
        private final Random random = new Random();
        private final Paint mPaint = PaintBuilder.newPaint()
                .strokeSize(1.5f * Resources.getSystem().getDisplayMetrics().density)
                .build();

        private float t;
        private int startX, startY, vx[], vy[], i, patch;
        private float s, x, y, energy, length;
        private int red, green, blue, cr, cg, cb;
        private float[] temp;

        public void init(int x, int y) {
            energy = (int) (Math.random() * sMaxExplosionEnergy * 3 / 4f)
                    + sMaxExplosionEnergy / 4f + 1;
            length = (int) (Math.random() * sMaxRocketPatchLength * 3 / 4f)
                    + sMaxRocketPatchLength / 4 + 1;
            // 0..44, plus 15, plus 1, plus 20 gives 36 to 80 particles.
            patch = (int) (Math.random() * sMaxRocketPatchNumber * 3 / 4f)
                    + sMaxRocketPatchNumber / 4 + 1 + 20;
            // temp holds an x,y pair per particle for drawPoints; it and the velocity arrays are
            // reallocated on each init because the count changes.
            temp = new float[patch << 1];
            random.setSeed((long) (Math.random() * 10000));

            vx = new int[patch];
            vy = new int[patch];

            red = random.nextInt(255);
            blue = random.nextInt(255);
            green = random.nextInt(255);

            startX = x;
            startY = y;

            for (i = 0; i < patch; i++) {
                // Same spread as the bubbles: vx lies between -energy and +energy, and vy is
                // mostly upward.
                vx[i] = (int) (((random.nextFloat() + random.nextFloat() / 2) * energy) -
                        (energy / (random.nextInt(2) + 1)));
                vy[i] = (int) (((random.nextFloat() + random.nextFloat() / 2) * energy * (7 / 8f)) -
                        (energy / (random.nextInt(5) + 4)));
            }
        }

        public void start() {
            t = 0;
        }

        @Override
        public boolean step() {
            if (t < length) {
                // Each channel moves by -32..31; a move is kept only if the result stays within
                // 0..256, otherwise the channel keeps its old value.
                cr = random.nextInt(64) - (64 >> 1) + red;
                cg = random.nextInt(64) - (64 >> 1) + green;
                cb = random.nextInt(64) - (64 >> 1) + blue;

                if (cr >= 0 && cr <= 256) red = cr;
                if (cg >= 0 && cg <= 256) green = cg;
                if (cb >= 0 && cb <= 256) blue = cb;

                for (i = 0; i < patch; i++) {
                    // Each step is 0.01 time units, and every particle shares the gravity term, so
                    // the burst spreads out and sinks together.
                    s = (t / 100f);
                    x = s * vx[i];
                    y = s * vy[i] - sGravity * s * s;
                    temp[i * 2] = startX + x;
                    temp[i * 2 + 1] = startY - y;
                }
                t++;

                return true;
            }

            return false;
        }

        @Override
        public void draw(Canvas canvas) {
            // A channel may have reached 256, which is mapped to 255 here to stay within the range
            // Color.rgb accepts.
            mPaint.setColor(Color.rgb(red == 256 ? 255 : red, green == 256 ? 255 : green,
                    blue == 256 ? 255 : blue));
            // Draws the positions computed by the latest step.
            canvas.drawPoints(temp, mPaint);
        }
    }
}
