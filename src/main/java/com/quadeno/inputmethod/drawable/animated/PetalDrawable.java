/*
 * Spawns a burst of petal bitmaps at each touch-down and animates them drifting rightward under a
 * constant wind while they rotate, shrink and fade. processMotionEvent picks a random one of five
 * bitmaps for each petal, adds the petals to mAnimatings, passes the device-dependent limit to
 * shrinkAnimation and starts animate() if needed. Petals come from getRecycled() when one is
 * available, and init and start reset them. step returns false once a petal's horizontal offset
 * reaches the limit, and draw uses the matrix and paint alpha that step set.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

public class PetalDrawable extends AnimatedDrawable<PetalDrawable.Petal> {

    /**
     * Five petal bitmaps loaded once and shared by all petals; each petal holds one of them.
     */
    private final Bitmap[]  mPetals;

    private final int mMaxNumberOfAnimatable;

    PetalDrawable(Context context) {
        super(context);

        final int petals[] = new int[] {
                R.drawable.particle_petal_1,
                R.drawable.particle_petal_2,
                R.drawable.particle_petal_3,
                R.drawable.particle_petal_4,
                R.drawable.particle_petal_5
        };

        mPetals = new Bitmap[petals.length];
        for (int i = 0; i < petals.length; i++) {
            mPetals[i] = ((BitmapDrawable) context.getResources().getDrawable(petals[i]))
                    .getBitmap();
        }
        // Limit by device year: before 2010 gives 18, 2010 and 2011 give 24, later years give 30.
        final int deviceYear = LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear();
        if (deviceYear < 2010) {
            mMaxNumberOfAnimatable = 18;
        } else if (deviceYear < 2012) {
            mMaxNumberOfAnimatable = 24;
        } else {
            mMaxNumberOfAnimatable = 30;
        }
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // nextInt(6)+1 gives 1 to 6, and the loop runs one more time than that, so a touch
                // adds 2 to 7 petals, each with its own randomly chosen bitmap.
                int petals = sRandom.nextInt(6) + 1;
                for (; petals >= 0; --petals) {
                    mAnimatings.add(createPetals((int) me.getX(), (int) me.getY(),
                            mPetals[sRandom.nextInt(mPetals.length)]));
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

    private Petal createPetals(int x, int y, Bitmap petal) {
        Petal petals = getRecycled();
        if (petals == null) {
            petals = new Petal();
        }
        petals.init(x, y, petal);
        petals.start();
        return petals;
    }

    /*package*/ static class Petal implements Animatable {

        /**
         * A petal ends when its horizontal offset reaches 250dp; only the x offset is measured,
         * not the straight-line distance.
         */
        private static final float sMaxDistance = 250.0f * Resources.getSystem().getDisplayMetrics().density;

        private static final int sMaxExplosionEnergy = (int)
                (60.0f * Resources.getSystem().getDisplayMetrics().density);

        /**
         * Wind adds a term that grows with the square of progress, pushing every petal to the
         * right over time.
         */
        private static final int sWind = (int)
                (400.0f * Resources.getSystem().getDisplayMetrics().density);

        private Bitmap mPetal;

        /**
         * Reused across init calls and filled with the negative half width and height, so the
         * bitmap is centred on the origin before rotation and scaling.
         */
        private final int[] mPetalHalfSize = new int[2];

        private int startX;
        private int startY;
        private int velocityX;
        private int velocityY;
        private float offsetX;
        private float offsetY;
        private float progress;
        private float frame;
        private float mStartingRotate;

        private final Paint mPaint = new Paint();
        private final Matrix mMatrix = new Matrix();

        public void init(int startX, int startY, Bitmap petal) {
            mPetal = petal;
            mPetalHalfSize[0] = -(mPetal.getWidth() >> 1);
            mPetalHalfSize[1] = -(mPetal.getHeight() >> 1);
            // Reseeds the shared sRandom from Math.random before drawing this petal's rotation and
            // velocity.
            sRandom.setSeed((long) (Math.random() * 10000));
            mStartingRotate = sRandom.nextInt(180);
            this.startX = startX;
            this.startY = startY;
            velocityX = velocityY = 0;
            offsetX = offsetY = 0;
            // Each magnitude is redrawn until it reaches half the energy; at density 1 the energy
            // is 60, so the magnitudes are 30 to 59 before the random sign flips.
            while (velocityX < (sMaxExplosionEnergy >> 1)) {
                velocityX = sRandom.nextInt(sMaxExplosionEnergy);
            }
            while (velocityY < (sMaxExplosionEnergy >> 1)) {
                velocityY = sRandom.nextInt(sMaxExplosionEnergy);
            }
            if (sRandom.nextBoolean()) velocityX =  -velocityX;
            if (sRandom.nextBoolean()) velocityY =  -velocityY;
        }

        public void start() {
            frame = 0.0f;
        }

        @Override
        public boolean step() {
            // Because the wind term grows quadratically, offsetX eventually passes the limit even
            // when velocityX starts negative, so every petal ends.
            if (offsetX < sMaxDistance) {
                progress = frame / 150.0f;
                // At density 1 with velocityX -50: offsetX = -50p + 400p², which moves left,
                // returns to 0 at p=0.125 (about frame 19) and reaches 250 near p=0.86, about
                // frame 128.
                offsetX = (velocityX + sWind * progress) * progress;
                offsetY = velocityY * progress;
                // animated is 1 at the start and falls toward 0 as the petal nears the limit,
                // taking scale from 1.0 toward 0.65 and alpha from 255 toward 0.
                float animated = Math.max(0, (sMaxDistance - offsetX) / sMaxDistance);
                float scale = 0.35f * animated + 0.65f;
                mMatrix.reset();
                mMatrix.postTranslate(mPetalHalfSize[0], mPetalHalfSize[1]);
                // Rotates 1 degree per frame around the petal's centre, starting from a random
                // angle of 0 to 179.
                mMatrix.postRotate(mStartingRotate + frame);
                mMatrix.postScale(scale, scale);
                mMatrix.postTranslate(startX + offsetX, startY + offsetY);
                mPaint.setAlpha((int) (animated * 255.0f));
                frame += 1.0f;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(mPetal, mMatrix, mPaint);
        }
    }
}
