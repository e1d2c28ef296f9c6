package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LbKeySettingsActivityTest {
    @Test
    public void eachRowOpensItsScreen() {
        final LbKeySettingsActivity hub = Robolectric.buildActivity(LbKeySettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard isn't enabled yet: the hub sends the user to the activation steps.
        assertEquals(ActivateLabanKeyActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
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
            Robolectric.buildActivity((Class<? extends Activity>) screens[i], started).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
