package com.android.inputmethod.keyboard.internal;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Parses the key specs of layout files and more keys lists.
 *
 * A spec is "label", "label|output" or "label|!code/CODE", where the label may be an icon
 * ("!icon/icon_name") and CODE is a decimal or 0x-prefixed hexadecimal key code. A label with a
 * single code point and no output sends that code point; a longer label sends itself as text.
 * "!text/name" anywhere is replaced by the text of that name in the {@link KeyboardTextsSet}.
 * A backslash escapes the next character, so "\|" and "\," are literal.
 */
public final class KeySpecParser {
    /** Code of keys that output text rather than a code point. */
    public static final int CODE_OUTPUT_TEXT = -3;
    /** Code of a spec that names no code. */
    public static final int CODE_UNSPECIFIED = -12;

    private static final char COMMA = ',';
    private static final char BACKSLASH = '\\';
    private static final char VERTICAL_BAR = '|';
    private static final String PREFIX_TEXT = "!text/";
    private static final String PREFIX_CODE = "!code/";
    private static final int MAX_STRING_REFERENCE_INDIRECTION = 10;

    private KeySpecParser() {
        // Intentional empty constructor for utility class.
    }

    private static boolean hasIcon(final String spec) {
        return spec.startsWith(KeyboardIconsSet.PREFIX_ICON);
    }

    private static boolean hasCode(final String spec) {
        final int end = indexOfLabelEnd(spec, 0);
        return end > 0 && end + 1 < spec.length() && spec.startsWith(PREFIX_CODE, end + 1);
    }

    private static String parseEscape(final String text) {
        if (text.indexOf(BACKSLASH) < 0)
            return text;
        final int length = text.length();
        final StringBuilder sb = new StringBuilder();
        for (int pos = 0; pos < length; pos++) {
            final char c = text.charAt(pos);
            if (c == BACKSLASH && pos + 1 < length) {
                // Skip escape char
                pos++;
                sb.append(text.charAt(pos));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int indexOfLabelEnd(final String spec, final int start) {
        if (spec.indexOf(BACKSLASH, start) < 0) {
            final int end = spec.indexOf(VERTICAL_BAR, start);
            if (end == 0)
                throw new KeySpecParserError(VERTICAL_BAR + " at " + start + ": " + spec);
            return end;
        }
        final int length = spec.length();
        for (int pos = start; pos < length; pos++) {
            final char c = spec.charAt(pos);
            if (c == BACKSLASH && pos + 1 < length) {
                // Skip escape char
                pos++;
            } else if (c == VERTICAL_BAR) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * The label of a spec, null for an icon spec.
     */
    public static String getLabel(final String spec) {
        if (hasIcon(spec))
            return null;
        final int end = indexOfLabelEnd(spec, 0);
        final String label = (end > 0) ? parseEscape(spec.substring(0, end)) : parseEscape(spec);
        if (TextUtils.isEmpty(label))
            throw new KeySpecParserError("Empty label: " + spec);
        return label;
    }

    /**
     * The text a spec outputs, or null when it sends a single code point or a code.
     */
    public static String getOutputText(final String spec) {
        if (hasCode(spec))
            return null;
        final int end = indexOfLabelEnd(spec, 0);
        if (end > 0) {
            if (indexOfLabelEnd(spec, end + 1) >= 0)
                throw new KeySpecParserError("Multiple " + VERTICAL_BAR + ": " + spec);
            final String outputText = parseEscape(spec.substring(end + /* VERTICAL_BAR */1));
            if (!TextUtils.isEmpty(outputText))
                return outputText;
            throw new KeySpecParserError("Empty outputText: " + spec);
        }
        final String label = getLabel(spec);
        if (label == null)
            throw new KeySpecParserError("Empty label: " + spec);
        // Code is automatically generated for one letter label. See {@link getCode()}.
        return (codePointCount(label) == 1) ? null : label;
    }

    /**
     * The code a spec sends: the "!code/" value, the single code point of the output or label,
     * or {@link #CODE_OUTPUT_TEXT} when it outputs text.
     */
    public static int getCode(final String spec) {
        if (hasCode(spec)) {
            final int end = indexOfLabelEnd(spec, 0);
            if (indexOfLabelEnd(spec, end + 1) >= 0)
                throw new KeySpecParserError("Multiple " + VERTICAL_BAR + ": " + spec);
            return parseCode(spec.substring(end + 1 + PREFIX_CODE.length()));
        }
        final String outputText = getOutputText(spec);
        if (outputText != null) {
            // If output text is one code point, it should be treated as a code.
            if (codePointCount(outputText) == 1)
                return outputText.codePointAt(0);
            return CODE_OUTPUT_TEXT;
        }
        final String label = getLabel(spec);
        // Code is automatically generated for one letter label.
        return (codePointCount(label) == 1) ? label.codePointAt(0) : CODE_OUTPUT_TEXT;
    }

    /**
     * Parses a decimal or 0x-prefixed hexadecimal code; a one-code-point text is its code point.
     */
    public static int parseCode(final String text) {
        if (text.startsWith("0x") || text.startsWith("0X"))
            return Integer.parseInt(text.substring(2), 16);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            if (codePointCount(text) == 1)
                return text.codePointAt(0);
            throw new KeySpecParserError("Bad code: " + text);
        }
    }

    /**
     * The icon id of an icon spec ("!icon/name"), ICON_UNDEFINED otherwise.
     */
    public static int getIconId(final String spec) {
        if (spec != null && hasIcon(spec)) {
            final int end = spec.indexOf(VERTICAL_BAR, KeyboardIconsSet.PREFIX_ICON.length());
            final String name = (end < 0) ? spec.substring(KeyboardIconsSet.PREFIX_ICON.length())
                    : spec.substring(KeyboardIconsSet.PREFIX_ICON.length(), end);
            return KeyboardIconsSet.getIconId(name);
        }
        return KeyboardIconsSet.ICON_UNDEFINED;
    }

    /**
     * Replaces every "!text/name" of the text with the named text of the set, up to ten levels
     * of indirection. Null and empty texts stay as they are.
     */
    public static String resolveTextReference(final String rawText,
            final KeyboardTextsSet textsSet) {
        if (TextUtils.isEmpty(rawText))
            return rawText;
        int level = 0;
        String text = rawText;
        StringBuilder sb;
        do {
            level++;
            if (level >= MAX_STRING_REFERENCE_INDIRECTION)
                throw new KeySpecParserError("Too many " + PREFIX_TEXT + "reference indirection: "
                        + text);
            final int prefixLen = PREFIX_TEXT.length();
            final int size = text.length();
            if (size < prefixLen)
                return text;
            sb = null;
            for (int pos = 0; pos < size; pos++) {
                final char c = text.charAt(pos);
                if (text.startsWith(PREFIX_TEXT, pos)) {
                    if (sb == null)
                        sb = new StringBuilder(text.substring(0, pos));
                    final int end = searchTextNameEnd(text, pos + prefixLen);
                    final String name = text.substring(pos + prefixLen, end);
                    sb.append(textsSet.getText(name));
                    pos = end - 1;
                } else if (c == BACKSLASH) {
                    if (sb != null) {
                        // Append both escape character and escaped character.
                        sb.append(text.substring(pos, Math.min(pos + 2, size)));
                    }
                    pos++;
                } else if (sb != null) {
                    sb.append(c);
                }
            }
            if (sb != null)
                text = sb.toString();
        } while (sb != null);
        return text;
    }

    private static int searchTextNameEnd(final String text, final int start) {
        final int size = text.length();
        for (int pos = start; pos < size; pos++) {
            final char c = text.charAt(pos);
            // Label name should be consisted of [a-zA-Z_0-9].
            if ((c >= 'a' && c <= 'z') || c == '_' || (c >= '0' && c <= '9')
                    || (c >= 'A' && c <= 'Z')) {
                continue;
            }
            return pos;
        }
        return size;
    }

    /**
     * Resolves the text references, then splits the text at the commas that are not escaped.
     * Returns null for a null or empty text.
     */
    public static String[] parseCsvString(final String rawText, final KeyboardTextsSet textsSet) {
        final String text = resolveTextReference(rawText, textsSet);
        if (TextUtils.isEmpty(text))
            return null;
        final int size = text.length();
        if (codePointCount(text) == 1) {
            return text.codePointAt(0) == COMMA ? null : new String[] { text };
        }

        ArrayList<String> list = null;
        int start = 0;
        for (int pos = 0; pos < size; pos++) {
            final char c = text.charAt(pos);
            if (c == COMMA) {
                // Skip empty entry.
                if (pos - start > 0) {
                    if (list == null)
                        list = new ArrayList<String>();
                    list.add(text.substring(start, pos));
                }
                // Skip comma
                start = pos + 1;
            } else if (c == BACKSLASH) {
                // Skip escape character and escaped character.
                pos++;
            }
        }
        final String remain = (size - start > 0) ? text.substring(start) : null;
        if (list == null) {
            return remain != null ? new String[] { remain } : null;
        }
        if (remain != null)
            list.add(remain);
        return list.toArray(new String[list.size()]);
    }

    private static int codePointCount(final String text) {
        if (TextUtils.isEmpty(text))
            return 0;
        return text.codePointCount(0, text.length());
    }

    @SuppressWarnings("serial")
    public static final class KeySpecParserError extends RuntimeException {
        public KeySpecParserError(final String message) {
            super(message);
        }
    }
}
