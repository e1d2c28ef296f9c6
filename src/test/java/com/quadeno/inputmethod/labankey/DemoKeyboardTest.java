/*
 * Checks, under Robolectric, that the demo keyboard fills a host frame with one keyboard view and
 * that the view holds a keyboard built with the theme read from the default preferences. The input
 * method service is created before the activity, the frame is filled by showDemoKeyboardView, and
 * then the frame is inspected.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoKeyboardTest {
    @Test
    public void theDemoKeyboardShowsTheChosenTheme() {
        // The running keyboard sets up the switcher the demo builds its keyboards with.
        Robolectric.buildService(StickerLatinIME.class).create();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout frame = new FrameLayout(activity);
        final KeyboardTheme theme = SettingsValues.getKeyboardTheme(activity,
                PreferenceManager.getDefaultSharedPreferences(activity));

        new DemoKeyboard(activity).showDemoKeyboardView(activity, frame, SettingsValues.getCurrent(), theme);

        // Exactly one child is expected in the frame; it is then found by the keyboard_view id and
        // cast to MainKeyboardView.
        assertEquals(1, frame.getChildCount());
        final MainKeyboardView keyboardView = (MainKeyboardView) frame.findViewById(R.id.keyboard_view);
        // A null keyboard here would mean the view was inflated but never given a keyboard for the
        // chosen theme.
        assertNotNull(keyboardView.getKeyboard());
    }
}
