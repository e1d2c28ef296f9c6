package com.quadeno.laban.gif.keyboard;

import android.app.Activity;
import android.net.Uri;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker keyboard as the system runs it: StickerLatinIME bound to an editor of an activity
 * that takes PNG and GIF stickers as rich content (what it receives is kept in committed).
 */
final class StickerKeyboard {
    final EditText editor;
    final StickerLatinIME ime;
    final View input;
    private final EditorInfo info;
    final List<Uri> committed = new ArrayList<>();
    final List<String> committedTypes = new ArrayList<>();

    StickerKeyboard() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(activity);
        final LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(editor);
        activity.setContentView(screen);
        editor.requestFocus();
        info = new EditorInfo();
        final InputConnection ic = InputConnectionCompat.createWrapper(editor.onCreateInputConnection(info), info,
                (content, flags, opts) -> {
                    committed.add(content.getContentUri());
                    committedTypes.add(content.getDescription().getMimeType(0));
                    return true;
                });
        EditorInfoCompat.setContentMimeTypes(info, new String[] {"image/png", "image/gif"});
        info.packageName = activity.getPackageName();

        ime = Robolectric.buildService(StickerLatinIME.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(ic, info);
        input = ime.onCreateInputView();
        ime.setInputView(input);
        ime.onStartInputView(info, false);
        // Shown below the editor, in the activity's window, where it is laid out as in the
        // input method's own window.
        ((ViewGroup) input.getParent()).removeView(input);
        screen.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ShadowLooper.idleMainLooper();
    }

    /** The editor gets the focus again: the input starts anew. */
    void restartInput() {
        ime.onFinishInputView(false);
        ime.onStartInputView(info, true);
        ShadowLooper.idleMainLooper();
    }

    /** Taps keys of the keyboard. */
    void type(String keys) {
        for (char c : keys.toCharArray()) {
            ime.onCodeInput(c, -1, -1);
            ShadowLooper.idleMainLooper();
        }
    }

    View view(int id) {
        return input.findViewById(id);
    }
}
