/*
 * Builds keyboards through KeyboardLayoutSet for a language and an editor input type, and checks
 * their rows, their long-press keys, the layout each editor mode picks, the navigation row and the
 * keyboard cache. A fixed 1000 by 600 size is used throughout. The helpers flatten a built
 * keyboard into rows of key codes, and into strings of long-press labels, so that the tests
 * compare plain arrays and strings. KeyboardLayoutSet keeps a static keyboard cache, so the cache
 * is cleared before each keyboard is built.
 */
package com.android.inputmethod.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.internal.MoreKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutSetTest {
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 600;

    /**
     * The keyboard mode is derived from the EditorInfo's input type by the same builder helper the
     * set's own builder uses, so the input type alone picks the mode.
     */
    private static KeyboardLayoutSet layoutSet(final String language, final int inputType) {
        final EditorInfo editorInfo = new EditorInfo();
        editorInfo.inputType = inputType;
        final KeyboardLayoutSet.Params params = new KeyboardLayoutSet.Params();
        params.mLocale = new Locale(language);
        params.mMode = KeyboardLayoutSet.Builder.getKeyboardMode(editorInfo);
        params.mEditorInfo = editorInfo;
        params.mKeyboardWidth = WIDTH;
        params.mKeyboardHeight = HEIGHT;
        return new KeyboardLayoutSet(RuntimeEnvironment.getApplication(), params);
    }

    private static Keyboard keyboard(final String language, final int inputType,
            final int elementId) {
        // The cache is cleared first, so a keyboard built for an earlier language or input type is
        // not handed back in place of a fresh one.
        KeyboardLayoutSet.clearKeyboardCache();
        return layoutSet(language, inputType).getKeyboard(elementId);
    }

    /** The key codes of a keyboard, row by row from the top. */
    private static int[][] rows(final Keyboard keyboard) {
        // A TreeMap keyed by each key's top edge keeps the rows sorted from top to bottom. Within
        // a row, codes stay in the order getKeys() returns them.
        final TreeMap<Integer, ArrayList<Integer>> rows = new TreeMap<Integer, ArrayList<Integer>>();
        for (final Key key : keyboard.getKeys()) {
            if (!rows.containsKey(key.mY))
                rows.put(key.mY, new ArrayList<Integer>());
            rows.get(key.mY).add(key.mCode);
        }
        final int[][] codes = new int[rows.size()][];
        int i = 0;
        for (final ArrayList<Integer> row : rows.values()) {
            codes[i] = new int[row.size()];
            for (int j = 0; j < row.size(); j++)
                codes[i][j] = row.get(j);
            i++;
        }
        return codes;
    }

    /**
     * Letters become their char codes, followed by the extra codes; for example codes("ab", -4)
     * gives {97, 98, -4}.
     */
    private static int[] codes(final String letters, final int... more) {
        final int[] codes = new int[letters.length() + more.length];
        for (int i = 0; i < letters.length(); i++)
            codes[i] = letters.charAt(i);
        System.arraycopy(more, 0, codes, letters.length(), more.length);
        return codes;
    }

    private static String moreKeyLabels(final Key key) {
        final StringBuilder sb = new StringBuilder();
        // A key without more keys yields an empty string, the same as a key with an empty
        // more-keys array.
        if (key.mMoreKeys != null) {
            for (final MoreKeySpec spec : key.mMoreKeys)
                sb.append(spec.mLabel);
        }
        return sb.toString();
    }

    @Test
    public void alphabetKeyboardsHaveQwertyRowsAndTheLanguageLongPressKeys() {
        final Keyboard english = keyboard("en", InputType.TYPE_CLASS_TEXT,
                KeyboardId.ELEMENT_ALPHABET);
        final Keyboard vietnamese = keyboard("vi", InputType.TYPE_CLASS_TEXT,
                KeyboardId.ELEMENT_ALPHABET);
        for (final Keyboard keyboard : new Keyboard[] { english, vietnamese }) {
            final int[][] rows = rows(keyboard);
            // Both languages are expected to share the same four rows; only their long-press keys
            // differ.
            assertEquals(4, rows.length);
            assertArrayEquals(codes("qwertyuiop"), rows[0]);
            assertArrayEquals(codes("asdfghjkl"), rows[1]);
            assertArrayEquals(concat(new int[] { -1 }, codes("zxcvbnm", -4)), rows[2]);
            assertArrayEquals(new int[] { -2, -18, ',', ' ', '.', '\n' }, rows[3]);
            // Digits are the first long-press key and the hint of the top row.
            assertEquals("1", keyboard.getKey('q').mHintLabel);
        }
        // English 'a' has no long-press letters, while the Vietnamese 'a' and 'd' carry the
        // accented forms, in the order shown.
        assertEquals("", moreKeyLabels(english.getKey('a')));
        assertEquals("\u0103\u00E2\u00E1\u00E0\u1EA3\u00E3\u1EA1",
                moreKeyLabels(vietnamese.getKey('a')));
        assertEquals("\u0111", moreKeyLabels(vietnamese.getKey('d')));
        // The emoji key opens the settings on long press.
        final MoreKeySpec settings = english.getKey(Keyboard.CODE_EMOJI).mMoreKeys[0];
        // The settings entry carries only a code and no label.
        assertEquals(Keyboard.CODE_SETTINGS, settings.mCode);
        assertNull(settings.mLabel);
    }

    private static int[] concat(final int[] a, final int[] b) {
        final int[] c = new int[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * The same Vietnamese layout in the manually shifted element holds capitals, including the
     * shifted long-press letter of 'D'. There is no lowercase 'q' key left to find.
     */
    @Test
    public void shiftedElementsUpperCaseTheLettersOfTheSameLayout() {
        final Keyboard shifted = keyboard("vi", InputType.TYPE_CLASS_TEXT,
                KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED);
        assertArrayEquals(codes("QWERTYUIOP"), rows(shifted)[0]);
        assertEquals("\u0110", moreKeyLabels(shifted.getKey('D')));
        assertNull(shifted.getKey('q'));
    }

    @Test
    public void editorModesPickTheirLayouts() {
        final Keyboard text = keyboard("en", InputType.TYPE_CLASS_TEXT,
                KeyboardId.ELEMENT_ALPHABET);
        final Keyboard email = keyboard("en", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, KeyboardId.ELEMENT_ALPHABET);
        // The email mode puts '@' in place of ',', and the plain text keyboard has no '@' at all.
        assertEquals(KeyboardId.MODE_EMAIL, email.mId.mMode);
        assertNotNull(email.getKey('@'));
        assertNull(email.getKey(','));
        assertNull(text.getKey('@'));
        assertEquals(".com", email.getKey('.').mMoreKeys[0].mOutputText);

        // Phone editors get the phone pad, number editors the number pad, whatever element.
        final Keyboard phone = keyboard("en", InputType.TYPE_CLASS_PHONE,
                KeyboardId.ELEMENT_SYMBOLS);
        // A phone input type overrides the requested symbols element, and a number input type
        // overrides the alphabet, whatever the language.
        assertEquals(KeyboardId.ELEMENT_PHONE_SYMBOLS, phone.mId.mElementId);
        final Keyboard number = keyboard("vi", InputType.TYPE_CLASS_NUMBER,
                KeyboardId.ELEMENT_ALPHABET);
        assertEquals(KeyboardId.ELEMENT_NUMBER, number.mId.mElementId);
        assertArrayEquals(codes("123-"), rows(number)[0]);
    }

    @Test
    public void navigationKeysAddARowAndKeyboardsAreCached() {
        KeyboardLayoutSet.clearKeyboardCache();
        final KeyboardLayoutSet set = layoutSet("en", InputType.TYPE_CLASS_TEXT);
        final Keyboard plain = set.getKeyboard(KeyboardId.ELEMENT_ALPHABET);
        // A second request to the same set returns the identical instance, not an equal copy.
        assertSame(plain, set.getKeyboard(KeyboardId.ELEMENT_ALPHABET));

        // No mode is set here, so the Params default is used.
        final KeyboardLayoutSet.Params params = new KeyboardLayoutSet.Params();
        params.mLocale = Locale.ENGLISH;
        params.mEditorInfo = new EditorInfo();
        params.mKeyboardWidth = WIDTH;
        params.mKeyboardHeight = HEIGHT;
        params.mNavigationKeys = true;
        params.mHeightRatio5Row = 1.25f;
        final Keyboard navigation = new KeyboardLayoutSet(RuntimeEnvironment.getApplication(),
                params).getKeyboard(KeyboardId.ELEMENT_ALPHABET);
        final int[][] rows = rows(navigation);
        assertEquals(5, rows.length);
        assertArrayEquals(new int[] { -14, -16, -17, -15 }, rows[4]);
        // The five-row ratio scales the requested height: 600 × 1.25 = 750.
        assertEquals(750, navigation.mOccupiedHeight);
    }
}
