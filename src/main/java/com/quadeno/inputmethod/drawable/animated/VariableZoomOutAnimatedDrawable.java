/*
 * Shows one theme bitmap at each touch-down point that scales linearly between two percentages
 * over a set time, with a random starting tilt and an optional spin on each frame. parseInfo reads
 * the settings and particle bitmaps from theme JSON. processMotionEvent builds each particle
 * through createAnimatable, reusing recycled ones, passes a device-based limit to shrinkAnimation
 * and starts the animation if it is idle. Unlike movement, scaling is driven by wall-clock time
 * from start, while spin advances once per step call.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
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

public class VariableZoomOutAnimatedDrawable extends AnimatedDrawable<VariableZoomOutAnimatedDrawable.Particle> {
    public static final String PARTICLES = "particles";
    public static final String SCALEFROM = "scaleFrom";
    public static final String SCALETO = "scaleTo";
    public static final String ROTATION = "rotation";
    public static final String STARTINGANGLE = "startingAngle";
    public static final String DURATION = "duration";

    private List<Bitmap> mParticles = new ArrayList<>();
    private float scaleFrom, scaleTo;
    private int duration, rotation;
    private int startingMaxAngle;
    private final int mMaxNumberOfAnimatable;

    VariableZoomOutAnimatedDrawable(Context context) {
        super(context);
        // The limit passed to shrinkAnimation depends on device year: 2 before 2010, 3 for
        // 2010–2011 and 4 after that.
        final int deviceYear = LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear();
        if (deviceYear < 2010) {
            mMaxNumberOfAnimatable = 2;
        }
        else if (deviceYear < 2012) {
            mMaxNumberOfAnimatable = 3;
        }
        else {
            mMaxNumberOfAnimatable = 4;
        }
    }

    private Particle createAnimatable(int x, int y, Bitmap particle) {
        Particle particleDrawable = getRecycled();
        if (particleDrawable == null) {
            particleDrawable = new Particle();
        }
        particleDrawable.init(x, y, scaleFrom, scaleTo, rotation, duration, startingMaxAngle, particle);
        particleDrawable.start();
        return particleDrawable;
    }

    public void parseInfo(ExternalThemeObject themeObject, String info) throws JSONException {
        final JSONObject json = new JSONObject(info);
        // scaleFrom and scaleTo are percentages, divided by 100 in step; if either is missing it
        // stays 0.
        if (json.has(SCALEFROM)) {
            this.scaleFrom = (float)json.getDouble(SCALEFROM);
        }
        if (json.has(SCALETO)) {
            this.scaleTo = (float)json.getDouble(SCALETO);
        }
        if (json.has(DURATION)) {
            // Duration is in milliseconds; if it is 0 or missing, step returns false on the first
            // call and nothing is shown.
            this.duration = json.getInt(DURATION);
        }
        if (json.has(ROTATION)) {
            // Rotation is in whole degrees added per step call.
            this.rotation = json.getInt(ROTATION);
        }
        if (json.has(STARTINGANGLE)) {
            // startingAngle limits the random starting tilt.
            this.startingMaxAngle = json.getInt(STARTINGANGLE);
        }
        if (json.has(PARTICLES)) {
            BitmapDrawable iconDrawable;
            final JSONArray particleArray = json.getJSONArray(PARTICLES);
            for (int i = 0; i < particleArray.length(); i++) {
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
                // Each touch spawns exactly one particle, with a bitmap picked at random.
                mAnimatings.add(createAnimatable((int)me.getX(), (int)me.getY(),
                        mParticles.get(sRandom.nextInt(mParticles.size()))));

                shrinkAnimation(mMaxNumberOfAnimatable);

                if (!mAnimating) {
                    animate();
                }
                break;
        }
        return true;
    }

    static class Particle implements Animatable {
        private Bitmap mBitmap;
        private final int[] mBitmapHalfSize = new int[2];
        private final Matrix mMatrix = new Matrix();
        private int startX, startY, rotationSteps;
        private float scaleFrom, scaleTo;
        private long startTime;
        private float rotation;
        private int duration;
        private float mStartingRotate;

        public void init(int x, int y, float scaleFrom, float scaleTo, float rotation, int duration, int startingMaxAngle, Bitmap b) {
            this.mBitmap = b;
            // The half sizes are negated so that translating by them centres the bitmap on the
            // origin before it is rotated and scaled.
            mBitmapHalfSize[0] = -(b.getWidth() >> 1);
            mBitmapHalfSize[1] = -(b.getHeight() >> 1);

            //Random the starting rotation (for strange and variable results)
            sRandom.setSeed((long) (Math.random() * 10000));
            // The default starting tilt is 0–179 degrees, which is replaced below when
            // startingMaxAngle is positive.
            mStartingRotate = sRandom.nextInt(180);
            startX = x;
            startY = y;
            this.rotation = rotation;
            this.scaleFrom = scaleFrom;
            this.scaleTo = scaleTo;
            this.duration = duration;

            // A positive limit gives a tilt from -(max-1) to max-1, so 30 gives -29 to 29 degrees.
            if (startingMaxAngle > 0) {
                mStartingRotate = sRandom.nextInt(startingMaxAngle);
                if (sRandom.nextBoolean()) {
                    mStartingRotate = -mStartingRotate;
                }
            }
        }

        public void start() {
            // The start time is recorded so that step can measure elapsed wall-clock time; the
            // spin counter is reset too.
            startTime = System.currentTimeMillis();
            rotationSteps = 0;
        }

        public boolean step() {
            long animatedTime = System.currentTimeMillis() - startTime;
            if (animatedTime < duration) {
                // The scale interpolates linearly; with scaleFrom 100, scaleTo 50 and duration
                // 400, at 200 ms it is (100 - 50·200/400)/100 = 0.75.
                float currentScale = (scaleFrom + (scaleTo - scaleFrom) * animatedTime / duration) / 100f;
                mMatrix.reset();
                mMatrix.postTranslate(mBitmapHalfSize[0], mBitmapHalfSize[1]);
                if (rotation > 0) {
                    // The spin counts step calls rather than elapsed time, so its speed follows
                    // the frame rate.
                    mMatrix.postRotate(mStartingRotate + rotationSteps++ * rotation);
                }
                else {
                    mMatrix.postRotate(mStartingRotate);
                }
                // Scaling is applied about the origin after centring and rotation, so the bitmap
                // shrinks or grows around its own middle before moving to the touch point.
                mMatrix.postScale(currentScale, currentScale);
                mMatrix.postTranslate(startX, startY);
                return true;
            }
            // Returns false once the duration has passed.
            return false;
        }

        public void draw(Canvas canvas) {
            // Draws with whatever matrix the last step call built.
            canvas.drawBitmap(mBitmap, mMatrix, null);
        }
    }
}
