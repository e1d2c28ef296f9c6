package com.quadeno.laban.gif.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The keyboard as the system runs it: the app's input method bound to an editor, typing Telex.
 */
@RunWith(RobolectricTestRunner.class)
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
}
