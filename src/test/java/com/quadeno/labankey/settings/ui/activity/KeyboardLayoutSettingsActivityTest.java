/*
 * Checks two keyboard layout flows. In the first, the keyboard service is created so the demo
 * keyboard builds, and the demo is shown. Choosing the first entry of the number row list must
 * turn the row on for landscape and make the demo's strip view visible. In the second, the key
 * size screen is opened and a different theme value is written to preferences while the activity
 * is stopped. A key height dragged after resume must then be stored under a key that ends with the
 * new theme value. Sub-screens are found by fragment tags equal to their preference keys.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;
import com.quadeno.labankey.settings.ui.custom.seekbar.SimpleSeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        // A second of main looper time lets posted layout work finish before the demo toggle is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.showHideDemoKeyboardBtn).performClick();
        final View demo = activity.findViewById(R.id.keyboard_view_demo);
        // The demo keyboard view has a keyboard loaded, and its strip is hidden before the number
        // row is turned on.
        assertNotNull(((MainKeyboardView) demo.findViewById(R.id.keyboard_view)).getKeyboard());
        assertEquals(View.GONE, demo.findViewById(R.id.emoji_strip_view).getVisibility());

        // The number row screen, then its list: "show".
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(KeyboardLayoutSettingsActivity.KeyboardLayoutSettingsFragment.TAG);
        // The click pushes a sub-screen fragment tagged with this key, which is found after
        // idling.
        root.findPreference("pref_subkey_row").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat subKeyRow = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentByTag("pref_subkey_row");
        subKeyRow.findPreference("show_number_row").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list preference dialog is found by the support preference library's dialog fragment
        // tag.
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        final ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // Clicks the first list child at position 0. The extra second of looper time lets the demo
        // keyboard rebuild before the checks.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The setting is checked for landscape orientation.
        assertTrue(SettingsValues.getCurrentSettingsValue(activity, Locale.ENGLISH, false)
                .useSubKeyRow(Configuration.ORIENTATION_LANDSCAPE));
        assertEquals(View.VISIBLE, demo.findViewById(R.id.emoji_strip_view).getVisibility());
    }

    @Test
    public void aKeyHeightDraggedAfterAThemeChangeIsKeptForTheNewTheme() {
        final ActivityController<KeyboardLayoutSettingsActivity> controller =
                Robolectric.buildActivity(KeyboardLayoutSettingsActivity.class).setup();
        final KeyboardLayoutSettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(KeyboardLayoutSettingsActivity.KeyboardLayoutSettingsFragment.TAG))
                .findPreference("pref_keyboard_size_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat sizes = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentByTag("pref_keyboard_size_settings");

        // Another theme is picked while the screen is in the background.
        controller.pause().stop();
        // The theme is written straight to preferences while the activity is stopped. Restarting
        // and resuming then lets the open screen see the new value.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_keyboard_layout_20140103", "ios7").commit();
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        final SimpleSeekBarPreference height = (SimpleSeekBarPreference) sizes.findPreference("pref_increase_key_height");
        // The row is found by adapter position without scrolling, so this relies on the height row
        // already being laid out.
        final int position = ((PreferenceGroup.PreferencePositionCallback) sizes.getListView().getAdapter())
                .getPreferenceAdapterPosition(height);
        final RecyclerView.ViewHolder row = sizes.getListView().findViewHolderForAdapterPosition(position);
        final SeekBar bar = row.itemView.findViewById(R.id.simple_seekbar_settings);
        // Calling both tracking callbacks around setProgress imitates a drag, since setProgress
        // alone fires neither.
        height.onStartTrackingTouch(bar);
        bar.setProgress(12);
        height.onStopTrackingTouch(bar);

        // The height is stored under its key with the new theme value appended. A default of -1
        // makes a missing entry fail the check.
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("pref_increase_key_height" + "ios7", -1));
    }
}
