package com.quadeno.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadeno.inputmethod.labankey.ShortcutManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Vietnamese typing as LatinIME does it: keys go to VietComposer.add, backspace to deleteLast,
 * and a separator to finishWord; the native engine rewrites the word behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class VietComposerTest {
    private static boolean sLoaded;

    @BeforeClass
    public static void loadEngine() {
        if (!sLoaded) {
            // LabanKeyApp's order: the C++ runtime stand-in, then the engine.
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("vietime");
            sLoaded = true;
        }
    }

    @Before
    public void setUp() {
        VietImeOptions.classInit();
        VietIme.classInit();
    }

    /** Types the keys ('<' is backspace) and finishes the word. */
    private static String type(String keys) {
        final VietComposer composer = new VietComposer();
        composer.reset();
        for (int i = 0; i < keys.length(); i++) {
            if (keys.charAt(i) == '<') {
                composer.deleteLast();
            } else {
                composer.add(keys.charAt(i), 10 * i, 20, false);
            }
        }
        composer.finishWord();
        return composer.getTypedWord();
    }

    private static void setOption(String name, int value) throws Exception {
        final VietImeOptions options = new VietImeOptions();
        VietIme.getOptions(options);
        VietImeOptions.class.getField(name).setInt(options, value);
        VietIme.setOptions(options);
    }

    @Test
    public void telexPutsTheToneOnTheRightVowel() throws Exception {
        assertEquals("tiếng việt", type("tieengs") + " " + type("vieetj"));
        assertEquals("người", type("nguwowif"));
        // Open syllable oa: the old style marks o, the modern style a; a final consonant moves it.
        assertEquals("hòa", type("hoaf"));
        assertEquals("hoàn", type("hoafn"));
        setOption("modernStyle", 1);
        assertEquals("hoà", type("hoaf"));
    }

    @Test
    public void vniAndViqrMarks() {
        VietIme.setInputMethod(VietIme.Method.UkVni);
        assertEquals("tiếng việt", type("tie6ng1") + " " + type("vie65t"));
        VietIme.setInputMethod(VietIme.Method.UkViqr);
        assertEquals("tôi", type("to^i"));
    }

    @Test
    public void aRepeatedKeyUndoesItsMark() {
        assertEquals("as", type("ass"));
        assertEquals("aw", type("aww"));
    }

    @Test
    public void backspaceTakesOffTheMarkThenTheLetter() {
        // hoán less n: the tone goes back to o (old style).
        assertEquals("hóa", type("hoasn<"));
        assertEquals("ta", type("tas<"));
        assertEquals("t", type("tas<<"));
    }

    @Test
    public void spellCheckTypesAnInvalidMarkAsALetter() throws Exception {
        // After the final c only sắc and nặng stand.
        assertEquals("tacf", type("tacf"));
        setOption("spellCheckOn", 0);
        assertEquals("tàc", type("tacf"));
    }

    @Test
    public void shortcutFromTheMacroFileReplacesAFinishedWord() {
        final Context context = RuntimeEnvironment.getApplication();
        ShortcutManager.getInstance().add(context, "ko", "không");
        final VietIme engine = VietIme.getInstance();
        engine.setMacroFileName(context, ShortcutManager.VIET_MACRO_FILE);
        engine.markMacroFlieUpdated();
        engine.loadMacroFile();
        assertEquals("không", type("ko"));
        assertEquals("Không", type("Ko"));
    }

    @Test
    public void caseFollowsTheTypedLetters() {
        assertEquals("Việt", type("Vieetj"));
        assertEquals("VIỆT", type("VIEETJ"));
        assertEquals("Đi", type("Ddi"));
    }

    @Test
    public void toneGestureMarksTheWord() {
        final VietComposer composer = new VietComposer();
        composer.reset();
        for (char c : "vieet".toCharArray()) {
            composer.add(c, 0, 0, false);
        }
        assertTrue(composer.processGesture("nang"));
        assertEquals("việt", composer.getTypedWord());
    }
}
