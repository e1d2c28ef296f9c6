package com.android.inputmethod.keyboard.internal;

import android.text.TextUtils;

/**
 * Parser of one entry of the emoji arrays (R.array.emoji_faces, ...). An entry names the key
 * label by its code points in hexadecimal, separated by commas; after a vertical bar it may give
 * the code points of the output, and after a second vertical bar the lowest SDK version able to
 * show the emoji:
 * <pre>
 *   label1[,label2]*(|[output1[,output2]*](|minSupportSdkVersion)?)?
 * </pre>
 * For example "1F600", "2764,FE0F" and "1F929||26".
 */
public final class CodesArrayParser {
    private static final String COMMA_REGEX = ",";
    private static final String VERTICAL_BAR_REGEX = "\\|";
    private static final int BASE_HEX = 16;
    /** Code of keys whose label is sent as text, as EmojiPalettesView reads it. */
    private static final int CODE_OUTPUT_TEXT = -3;

    private CodesArrayParser() {
        // This utility class is not publicly instantiable.
    }

    private static String getLabelSpec(final String codesArraySpec) {
        final String[] strs = codesArraySpec.split(VERTICAL_BAR_REGEX, -1);
        if (strs.length <= 1) {
            return codesArraySpec;
        }
        return strs[0];
    }

    /**
     * The label: the label's code points as a string.
     */
    public static String parseLabel(final String codesArraySpec) {
        final String labelSpec = getLabelSpec(codesArraySpec);
        final StringBuilder sb = new StringBuilder();
        for (final String codeInHex : labelSpec.split(COMMA_REGEX)) {
            final int codePoint = Integer.parseInt(codeInHex.trim(), BASE_HEX);
            sb.appendCodePoint(codePoint);
        }
        return sb.toString();
    }

    private static String getCodeSpec(final String codesArraySpec) {
        final String[] strs = codesArraySpec.split(VERTICAL_BAR_REGEX, -1);
        if (strs.length <= 1) {
            return codesArraySpec;
        }
        return TextUtils.isEmpty(strs[1]) ? strs[0] : strs[1];
    }

    /**
     * The key code: the single code point of the output (or of the label when no output is
     * given), or -3 (output the label as text) when it has several.
     */
    public static int parseCode(final String codesArraySpec) {
        final String codeSpec = getCodeSpec(codesArraySpec);
        if (codeSpec.indexOf(',') < 0) {
            return Integer.parseInt(codeSpec.trim(), BASE_HEX);
        }
        return CODE_OUTPUT_TEXT;
    }

    /**
     * The lowest SDK version that shows the emoji; 0 when the entry gives none.
     */
    public static int getMinSupportSdkVersion(final String codesArraySpec) {
        final String[] strs = codesArraySpec.split(VERTICAL_BAR_REGEX, -1);
        if (strs.length <= 2) {
            return 0;
        }
        try {
            return Integer.parseInt(strs[2].trim());
        } catch (final NumberFormatException e) {
            return 0;
        }
    }
}
