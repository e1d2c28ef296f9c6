package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ListView;

import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutSettingsActivityTest {
    @Test
    public void numberRowChosenThereShowsOnTheDemoKeyboard() {
        // The keyboard is running, as it is once enabled: the demo builds with its switcher.
        Robolectric.buildService(StickerLatinIME.class).create();
        final KeyboardLayoutSettingsActivity activity =
                Robolectric.buildActivity(KeyboardLayoutSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.showHideDemoKeyboardBtn).performClick();
        final View demo = activity.findViewById(R.id.keyboard_view_demo);
        assertNotNull(((MainKeyboardView) demo.findViewById(R.id.keyboard_view)).getKeyboard());
        assertEquals(View.GONE, demo.findViewById(R.id.emoji_strip_view).getVisibility());

        // The number row screen, then its list: "show".
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(KeyboardLayoutSettingsActivity.KeyboardLayoutSettingsFragment.TAG);
        root.findPreference("pref_subkey_row").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat subKeyRow = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentByTag("pref_subkey_row");
        subKeyRow.findPreference("show_number_row").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        final ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(SettingsValues.getCurrentSettingsValue(activity, Locale.ENGLISH, false)
                .useSubKeyRow(Configuration.ORIENTATION_LANDSCAPE));
        assertEquals(View.VISIBLE, demo.findViewById(R.id.emoji_strip_view).getVisibility());
    }
}
