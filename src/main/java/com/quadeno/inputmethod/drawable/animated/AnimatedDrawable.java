/*
 * Base for keyboard background touch effects: subclasses add Animatable instances to mAnimatings
 * on a touch, and animate() steps each one. Finished entries move to a recycle pool, the drawable
 * is invalidated, and animate reschedules itself every 20 ms while any entry is still running.
 * draw paints every live animatable in list order. FACTORY maps an effect name to a subclass; the
 * two customization names also load parameters from a theme asset. mAnimating records whether a
 * step is scheduled, so subclasses start the loop only when it is idle.
 */
package com.quadeno.inputmethod.drawable.animated;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

/**
 * A Drawable that can do some animation by pressing on the keyboard's background. Animation can be
 * customized as wanted.
 */
public class AnimatedDrawable<T extends Animatable> extends TouchableDrawable implements
        Runnable {
    /* Supported effects */
    public static final String NONE = "Off";
    public static final String RIPPLE = "ripple";
    public static final String RIPPLE2 = "ripple2";
    public static final String FIREWORKS = "fireworks";
    public static final String BUBBLE = "bubble";
    public static final String BUBBLEUP = "bubble up";
    public static final String STAR = "star";
    public static final String HEART = "heart";
    public static final String PETAL = "petal";
    public static final String FLASH = "flash";
    // Customization effects
    public static final String VARIABLE = "variable";
    public static final String VARIABLE_ZOOMOUT = "variableZoomOut";

    /**
     * ALL lists only the built-in effect names; the two customization names are left out.
     */
    public static final String[] ALL = { NONE, RIPPLE, RIPPLE2, FIREWORKS, BUBBLE, BUBBLEUP, STAR,
            HEART, PETAL, FLASH };

    public static final Factory FACTORY = new Factory() {
        @Override
        public AnimatedDrawable create(Context context, String name,
                ExternalThemeObject info) {
            // A null or empty name, or one that matches no case, falls through to the drawable
            // that draws nothing.
            if (! TextUtils.isEmpty(name)) {
                switch (name) {
                    case RIPPLE:       return new RippleDrawable(context);
                    case RIPPLE2:      return new Ripple2Drawable(context);
                    case FIREWORKS:    return new FireworkDrawable(context);
                    case BUBBLE:       return new BubbleDrawable(context);
                    case BUBBLEUP:     return new BubbleUpDrawable(context);
                    case FLASH:        return new FlashDrawable(context);
                    case HEART:        return new HeartDrawable(context);
                    case PETAL:        return new PetalDrawable(context);
                    case STAR:         return new StarDrawable(context);
                    // Customization effects
                    case VARIABLE: {
                        final VariableAnimatedDrawable drawable = new VariableAnimatedDrawable(context);
                        try {
                            // The theme value names an asset whose text is parsed; on
                            // JSONException the drawable is still returned with whatever parseInfo
                            // had set.
                            String path = info.getString("keyboardBackgroundAnimationParams");
                            String jsonInfo = info.getStringFromAsset(path);
                            drawable.parseInfo(info, jsonInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return drawable;
                    }

                    case VARIABLE_ZOOMOUT: {
                        final VariableZoomOutAnimatedDrawable drawable2 = new VariableZoomOutAnimatedDrawable(context);
                        try {
                            String path = info.getString("keyboardBackgroundAnimationParams");
                            String jsonInfo = info.getStringFromAsset(path);
                            drawable2.parseInfo(info, jsonInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return drawable2;
                    }
                }
            }

            // None
            return new AnimatedDrawable(context) {
                @Override
                public void draw(Canvas canvas) { }
            };
        }
    };

    public static String[] getLabels(Context context) {
        return context.getResources().getStringArray(R.array.effect_labels);
    }

    /**
     * Shared by every instance; the bubble effects reseed it in each init.
     */
    protected static final Random sRandom = new Random();

    /**
     * New animatables are appended, so index 0 is always the oldest; shrinkAnimation relies on
     * this order.
     */
    protected final List<T> mAnimatings = new ArrayList<>();
    /**
     * Finished animatables wait here for reuse by getRecycled instead of being allocated again.
     */
    protected final List<T> mRecycled = new ArrayList<>();

    protected boolean mAnimating = false;
    protected final Context mContext;

    AnimatedDrawable(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        animate();
    }

    protected void animate() {
        boolean running = false;
        // Iterating backwards lets remove(i) drop an entry without shifting any entry still to be
        // visited.
        for (int i = mAnimatings.size() - 1; i >= 0; i--) {
            T animatable = mAnimatings.get(i);
            if (animatable.step()) {
                running = true;
            } else {
                recycle(mAnimatings.remove(i));
            }
        }

        // Invalidating even when nothing is running lets the last frame be cleared once every
        // animatable has finished.
        invalidateSelf();

        if (running) {
            mAnimating = true;
            // A 20 ms delay gives about 50 steps per second while anything is running.
            scheduleSelf(this, SystemClock.uptimeMillis() + 20);
        } else {
            mAnimating = false;
        }
    }

    /**
     * Drops the oldest entries first, e.g. with 9 live and a size of 8 the first one added is
     * recycled.
     */
    protected void shrinkAnimation(int size) {
        while (mAnimatings.size() > size) {
            recycle(mAnimatings.remove(0));
        }
    }

    protected void recycle(T animatable) {
        mRecycled.add(animatable);
    }

    protected T getRecycled() {
        // Hands out pooled instances in the order they finished; null tells the caller to allocate
        // a new one.
        return mRecycled.isEmpty() ? null : mRecycled.remove(0);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (!mAnimatings.isEmpty()) {
            for (T animatable : mAnimatings) {
                animatable.draw(canvas);
            }
        }
    }

    public static abstract class Factory {
        public abstract AnimatedDrawable create(Context context, String name,
                ExternalThemeObject info);

        public AnimatedDrawable create(Context context, String name) {
            // Passes no theme info.
            return create(context, name, null);
        }
    }
}
