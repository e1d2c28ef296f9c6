package com.quadeno.inputmethod.labankey.addon.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The toolbox as the keyboard opens it: its grid inflates in the input method's theme and a tap
 * on the key sound row turns key sound on.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingViewsTest {
    @Test
    public void toolboxOpensInTheKeyboardAndTogglesKeySound() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final EditText editText = new EditText(activity);
        activity.setContentView(editText);
        editText.requestFocus();
        final EditorInfo info = new EditorInfo();
        final StickerLatinIME ime = Robolectric.buildService(StickerLatinIME.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface())
                .startInput(editText.onCreateInputConnection(info), info);
        final View input = ime.onCreateInputView();
        ime.setInputView(input);
        ime.onStartInputView(info, false);
        ShadowLooper.idleMainLooper();

        ime.switchTo(new KeyboardSettings());
        ShadowLooper.idleMainLooper();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ime);
        assertFalse(prefs.getBoolean("sound_on", false));
        final View soundRow = input.findViewById(R.id.btn_toolbar_toggle_sound);
        assertTrue(soundRow.performClick());
        assertTrue(prefs.getBoolean("sound_on", false));
    }
}
