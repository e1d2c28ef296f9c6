/*
 * Checks the settings hub screen. On setup the hub starts the activation screen, because the
 * keyboard is not enabled yet, and that intent is taken off the queue before any row is clicked.
 * After that, each row must start its own screen, and that screen must build from the hub's
 * intent. assertRowsIn compares each row's text with the same string resource in two locales from
 * StickerTestUtils.inLanguage, so a word that is the same in both languages would fail the check.
 * The language test follows the hub → language screen → result path and passes the result to the
 * hub by hand. The last test covers the download row with the keyboard app already installed.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.laban.gif.StickerTestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LbKeySettingsActivityTest {
    @Test
    public void eachRowOpensItsScreen() {
        final LbKeySettingsActivity hub = Robolectric.buildActivity(LbKeySettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard isn't enabled yet: the hub sends the user to the activation steps.
        assertEquals(ActivateLabanKeyActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        // rows and screens are paired by index (eight each), so the two arrays must stay the same
        // length and in the same order.
        final int[] rows = {R.id.themeSelectMainSettings, R.id.keyboardLayoutMainSettings,
                R.id.keyboardSoundFeedbackMainSettings, R.id.inputLanguageMainSettings,
                R.id.suggestionAndCorrectionMainSettings, R.id.backupRestoreMainSettings,
                R.id.aboutAndFeedbackMainSettings, R.id.premiumMainSettings};
        final Class<?>[] screens = {ThemeSettingsActivity.class, KeyboardLayoutSettingsActivity.class,
                FeedbackSettingsActivity.class, LanguageAndInputSettingsActivity.class,
                SuggestionAndCorrectionSettingsActivity.class, BackupAndRestoreSettingsActivity.class,
                UserFeedbackActivity.class, PremiumActivity.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            final Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each started screen is also built from the hub's intent, so a screen that fails on
            // that intent fails this test too.
            Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * ROWS and WORDS are paired by index (nine each); download_now is the one row here that the
     * click loop above does not cover.
     */
    private static final int[] ROWS = {R.id.themeSelectMainSettings, R.id.keyboardLayoutMainSettings,
            R.id.keyboardSoundFeedbackMainSettings, R.id.inputLanguageMainSettings,
            R.id.suggestionAndCorrectionMainSettings, R.id.backupRestoreMainSettings,
            R.id.aboutAndFeedbackMainSettings, R.id.premiumMainSettings, R.id.download_now};
    private static final int[] WORDS = {R.string.settings_row_theme, R.string.settings_row_layout,
            R.string.settings_row_sound, R.string.settings_row_language, R.string.settings_row_suggestion,
            R.string.settings_row_backup, R.string.settings_row_about, R.string.settings_row_premium,
            R.string.settings_row_download};

    /** Each row reads its word in the language, not in the other one. */
    private static void assertRowsIn(String language, String other, Activity hub) {
        for (int i = 0; i < ROWS.length; i++) {
            // Every row in ROWS must be a TextView, or this cast throws.
            final String shown = ((TextView) hub.findViewById(ROWS[i])).getText().toString();
            assertEquals(StickerTestUtils.inLanguage(hub, language).getString(WORDS[i]), shown);
            assertNotEquals(StickerTestUtils.inLanguage(hub, other).getString(WORDS[i]), shown);
        }
    }

    @Test
    public void rowsReadVietnameseUntilTheLanguageRowPicksEnglish() {
        final ActivityController<LbKeySettingsActivity> hub = Robolectric.buildActivity(LbKeySettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Before any choice, the settings language is Vietnamese.
        assertRowsIn("vi", "en", hub.get());

        hub.get().findViewById(R.id.inputLanguageMainSettings).performClick();
        // The hub starts the language screen for a result; its intent is reused to build that
        // screen the way the hub asked for it.
        final Intent toLanguage = shadowOf(hub.get()).getNextStartedActivityForResult().intent;
        final LanguageAndInputSettingsActivity language =
                Robolectric.buildActivity(LanguageAndInputSettingsActivity.class, toLanguage).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LanguageAndInputSettingsActivityTest.choose(language, "pref_user_settings_language", 1);
        // Back on the hub, the system hands it the language screen's answer (Robolectric's
        // receiveResult can't: the screen's restart of itself took over its request code).
        hub.get().onActivityResult(LanguageAndInputSettingsActivity.REQUEST_CODE, shadowOf(language).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the result is handled, every row switches to English and no longer shows the
        // Vietnamese word.
        assertRowsIn("en", "vi", hub.get());
    }

    @Test
    public void downloadRowWithTheKeyboardAppInstalledWithoutLauncherStaysOpen() {
        final PackageInfo keyboardApp = new PackageInfo();
        // The fake package has the hub's own package-name constant and its supported version, and
        // it declares no activities, so it has no launcher entry.
        keyboardApp.packageName = LbKeySettingsActivity.LABAN_KEY_PKG;
        keyboardApp.versionCode = LbKeySettingsActivity.LABAN_KEY_SUPPORTED_VERSION;
        final LbKeySettingsActivity hub = Robolectric.buildActivity(LbKeySettingsActivity.class).setup().get();
        shadowOf(hub.getPackageManager()).installPackage(keyboardApp);
        hub.findViewById(R.id.download_now).performClick();
        // With that package installed, clicking download must not close the hub.
        assertFalse(hub.isFinishing());
    }
}
