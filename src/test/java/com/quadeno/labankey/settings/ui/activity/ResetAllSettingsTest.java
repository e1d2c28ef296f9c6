/*
 * Checks that resetting all settings on the backup-and-restore screen brings each changed
 * preference back to its default, except the settings language. Non-default values are written
 * first, and the screen is built after them, so it shows the stored values. The reset is confirmed
 * through its custom dialog. The results are read back through SettingsValues and through the
 * screen's statistics checkbox.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ResetAllSettingsTest {
    @Test
    public void resetRestoresTheDefaultsAndKeepsTheSettingsLanguage() {
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each value differs from its default so the reset can be seen: sound on, input method
        // "1", number row "0", settings language "en" and statistics off. commit() writes them
        // synchronously, before the screen is built.
        prefs.edit().putBoolean("sound_on", true).putString("vietnamese_input_method_id", "1")
                .putString("show_number_row", "0").putString("pref_user_settings_language", "en")
                .putBoolean("pref_send_usage_statistics_key", false).commit();

        final BackupAndRestoreSettingsActivity activity =
                Robolectric.buildActivity(BackupAndRestoreSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(BackupAndRestoreSettingsActivity.BackupAndSettingsFragment.TAG);
        final CheckBoxPreference statistics = (CheckBoxPreference) fragment.findPreference("pref_send_usage_statistics_key");
        // This shows that the screen read the stored false before the reset.
        assertFalse(statistics.isChecked());

        fragment.findPreference("pref_reset_all_settings").performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Settings are read back as a SettingsValues for Vietnamese, with false as the third
        // argument.
        final SettingsValues values = SettingsValues.getCurrentSettingsValue(activity, new Locale("vi"), false);
        assertFalse(values.mSoundOn);
        // The input method goes back to 0 from the stored "1".
        assertEquals(0, values.mVietnameseInputMethod);
        assertFalse(values.useSubKeyRow(Configuration.ORIENTATION_PORTRAIT));
        // The settings language keeps its "en", even though every other changed value is reset.
        assertEquals("en", prefs.getString("pref_user_settings_language", null));
        // The checkbox now shows the resource default, not the stored false, and the next line
        // checks that the app-wide getter agrees with it.
        assertEquals(context.getResources().getBoolean(R.bool.send_statistic_info_config), statistics.isChecked());
        assertEquals(statistics.isChecked(), SettingsValues.allowSendStatisticsEnabled(context));
    }
}
