/*
 * Fires a burst of star bitmaps from each touch-down that fly straight outward while spinning, all
 * tinted with one colour picked for that touch. processMotionEvent picks the colour and the count,
 * adds the stars to mAnimatings, passes the device-dependent limit to shrinkAnimation and starts
 * animate() when idle. Each Star comes from getRecycled() or is newly built, and init and start
 * reset it, including a new colour filter. step moves and rotates a star until it is a fixed
 * distance from its start, then returns false; draw uses the resulting matrix.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

import java.util.Random;

public class StarDrawable extends AnimatedDrawable<StarDrawable.Star> {

    /**
     * ARGB colours; the alpha byte carries into the tint, so most stars draw partly transparent
     * and the last two draw opaque.
     */
    private static final int[] COLORS = new int[] {
            0xaa18ffff, 0xaa40c4ff,
            0xaa64ffda, 0xaa7c4dff,
            0xaaff4081, 0xaae040fb,
            0xaaff1744, 0xaaeeff41,
            0xffb2ff59, 0xffffff00
    };

    private final Bitmap mStar;

    private final int mMaxNumberOfAnimatable;

    StarDrawable(Context context) {
        super(context);
        mStar = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.particle_star))
                .getBitmap();
        // Limit by device year: before 2010 gives 10, 2010 and 2011 give 13, later years give 16.
        final int deviceYear = LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear();
        if (deviceYear < 2010) {
            mMaxNumberOfAnimatable = 10;
        } else if (deviceYear < 2012) {
            mMaxNumberOfAnimatable = 13;
        } else {
            mMaxNumberOfAnimatable = 16;
        }
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh Random made on each touch, not sRandom, picks the colour and the count.
                final Random random = new Random();
                final int color = COLORS[random.nextInt(COLORS.length)];
                // nextInt(5) gives 0 to 4, and the loop runs one more time than that, so a touch
                // adds 1 to 5 stars, all the same colour.
                int stars = random.nextInt(5);
                for (; stars >= 0; --stars) {
                    mAnimatings.add(createStar((int) me.getX(), (int) me.getY(), color));
                }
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

    private Star createStar(int x, int y, int color) {
        Star star = getRecycled();
        if (star == null) {
            star = new Star();
        }
        star.init(mStar, x, y, color);
        star.start();
        return star;
    }

    /*package*/ static class Star implements Animatable {

        /**
         * Velocity magnitudes run from half of this up to this, in pixels per 100 frames; at
         * density 2 that is 200 to 399.
         */
        private static final int sMaxtExplosionEnergy = (int)
                (200.0f * Resources.getSystem().getDisplayMetrics().density);

        /**
         * A star ends 60dp from its touch point; this is 120 px at density 2.
         */
        private static final double sMaxDistance = 60.0f * Resources.getSystem().getDisplayMetrics().density;

        private Bitmap mStar;

        private int[] mStarHalfSize;

        private int startX;
        private int startY;
        private int velocityX;
        private int velocityY;
        private float offsetX;
        private float offsetY;
        private float progress;
        private float frame;

        private final Paint mPaint = new Paint();

        private final Matrix mMatrix = new Matrix();

        public void init(Bitmap star, int startX, int startY, int color) {
            // Reseeds the shared sRandom from Math.random before drawing this star's velocity.
            sRandom.setSeed(((long) (Math.random() * 10000)));
            mStar = star;
            mStarHalfSize = new int[] {-(mStar.getWidth() >> 1), -(mStar.getHeight() >> 1)};
            // SRC_IN keeps the bitmap's alpha shape and fills it with the chosen colour, whose own
            // alpha is multiplied in.
            mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            this.startX = startX;
            this.startY = startY;
            velocityX = velocityY = 0;
            offsetX = offsetY = 0;
            while (velocityX < (sMaxtExplosionEnergy >> 1)) {
                velocityX = sRandom.nextInt(sMaxtExplosionEnergy);
            }
            while (velocityY < (sMaxtExplosionEnergy >> 1)) {
                velocityY = sRandom.nextInt(sMaxtExplosionEnergy);
            }
            if (sRandom.nextBoolean()) velocityX =  -velocityX;
            if (sRandom.nextBoolean()) velocityY =  -velocityY;
        }

        void start() {
            frame = 0.0f;
        }

        @Override
        public boolean step() {
            // Measured from the previous step's offset, so the frame that crosses the limit is
            // still drawn before the next call returns false.
            final double distance = distance();
            if (distance < sMaxDistance) {
                // At density 2 with velocity (200,200), each axis moves 2 px per frame, about 2.83
                // px diagonally, so the 120 px limit is reached after about 43 frames.
                progress = frame / 100.0f;
                offsetX = velocityX * progress;
                offsetY = velocityY * progress;
                mMatrix.reset();
                mMatrix.postTranslate(mStarHalfSize[0], mStarHalfSize[1]);
                // Spins 8 degrees per frame about its centre; there is no scaling or alpha fade,
                // so a star stays full size until it disappears.
                mMatrix.postRotate(frame * 8.0f);
                mMatrix.postTranslate(startX + offsetX, startY + offsetY);
                frame += 1.0f;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(mStar, mMatrix, mPaint);
        }

        double distance() {
            return Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        }
    }
}
