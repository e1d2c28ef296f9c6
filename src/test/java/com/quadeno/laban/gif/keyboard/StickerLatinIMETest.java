package com.quadeno.laban.gif.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.MoreKeysKeyboardView;
import com.quadeno.inputmethod.labankey.base.R;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The keyboard as the system runs it: the app's input method bound to an editor, typing Telex.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerLatinIMETest {
    @Test
    public void telexKeysTypeVietnameseIntoTheEditor() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final EditText editText = new EditText(activity);
        activity.setContentView(editText);
        editText.requestFocus();
        final EditorInfo info = new EditorInfo();
        final InputConnection ic = editText.onCreateInputConnection(info);

        final StickerLatinIME ime = Robolectric.buildService(StickerLatinIME.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(ic, info);
        ime.setInputView(ime.onCreateInputView());
        ime.onStartInputView(info, false);
        ShadowLooper.idleMainLooper();

        for (char c : "tieengs vieetj ".toCharArray()) {
            ime.onCodeInput(c, -1, -1);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("tiếng việt ", editText.getText().toString());
    }

    @Test
    public void aSuggestionForAPrefixShowsAndATapCommitsIt() throws Exception {
        KeyboardByTouch.connectWifi();
        final LocalServer server = LocalServer.start();
        try {
            final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
            assertTrue(KeyboardByTouch.downloadDictionary().isFile());
            keyboard.type("vie");
            assertTrue(keyboard.suggestions().toString(), keyboard.suggestions().contains("việt"));

            keyboard.tapSuggestion("việt");
            assertEquals("việt ", keyboard.text());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSlideOnTheMoreKeysPanelTypesTheAccentedLetter() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        final int[] a = keyboard.centre(keyboard.keyboard().getKey('a'));
        keyboard.touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        final MoreKeysKeyboardView panel = (MoreKeysKeyboardView) Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.more_keys_keyboard_view);
        final Key moreKey = panel.getKeyboard().getKey('\u00E1');
        final int[] view = new int[2];
        keyboard.keyboardView().getLocationInWindow(view);
        final int x = view[0] + moreKey.mX + moreKey.mWidth / 2 - panel.translateX(0);
        final int y = view[1] + moreKey.mY + moreKey.mHeight / 2 - panel.translateY(0);
        keyboard.touch(MotionEvent.ACTION_MOVE, x, y);
        keyboard.touch(MotionEvent.ACTION_UP, x, y);
        KeyboardByTouch.settle();

        assertEquals("\u00E1", keyboard.text());
    }

    @Test
    public void theToolboxOpensFromTheStripAndItsNumberRowReachesTheKeyboard() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        assertFalse(keyboard.window().findViewById(R.id.emoji_strip_view).isShown());
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_toolbox)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_toolbar_toggle_numbers)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_row_enable)));
        // Back to the toolbox, then to the keyboard: the change applies as the panel closes.
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_back)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_toolbox)));

        final View numberRow = keyboard.window().findViewById(R.id.emoji_strip_view);
        assertTrue(numberRow.isShown());
        final int[] row = new int[2];
        numberRow.getLocationInWindow(row);
        final Key q = keyboard.keyboard().getKey('q');
        assertTrue(keyboard.centre(q)[1] - q.mHeight / 2 >= row[1] + numberRow.getHeight());
        keyboard.tap(keyboard.centre(numberRow.findViewById(R.id.btn_num_1)));
        keyboard.tapKey('q');
        assertEquals("1q", keyboard.text());
    }

    @Test
    public void theLanguageKeySwitchesFromTelexToEnglish() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        keyboard.type("tieengs ");
        keyboard.tapKey(Keyboard.CODE_LANGUAGE_SWITCH);
        keyboard.type("tieengs");

        assertEquals("tiếng tieengs", keyboard.text());
    }
}
