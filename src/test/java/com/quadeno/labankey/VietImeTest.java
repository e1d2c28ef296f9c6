package com.quadeno.labankey;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quadeno.inputmethod.labankey.ShortcutManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The native engine driven the way VietComposer drives it: each key goes to process(), and a
 * non-zero answer means the whole word is read back with getProcessedString().
 */
@RunWith(RobolectricTestRunner.class)
public class VietImeTest {
    private static boolean sLoaded;
    private final StringBuilder mWord = new StringBuilder();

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
        mWord.setLength(0);
    }

    private void key(int code) {
        if (VietIme.process(code) != 0) {
            mWord.setLength(0);
            mWord.append(VietIme.getProcessedString());
        } else {
            mWord.appendCodePoint(code);
        }
    }

    private void backspace() {
        if (VietIme.processBackspace() > 0) {
            mWord.setLength(0);
            mWord.append(VietIme.getProcessedString());
        } else {
            mWord.deleteCharAt(mWord.length() - 1);
        }
    }

    /** Types the keys, then finishes the word as VietComposer.finishWord does. */
    private String type(String keys) {
        mWord.setLength(0);
        VietIme.resetBuffer();
        for (int i = 0; i < keys.length(); i++) {
            if (keys.charAt(i) == '<') {
                backspace();
            } else {
                key(keys.charAt(i));
            }
        }
        if (VietIme.process(' ') != 0) {
            String w = VietIme.getProcessedString();
            if (w.length() > 1) {
                mWord.setLength(0);
                mWord.append(w, 0, w.length() - 1);
            }
        }
        VietIme.resetBuffer();
        return mWord.toString();
    }

    private static void setOption(String name, int value) throws Exception {
        VietImeOptions options = new VietImeOptions();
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
        Context context = RuntimeEnvironment.getApplication();
        ShortcutManager.getInstance().add(context, "ko", "không");
        VietIme engine = VietIme.getInstance();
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
}
