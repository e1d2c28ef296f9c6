package com.quadeno.inputmethod.labankey.customization;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * Colour arithmetic on packed ARGB ints, and the built-in background patterns.
 */
public class Colors {
    /**
     * Tiled keyboard backgrounds, picked by a "pattern://INDEX" background URI. The indexes are
     * those IOSTranslator.patternBackground produces (0 to 15).
     */
    public static final int[] PATTERNS = {
            R.drawable.keyboard_pattern_0, R.drawable.keyboard_pattern_1,
            R.drawable.keyboard_pattern_2, R.drawable.keyboard_pattern_3,
            R.drawable.keyboard_pattern_4, R.drawable.keyboard_pattern_5,
            R.drawable.keyboard_pattern_6, R.drawable.keyboard_pattern_7,
            R.drawable.keyboard_pattern_8, R.drawable.keyboard_pattern_9,
            R.drawable.keyboard_pattern_10, R.drawable.keyboard_pattern_11,
            R.drawable.keyboard_pattern_12, R.drawable.keyboard_pattern_13,
            R.drawable.keyboard_pattern_14, R.drawable.keyboard_pattern_15
    };

    /**
     * The colour with its alpha replaced; alpha is 0 to 255.
     */
    public static int makeAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * The colour with the given alpha, rounded and kept within 0 to 255.
     */
    public static int adjustAlpha(float alpha, int color) {
        return makeAlpha(color, Math.max(0, Math.min(255, Math.round(alpha))));
    }

    /**
     * Channel by channel product, alpha included, so 0xFFFFFFFF leaves a colour unchanged and
     * 0xFFDDDDDD darkens it to 13/15.
     */
    public static int multiply(int color1, int color2) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final int c1 = (color1 >>> shift) & 0xFF;
            final int c2 = (color2 >>> shift) & 0xFF;
            result |= ((c1 * c2 + 127) / 255) << shift;
        }
        return result;
    }

    /**
     * HSL lightness, from 0 (black) to 1 (white); alpha is ignored.
     */
    public static float lightnessOfColor(int color) {
        final int r = (color >> 16) & 0xFF;
        final int g = (color >> 8) & 0xFF;
        final int b = color & 0xFF;
        final int max = Math.max(r, Math.max(g, b));
        final int min = Math.min(r, Math.min(g, b));
        return (max + min) / 510f;
    }

    /**
     * The colour with the same hue, saturation and alpha at the given HSL lightness (0 to 1).
     */
    public static int colorAtLightness(int color, float lightness) {
        final float r = ((color >> 16) & 0xFF) / 255f;
        final float g = ((color >> 8) & 0xFF) / 255f;
        final float b = (color & 0xFF) / 255f;
        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float delta = max - min;
        final float l = (max + min) / 2f;

        float hue = 0f;
        float saturation = 0f;
        if (delta > 0f) {
            saturation = delta / (1f - Math.abs(2f * l - 1f));
            if (max == r) {
                hue = ((g - b) / delta) % 6f;
            } else if (max == g) {
                hue = (b - r) / delta + 2f;
            } else {
                hue = (r - g) / delta + 4f;
            }
            if (hue < 0f) {
                hue += 6f;
            }
        }

        final float chroma = (1f - Math.abs(2f * lightness - 1f)) * saturation;
        final float x = chroma * (1f - Math.abs(hue % 2f - 1f));
        final float m = lightness - chroma / 2f;
        final float r1, g1, b1;
        switch ((int) hue) {
            case 0: r1 = chroma; g1 = x; b1 = 0; break;
            case 1: r1 = x; g1 = chroma; b1 = 0; break;
            case 2: r1 = 0; g1 = chroma; b1 = x; break;
            case 3: r1 = 0; g1 = x; b1 = chroma; break;
            case 4: r1 = x; g1 = 0; b1 = chroma; break;
            default: r1 = chroma; g1 = 0; b1 = x; break;
        }
        return (color & 0xFF000000)
                | (toChannel(r1 + m) << 16) | (toChannel(g1 + m) << 8) | toChannel(b1 + m);
    }

    private static int toChannel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255f)));
    }
}
