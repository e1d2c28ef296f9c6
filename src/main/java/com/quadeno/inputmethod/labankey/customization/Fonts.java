package com.quadeno.inputmethod.labankey.customization;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What is known of the key fonts a user-made theme can name (asset paths such as
 * "fonts/roboto.ttf", see CustomizationInfo.IOSTranslator).
 */
public class Fonts {
    /**
     * Key fonts whose glyphs cover Vietnamese letters with all their diacritics. The decorative
     * fonts left out (college_block, minecrafter, lemonmilk, bubblegum, ...) draw only plain
     * Latin letters.
     */
    private static final Set<String> UNICODE_FONTS = new HashSet<>(Arrays.asList(
            "fonts/roboto.ttf",
            "fonts/roboto_bold.ttf",
            "fonts/roboto_italic.ttf",
            "fonts/roboto_thin.ttf",
            "fonts/roboto_slab.ttf",
            "fonts/times.ttf",
            "fonts/cour.ttf",
            "fonts/comic.ttf",
            "fonts/san_francisco.otf",
            "fonts/utm_flamenco.ttf"));

    /**
     * True when the font can show Vietnamese text. No font (the system font) always can; a font
     * not known here is taken to be unable to.
     */
    public static boolean isUnicodeSupported(String font) {
        return TextUtils.isEmpty(font) || UNICODE_FONTS.contains(font);
    }
}
