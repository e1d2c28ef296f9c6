/*
 * Contract through which the keyboard drives an emoji view. It is started or resumed with the
 * current editor's EditorInfo and stopped when hidden. It sends key input to a
 * KeyboardActionListener, takes an external theme, rebuilds from a Context, and reports visibility
 * and size the way a View does.
 */
package com.quadeno.labankey.emoji.ui;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;

public interface EmojiViewInterface {

    public void start(EditorInfo editorInfo);

    public void resume(EditorInfo editorInfo);

    public void stop();

    public void setKeyboardActionListener(KeyboardActionListener keyboardActionListener);

    public void applyExternalTheme(ExternalKeyboardTheme theme);

    public void rebuild(Context context);

    public int getVisibility();
    //get view main width
    public int getWidth();
    //get view main height
    public int getHeight();

    public void setVisibility(int visibilityVisible);
}
