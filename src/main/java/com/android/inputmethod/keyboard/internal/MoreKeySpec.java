/*
 * Holds one more-key entry in four final fields, built either directly or by parsing a spec string
 * through KeySpecParser, which gives the label, code, output text and icon id separately. When
 * upper-casing is asked for, the label and output text are upper-cased whole for the locale, but
 * the code changes only when its upper-case form is a single code point. equals and hashCode
 * compare all four fields, and toString gives a label|output form.
 */
package com.android.inputmethod.keyboard.internal;

import android.text.TextUtils;

import java.util.Locale;

/**
 * One entry of a key's more keys (long-press popup): the code it sends, its label, the text it
 * outputs instead of a code, and its icon.
 */
public final class MoreKeySpec {
    public final int mCode;
    public final String mLabel;
    public final String mOutputText;
    public final int mIconId;

    public MoreKeySpec(final int code, final String label, final String outputText,
            final int iconId) {
        mCode = code;
        mLabel = label;
        mOutputText = outputText;
        mIconId = iconId;
    }

    /**
     * Parses one spec of a more keys list ("label", "label|output", "!icon/name|!code/-5", ...);
     * letters are upper-cased for the locale when the keyboard is shifted.
     */
    public MoreKeySpec(final String moreKeySpec, final boolean needsToUpperCase,
            final Locale locale) {
        mLabel = toUpperCaseForLocale(KeySpecParser.getLabel(moreKeySpec), needsToUpperCase,
                locale);
        final int code = KeySpecParser.getCode(moreKeySpec);
        // Only positive letter codes are upper-cased; zero or negative codes are not characters
        // and stay as they are.
        if (needsToUpperCase && code > 0 && Character.isLetter(code)) {
            final String upper = new String(Character.toChars(code)).toUpperCase(locale);
            // Upper-casing can turn one letter into several code points, for example 'ß' becomes
            // "SS" (2 code points); the original code is then kept.
            mCode = upper.codePointCount(0, upper.length()) == 1 ? upper.codePointAt(0) : code;
        } else {
            mCode = code;
        }
        mOutputText = toUpperCaseForLocale(KeySpecParser.getOutputText(moreKeySpec),
                needsToUpperCase, locale);
        mIconId = KeySpecParser.getIconId(moreKeySpec);
    }

    private static String toUpperCaseForLocale(final String text, final boolean needsToUpperCase,
            final Locale locale) {
        // Null text stays null, so a spec without output text keeps a null mOutputText.
        if (text == null || !needsToUpperCase)
            return text;
        return text.toUpperCase(locale);
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // 31 + mCode equals the usual 31 * 1 + mCode step, so the starting 1 is folded in here; a
        // null label or output text adds 0.
        hashCode = 31 + mCode;
        hashCode = hashCode * 31 + mIconId;
        hashCode = hashCode * 31 + (mLabel == null ? 0 : mLabel.hashCode());
        hashCode = hashCode * 31 + (mOutputText == null ? 0 : mOutputText.hashCode());
        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MoreKeySpec))
            return false;
        final MoreKeySpec other = (MoreKeySpec) o;
        // TextUtils.equals treats two nulls as equal, which matches hashCode's 0 for null fields,
        // so equal specs hash alike.
        return mCode == other.mCode
                && mIconId == other.mIconId
                && TextUtils.equals(mLabel, other.mLabel)
                && TextUtils.equals(mOutputText, other.mOutputText);
    }

    @Override
    public String toString() {
        // A spec with an icon shows the icon prefix and icon name instead of its label; the output
        // text shows only when the code is CODE_OUTPUT_TEXT, otherwise the code number.
        final String label = (mIconId == KeyboardIconsSet.ICON_UNDEFINED ? mLabel
                : KeyboardIconsSet.PREFIX_ICON + KeyboardIconsSet.getIconName(mIconId));
        final String output = (mCode == KeySpecParser.CODE_OUTPUT_TEXT ? mOutputText
                : String.valueOf(mCode));
        return label + "|" + output;
    }
}
