package com.quadeno.laban.gif.keyboard;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The app's keyboard, StickerLatinIME, started on the focused editor of a screen as the system starts it. */
public final class KeyboardOnEditor {
    public final EditText editor;
    public final StickerLatinIME ime;
    /** The keyboard's view; null unless it is shown. */
    public final View view;

    /** Starts input on the editor; when shown, the keyboard's view is made and shown as well. */
    public KeyboardOnEditor(boolean shown) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(activity);
        activity.setContentView(editor);
        editor.requestFocus();
        final EditorInfo info = new EditorInfo();
        ime = Robolectric.buildService(StickerLatinIME.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(editor.onCreateInputConnection(info), info);
        view = shown ? ime.onCreateInputView() : null;
        if (shown) {
            ime.setInputView(view);
            ime.onStartInputView(info, false);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Sends the keys' codes one by one, as taps on them do. */
    public void type(String keys) {
        for (char c : keys.toCharArray()) {
            ime.onCodeInput(c, -1, -1);
            ShadowLooper.idleMainLooper();
        }
    }

    public String text() {
        return editor.getText().toString();
    }
}
