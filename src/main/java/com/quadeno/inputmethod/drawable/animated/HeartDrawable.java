/*
 * Spawns a burst of heart bitmaps at each touch-down point and animates them outward while they
 * spin, shrink and fade. processMotionEvent adds the new hearts to mAnimatings, passes the
 * device-dependent limit to shrinkAnimation and calls animate() when no animation is running. Each
 * Heart comes from getRecycled() when one is available, otherwise it is newly built, and is then
 * reset by init and start, so init must set every field that step reads. step advances one frame
 * and returns false once the heart has travelled its full distance, and draw paints the bitmap
 * with the matrix and alpha that step left.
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

public class HeartDrawable extends AnimatedDrawable<HeartDrawable.Heart> {

    /**
     * One bitmap loaded once and handed to every Heart this drawable creates.
     */
    private final Bitmap mHeart;

    private final int mMaxNumberOfAnimatable;

    /*package*/ HeartDrawable(Context context) {
        super(context);
        mHeart = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.particle_heart))
                .getBitmap();
        // The year from getDeviceYear picks the limit: before 2010 gives 16, 2010 and 2011 give
        // 20, any later year gives 26.
        int deviceYear = LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear();
        if (deviceYear < 2010) {
            mMaxNumberOfAnimatable = 16;
        } else if (deviceYear < 2012) {
            mMaxNumberOfAnimatable = 20;
        } else {
            mMaxNumberOfAnimatable = 26;
        }
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // nextInt(5)+1 gives 1 to 5, and the loop runs while hearts >= 0, so one touch
                // adds 2 to 6 hearts, all starting at the same point.
                int hearts = sRandom.nextInt(5) + 1;
                for (; hearts >= 0; --hearts) {
                    mAnimatings.add(createHearts((int) me.getX(), (int) me.getY()));
                }
                shrinkAnimation(mMaxNumberOfAnimatable);
                if (!mAnimating) {
                    animate();
                }
                break;

            default:
                break;
        }

        // Returns true for every action, including the ones it ignores.
        return true;
    }

    private Heart createHearts(int x, int y) {
        Heart heart = getRecycled();
        if (heart == null) {
            heart = new Heart();
        }
        heart.init(mHeart, x, y);
        heart.start();
        return heart;
    }


    /*package*/  static class Heart implements Animatable {

        /**
         * The magnitude of each velocity component falls between half of this and this, in pixels
         * per 150 frames; it is 70dp, so 140 px at density 2.
         */
        private static final int sMaxRocketExplosionEnergy = (int)
                (70.0f * Resources.getSystem().getDisplayMetrics().density);

        /**
         * A heart ends once its offset from the touch point reaches 30dp, and this length also
         * drives the scale and alpha fade.
         */
        private static final double saxDistance = 30.0f
                        * Resources.getSystem().getDisplayMetrics().density;
        private Bitmap mHeart;

        private int[] mHeartHalfSize;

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

        public void init(Bitmap heart, int startX, int startY) {
            sRandom.setSeed((long) (Math.random() * 10000));
            mHeart = heart;
            // Negative half sizes: translating by them first puts the bitmap centre on the origin,
            // so the rotation and scale pivot on the centre.
            mHeartHalfSize = new int[] {-(mHeart.getWidth() >> 1), -(mHeart.getHeight() >> 1)};
            mStartingRotate = sRandom.nextInt(180);
            this.startX = startX;
            this.startY = startY;
            velocityX = velocityY = 0;
            offsetX = offsetY = 0;
            // nextInt(E) returns 0 to E-1 and is drawn again until it reaches E>>1, so with E=140
            // each magnitude is 70 to 139; the random sign flips below then send hearts diagonally
            // into any of the four quadrants.
            while (velocityX < (sMaxRocketExplosionEnergy >> 1)) {
                velocityX = sRandom.nextInt(sMaxRocketExplosionEnergy);
            }
            while (velocityY < (sMaxRocketExplosionEnergy >> 1)) {
                velocityY = sRandom.nextInt(sMaxRocketExplosionEnergy);
            }
            if (sRandom.nextBoolean()) velocityX =  -velocityX;
            if (sRandom.nextBoolean()) velocityY =  -velocityY;
        }

       public void start() {
            frame = 0.0f;
        }

       @Override
       public boolean step() {
            // Distance comes from the offset of the previous step, so the frame that crosses the
            // limit is still drawn and the following call returns false.
            final double distance = distance();
            if (distance < saxDistance) {
                progress = frame / 150.0f;
                offsetX = velocityX * progress;
                offsetY = velocityY * progress;
                // animated falls from 1 to 0 as the heart travels, taking scale from 1.0 to 0.65
                // and alpha from 255 to 0; at density 2 with velocity (100,100), distance grows
                // about 0.94 px per frame and reaches 60 px after about 64 frames.
                float animated = (float) ((saxDistance - distance) / saxDistance);
                float scale = 0.35f * animated + 0.65f;
                // Order matters: centre the bitmap on the origin, rotate by the start angle plus 3
                // degrees per frame, scale, then move to the touch point plus offset; scaling
                // after the last translate would scale the position too.
                mMatrix.reset();
                mMatrix.postTranslate(mHeartHalfSize[0], mHeartHalfSize[1]);
                mMatrix.postRotate(mStartingRotate + frame * 3.0f);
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
            canvas.drawBitmap(mHeart, mMatrix, mPaint);
        }

        double distance() {
            return Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        }
    }
}
