package com.quadeno.inputmethod.labankey.customization;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Builds the drawables of a user-made theme.
 */
public class CustomizationFactory {
    /**
     * Colour of the shadow drawn under a key: black at a quarter opacity.
     */
    private static final int SHADOW_COLOR = 0x40000000;

    /**
     * A key background: a rounded rectangle of the given colour and stroke, inset on every side by
     * padding. Padding, radius and stroke size are in pixels; shadowRadius is in dp and, when
     * positive, lifts the key by that much above a shadow of the same shape.
     */
    public static Drawable createButtonDrawable(Context context, int color, float padding,
            float radius, float strokeSize, int strokeColor, float shadowRadius) {
        final GradientDrawable face = createRoundRect(color, radius);
        if (strokeSize > 0) {
            face.setStroke(Math.round(strokeSize), strokeColor);
        }
        final int inset = Math.round(padding);
        final int shadow = Math.round(shadowRadius * context.getResources().getDisplayMetrics().density);
        if (shadow <= 0) {
            return new InsetDrawable(face, inset);
        }
        final Drawable shadowLayer = new InsetDrawable(createRoundRect(SHADOW_COLOR, radius),
                inset, inset + shadow, inset, inset);
        final Drawable faceLayer = new InsetDrawable(face, inset, inset, inset, inset + shadow);
        return new LayerDrawable(new Drawable[]{shadowLayer, faceLayer});
    }

    private static GradientDrawable createRoundRect(int color, float radius) {
        final GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(radius);
        d.setColor(color);
        return d;
    }

    /**
     * Tints an icon with one colour normally and another while pressed, selected or checked.
     */
    public static class ColorStateDrawable extends LayerDrawable {
        private final int mNormalColor;
        private final int mActiveColor;

        public ColorStateDrawable(Drawable drawable, int normalColor, int activeColor) {
            super(new Drawable[]{drawable.mutate()});
            mNormalColor = normalColor;
            mActiveColor = activeColor;
            setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean active = false;
            for (int state : states) {
                if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected
                        || state == android.R.attr.state_checked) {
                    active = true;
                    break;
                }
            }
            setColorFilter(active ? mActiveColor : mNormalColor, PorterDuff.Mode.SRC_IN);
            super.onStateChange(states);
            return true;
        }
    }
}
