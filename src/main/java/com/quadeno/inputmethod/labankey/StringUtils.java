package com.quadeno.inputmethod.labankey;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers that work on code points, so that characters outside the BMP (emoji) count as one.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static int codePointCount(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    public static int[] toCodePointArray(String text) {
        return text.codePoints().toArray();
    }

    public static String newSingleCodePointString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    public static String capitalizeFirstCodePoint(String text) {
        if (text.isEmpty()) {
            return text;
        }
        final int end = text.offsetByCodePoints(0, 1);
        return text.substring(0, end).toUpperCase() + text.substring(end);
    }

    /**
     * A period may follow a letter, a digit or a closing quote or bracket: "end." or "(end)."
     * but not "end,." .
     */
    public static boolean canBeFollowedByPeriod(int codePoint) {
        return Character.isLetterOrDigit(codePoint) || codePoint == '\'' || codePoint == '"'
                || codePoint == ')' || codePoint == ']' || codePoint == '}' || codePoint == '>';
    }

    /**
     * True when the word holds anything but letters.
     */
    public static boolean containsDigitOrSpecialCharacter(String word) {
        for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) {
            if (!Character.isLetter(word.codePointAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items of a JSON array (numbers as Integer, text as String); empty for text that isn't one.
     */
    public static List<Object> jsonStrToList(String json) {
        final List<Object> list = new ArrayList<>();
        try {
            final JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.get(i));
            }
        } catch (JSONException e) {
            // Nothing stored yet, or stored by an older version: start empty.
        }
        return list;
    }

    public static String listToJsonStr(List<Object> list) {
        return new JSONArray(list).toString();
    }
}
