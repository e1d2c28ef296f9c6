/*
 * Opens the sound feedback screen from the hub's sound row. It sets sound on at volume 40 and
 * vibration off, and checks the values read back. It then picks a key click sound, which must be
 * stored, show the demo keyboard and be played on it. The keyboard service is created first so the
 * demo keyboard can build. The row helper finds and scrolls to a preference's row, and
 * demoSoundPool reads DemoKeyboard's static pool by reflection once its loaded flag is set.
 * Playback is checked on the Robolectric shadow of that pool.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.quadeno.inputmethod.labankey.DemoKeyboard;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;
import com.quadeno.labankey.settings.ui.custom.seekbar.ComplexSeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FeedbackSettingsActivityTest {
    /** A preference's row on the screen, scrolled to as a user would. */
    public static View row(PreferenceFragmentCompat fragment, String key) {
        // Idles first so the list adapter exists before the position lookup, and again after
        // scrolling so the holder is laid out. Without a holder, itemView throws
        // NullPointerException.
        final RecyclerView list = fragment.getListView();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference adapter maps a key to a position. An unknown key gives no holder, so the
        // return line fails.
        final int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The demo keyboard's shared sound pool, once its loader has queued every sound. */
    private static SoundPool demoSoundPool() throws Exception {
        final Field loaded = DemoKeyboard.class.getDeclaredField("sLoadedSound");
        loaded.setAccessible(true);
        // Waits at most 1500 times 20 ms, which is 30 seconds, for sLoadedSound. It returns the
        // pool even if the flag never becomes true.
        for (int i = 0; i < 1500 && !loaded.getBoolean(null); i++) {
            Thread.sleep(20);
        }
        final Field pool = DemoKeyboard.class.getDeclaredField("sSoundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(null);
    }

    @Test
    public void soundVolumeVibrationAndAKeyClickSoundThatPlays() throws Exception {
        // The keyboard is running, as it is once enabled: the demo builds with its switcher.
        Robolectric.buildService(StickerLatinIME.class).create();
        // Opened from the hub's sound row, as the app opens it.
        final LbKeySettingsActivity hub = Robolectric.buildActivity(LbKeySettingsActivity.class).setup().get();
        hub.findViewById(R.id.keyboardSoundFeedbackMainSettings).performClick();
        Intent open = shadowOf(hub).getNextStartedActivity();
        // Skips other started activities. If none matches, open becomes null and the loop throws.
        while (!FeedbackSettingsActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(hub).getNextStartedActivity();
        }
        final ActivityController<FeedbackSettingsActivity> controller =
                Robolectric.buildActivity(FeedbackSettingsActivity.class, open).setup();
        final FeedbackSettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(FeedbackSettingsActivity.FeedbackSettingsFragment.TAG);

        // Sound on, volume 40; vibration off.
        row(fragment, "sound_on").findViewById(R.id.checkboxContainer).performClick();
        // The same row is fetched again after the click, since the row view can change when the
        // list rebinds.
        final SeekBar volume = row(fragment, "sound_on").findViewById(R.id.seekbar_settings);
        final ComplexSeekBarPreference sound = (ComplexSeekBarPreference) fragment.findPreference("sound_on");
        // Progress is offset by the minimum, so a minimum of m puts the bar at 40 - m for a value
        // of 40. setProgress does not call onStopTrackingTouch, so it is called directly, as a
        // finished drag would.
        volume.setProgress(40 - sound.getMinValue());
        sound.onStopTrackingTouch(volume);
        row(fragment, "vibrate_on").findViewById(R.id.checkboxContainer).performClick();
        SettingsValues values = SettingsValues.getCurrentSettingsValue(activity, Locale.ENGLISH, false);
        assertTrue(values.mSoundOn);
        // Volume 40 is read back as the fraction 0.4, within 0.01.
        assertEquals(0.4f, values.mFxVolume, 0.01f);
        assertFalse(values.mVibrateOn);

        // The key click sound picker: Windows Phone, played on the demo keyboard.
        fragment.findPreference("pref_key_sound_settings").performClick();
        final Intent pick = shadowOf(activity).getNextStartedActivity();
        final SoundSettingActivity sounds = Robolectric.buildActivity(SoundSettingActivity.class, pick).setup().get();
        final SoundPool demoSounds = demoSoundPool();
        final GridView grid = sounds.findViewById(R.id.gridview_sound);
        // Clicks grid position 2 with no view. The stored sound id is checked next.
        grid.performItemClick(null, 2, 0);
        assertEquals("winphone", SettingsValues.getCurrentSound(sounds,
                PreferenceManager.getDefaultSharedPreferences(sounds)));
        assertEquals(View.VISIBLE, sounds.findViewById(R.id.keyboard_view_demo).getVisibility());
        boolean played = false;
        // Polls at most 500 times, 20 ms apart, which is 10 seconds, idling the main looper until
        // the shadow pool records R.raw.wp7_common as played.
        for (int i = 0; i < 500 && !played; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            played = shadowOf(demoSounds).wasResourcePlayed(R.raw.wp7_common);
        }
        assertTrue(played);

        // Pausing and resuming the settings screen makes the picker row show the chosen sound's
        // display name as its summary.
        controller.pause().resume();
        assertEquals("Windows Phone", fragment.findPreference("pref_key_sound_settings").getSummary());
    }
}
