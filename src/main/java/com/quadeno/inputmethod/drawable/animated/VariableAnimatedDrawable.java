/*
 * Shows a burst of theme bitmaps at each touch-down point that fly outward at random speeds, are
 * pulled by a constant gravity and can spin. parseInfo reads the effect settings from theme JSON,
 * scaling pixel values by screen density, and loads the particle bitmaps through the theme object.
 * On ACTION_DOWN, processMotionEvent builds particles through createAnimatable, reusing recycled
 * instances, and starts the animation if it is not already running. Each Particle moves by frame
 * count in step and stops being drawn for good once it passes maxDistance or leaves the canvas.
 * Touches spawn nothing until parseInfo has loaded at least one bitmap.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariableAnimatedDrawable extends AnimatedDrawable<VariableAnimatedDrawable.Particle> {
    public static final String PARTICLES = "particles";
    public static final String ENERGY = "energy";
    public static final String GRAVITY_X = "gravityX";
    public static final String GRAVITY_Y = "gravityY";
    public static final String ROTATION = "rotation"; // degree
    public static final String MAX_DISTANCE = "maxDistance";
    public static final String MAX_NUM_PARTICLES_PER_EXPLOSION = "ppe";
    private List<Bitmap> mParticles = new ArrayList<>();
    private int maxDistance = 0;
    private float rotation = 0;
    private int numOfParticlePerExplosion = 1;
    private int energy, gravityX, gravityY;
    private final int mMaxNumberOfAnimatable;

    VariableAnimatedDrawable(Context context) {
        super(context);

        // The device year sets the limit passed to shrinkAnimation: before 2010 it is 14,
        // 2010–2011 it is 18, and later years get 24.
        final int deviceYear = LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear();
        if (deviceYear < 2010) {
            mMaxNumberOfAnimatable = 14;
        }
        else if (deviceYear < 2012) {
            mMaxNumberOfAnimatable = 18;
        }
        else {
            mMaxNumberOfAnimatable = 24;
        }
    }

    public void parseInfo(ExternalThemeObject themeObject, String info) throws JSONException {
        // Pixel settings are given in dp and converted here, so an energy of 100 at density 2
        // becomes 200 px.
        final float scaleFactor = Resources.getSystem().getDisplayMetrics().density;
        final JSONObject json = new JSONObject(info);
        if (json.has(ENERGY)) {
            energy = (int)(json.getInt(ENERGY) * scaleFactor);
        }
        if (json.has(GRAVITY_X)) {
            gravityX = (int)(json.getInt(GRAVITY_X) * scaleFactor);
        }
        if (json.has(GRAVITY_Y)) {
            gravityY = (int)(json.getInt(GRAVITY_Y) * scaleFactor);
        }
        if (json.has(ROTATION)) {
            // Rotation is in degrees added per frame and is not density-scaled.
            rotation = (float)json.getDouble(ROTATION);
        }
        if (json.has(MAX_DISTANCE)) {
            maxDistance = (int)(json.getInt(MAX_DISTANCE) * scaleFactor);
        }
        if (json.has(MAX_NUM_PARTICLES_PER_EXPLOSION)) {
            // A value of 1 or less gives one particle per touch.
            numOfParticlePerExplosion = json.getInt(MAX_NUM_PARTICLES_PER_EXPLOSION);
        }

        if (json.has(PARTICLES)) {
            BitmapDrawable iconDrawable;
            final JSONArray particleArray = json.getJSONArray(PARTICLES);
            for (int i = 0; i < particleArray.length(); i++) {
                // Each name is resolved through the theme and must be a BitmapDrawable, because
                // only its bitmap is kept.
                iconDrawable = (BitmapDrawable)themeObject.getDrawable(particleArray.getString(i));
                mParticles.add(iconDrawable.getBitmap());
            }
        }
    }

    @Override
    public boolean processMotionEvent(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mParticles.isEmpty()) {
                    break;
                }
                // With ppe ≤ 1 exactly one particle is spawned, with a bitmap picked at random.
                if (numOfParticlePerExplosion <= 1) {
                    mAnimatings.add(createAnimatable((int)me.getX(), (int)me.getY(),
                            mParticles.get(sRandom.nextInt(mParticles.size()))));
                }
                else {
                    // i starts in [1, ppe-1] and the loop runs i+1 times, so a touch spawns 2 to
                    // ppe particles; with ppe = 4, nextInt(3)+1 gives 1–3 and so 2–4 particles.
                    for (int i = sRandom.nextInt(numOfParticlePerExplosion - 1) + 1; i >= 0; i--) {
                        mAnimatings.add(createAnimatable((int)me.getX(), (int)me.getY(),
                                mParticles.get(sRandom.nextInt(mParticles.size()))));
                    }
                }

                // The new particles are added before the device-based limit is passed to
                // shrinkAnimation.
                shrinkAnimation(mMaxNumberOfAnimatable);

                // Only one animation loop is started; later touches add to the running one.
                if (!mAnimating) {
                    animate();
                }
                break;
        }
        return true;
    }

    private Particle createAnimatable(int x, int y, Bitmap particle) {
        // Recycled particles are fully re-initialised by init and start, so no state carries over.
        Particle oneDrawable = getRecycled();
        if (oneDrawable == null) {
            oneDrawable = new Particle();
        }
        oneDrawable.init(x, y, energy, gravityX, gravityY, rotation, maxDistance, particle);
        oneDrawable.start();
        return oneDrawable;
    }

    static class Particle implements Animatable {
        private Bitmap mBitmap;
        private final int[] mBitmapHalfSize = new int[2];
        private final Matrix mMatrix = new Matrix();
        private boolean sleep = false;
        private int startX, startY, gravityX, gravityY, vx, vy, maxDistance;
        private float rotation, x, y;
        private float age, progress;
        private float mStartingRotate;

        public void init(int x, int y, int energy, int gX, int gY, float rotation, int maxDistance, Bitmap b) {
            this.mBitmap = b;
            // The half sizes are stored negated so that translating by them puts the bitmap centre
            // at the origin before rotation.
            mBitmapHalfSize[0] = -(b.getWidth() >> 1);
            mBitmapHalfSize[1] = -(b.getHeight() >> 1);

            //Random the starting rotation (for strange and variable results)
            sRandom.setSeed((long)(Math.random() * 10000));
            // The spin begins at a random angle from 0 to 179 degrees.
            mStartingRotate = sRandom.nextInt(180);

            startX = x;
            startY = y;
            gravityX = gX;
            gravityY = gY;
            this.rotation = rotation;
            this.maxDistance = maxDistance;

            // Zeroing the velocities makes the loops below keep drawing until each is at least
            // energy/2, so an energy of 200 gives speeds from 100 to 199 before the random sign
            // flip.
            vx = vy = 0;
            this.x = this.y = 0;

            while (vx < (energy >> 1)) vx = sRandom.nextInt(energy);
            while (vy < (energy >> 1)) vy = sRandom.nextInt(energy);

            // Randomly flip the direction
            if (sRandom.nextBoolean()) vx = -vx;
            if (sRandom.nextBoolean()) vy = -vy;
        }

        public void start() {
            age = 0;
            sleep = false;
        }

        public boolean step() {
            if (!sleep) {
                // progress uses age before the increment and reaches 1 after 150 frames; with vx =
                // 120 and gravityX = 0, the call made when age is 75 gives x = 60.
                progress = (age++) / 150f;

                x = (vx + gravityX * progress) * progress;
                y = (vy + gravityY * progress) * progress;
                mMatrix.reset();
                mMatrix.postTranslate(mBitmapHalfSize[0], mBitmapHalfSize[1]);
                // The angle uses the already-incremented age, so the spin grows by rotation
                // degrees each frame from the random start.
                if (rotation > 0) mMatrix.postRotate(mStartingRotate + age * rotation);
                // Matrix order: centre the bitmap, rotate it about its middle, then move it to the
                // touch point plus the current offset.
                mMatrix.postTranslate(startX + x, startY + y);
                return true;
            }
            // A sleeping particle stays still until start is called again.
            return false;
        }

        private boolean isTooFar() {
            // A maxDistance of 0 turns this check off; otherwise it compares the straight-line
            // distance from the touch point.
            return maxDistance > 0 && Math.sqrt(x * x + y * y) > maxDistance;
        }

        private boolean isOutside(int pW, int pH) {
            float top = startY + y + mBitmapHalfSize[1];
            // Since the half size is negative, subtracting it doubled adds the full height; a 40
            // px bitmap centred at y = 100 gives top 80 and bot 120.
            float bot = top - (mBitmapHalfSize[1] << 1);
            float left = startX + x + mBitmapHalfSize[0];
            float right = left - (mBitmapHalfSize[0] << 1);

            return bot < 0 || top > pH || right < 0 || left > pW;
        }

        public void draw(Canvas canvas) {
             // Once set, sleep stays true, so the particle is never drawn again and step returns
             // false until start.
             if (sleep || isTooFar() || isOutside(canvas.getWidth(), canvas.getHeight()))  {
                 sleep = true;
            }
            else {
                canvas.drawBitmap(mBitmap, mMatrix, null);
            }
        }
    }
}
