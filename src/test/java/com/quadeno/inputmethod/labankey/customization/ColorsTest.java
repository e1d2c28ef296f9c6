/*
 * Checks the colour helpers on packed ARGB ints: setting and clamping alpha, multiplying two
 * colours channel by channel, and reading or setting HSL lightness while hue and alpha stay the
 * same.
 */
package com.quadeno.inputmethod.labankey.customization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorsTest {
    @Test
    public void alphaIsReplacedAndKeptInRange() {
        // The new alpha is given on 0..255: 80 is 0x50.
        assertEquals(0x50000000, Colors.makeAlpha(0xFF000000, 80));
        assertEquals(0x6428A0FF, Colors.adjustAlpha(100f, 0x2828A0FF));
        // 300 is clamped to 255, so the alpha becomes 0xFF.
        assertEquals(0xFF123456, Colors.adjustAlpha(300f, 0x00123456));
    }

    @Test
    public void multiplyScalesEveryChannelIncludingAlpha() {
        assertEquals(0xFFDDDDDD, Colors.multiply(0xFFFFFFFF, 0xFFDDDDDD));
        // Each channel is a*b/255: alpha 0xFF*0x80 gives 0x80, red 0x80*0x80 gives 0x40, green
        // 0x40*0x80 gives 0x20.
        assertEquals(0x80402000, Colors.multiply(0xFF804000, 0x80808000));
    }

    @Test
    public void lightnessChangesKeepHueAndAlpha() {
        // Lightness is (max+min)/2 over the channels: for pure red that is (1+0)/2.
        assertEquals(0.5f, Colors.lightnessOfColor(0xFFFF0000), 1e-6f);
        // Alpha is ignored: transparent white still has lightness 1.
        assertEquals(1f, Colors.lightnessOfColor(0x00FFFFFF), 1e-6f);
        // Pure red at lightness 0.25 is dark red; the alpha stays.
        assertEquals(0x80800000, Colors.colorAtLightness(0x80FF0000, 0.25f));
        // Greys stay grey.
        assertEquals(0xFF333333, Colors.colorAtLightness(0xFF999999, 0.2f));
        // A round trip through lightness gives the colour back.
        final int blue = 0xFF2196F3;
        // Blue is neither grey nor pure, so this round trip checks the conversion back from HSL as
        // well.
        assertEquals(blue, Colors.colorAtLightness(blue, Colors.lightnessOfColor(blue)));
    }
}
