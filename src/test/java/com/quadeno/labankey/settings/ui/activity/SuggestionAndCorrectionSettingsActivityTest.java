/*
 * Checks the suggestion-and-correction screen. Clicking the shortcuts checkbox must turn on
 * mIsAllowShortcut in the settings the keyboard reads. Then the personal-dictionary entry must
 * start CompatUserDictionarySettings, and the account-reminder entry must start BackupActivity.
 * Each started intent is taken off the queue as it is checked.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.android.inputmethod.latin.userdictionary.CompatUserDictionarySettings;
import com.quadeno.inputmethod.labankey.SettingsValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SuggestionAndCorrectionSettingsActivityTest {
    @Test
    public void shortcutsSwitchReachesTheKeyboardAndTheEntriesOpen() {
        final SuggestionAndCorrectionSettingsActivity activity =
                Robolectric.buildActivity(SuggestionAndCorrectionSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(SuggestionAndCorrectionSettingsActivity.SuggestionAndCorrectionFragment.TAG);

        final CheckBoxPreference shortcuts = (CheckBoxPreference) fragment.findPreference("pref_allow_the_use_of_shortcut");
        // performClick toggles the checkbox, so the assertion below holds only if shortcuts start
        // off.
        shortcuts.performClick();
        // The value is read back through SettingsValues, as the keyboard does, for English and
        // with false as the third argument.
        assertTrue(SettingsValues.getCurrentSettingsValue(activity, Locale.ENGLISH, false).mIsAllowShortcut);

        // Each entry's intent is read right after its click, and the read removes it, so the two
        // checks cannot see each other's intent.
        fragment.findPreference("edit_personal_dictionary").performClick();
        assertEquals(CompatUserDictionarySettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.findPreference("connect_to_google_account_reminder").performClick();
        assertEquals(BackupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
