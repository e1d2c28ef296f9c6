/*
 * Walks one signed-in device user through the settings screen against a local server. A face is
 * uploaded first, and an OAuth login result is then fed to the settings screen by hand. The host
 * must then file that face under the new account. Building the home afterwards must fetch the
 * profile that was cleared from the preferences. On a second settings instance the test checks the
 * shown name, switches the language and checks the labels both ways. It also checks the screen the
 * keyboard button starts, and that a confirmed logout clears the account and the setup mark.
 */
package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.inLanguage;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quadeno.laban.gif.api.LoginManager;

import localserver.LocalServer;
import localserver.StickerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sticker settings: a device user logs in with Zalo and keeps the faces made on the device; the
 * home fetches a missing Zalo profile; the language switches; the keyboard button routes to the
 * keyboard welcome screen; logging out goes back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * The login-type number the local host files faces under for this login; StickerTestUtils uses
     * 4 for device logins.
     */
    private static final int LOGIN_ZALO = 1;

    /** The labels read their words in the language, not in the other one. */
    private static void assertLabelsIn(String language, String other, Activity settings) {
        // This array and the next are parallel: index i pairs a view with its string resource, so
        // both must keep the same length and order.
        final int[] labels = {R.id.tv_setting, R.id.btn_guide, R.id.btn_info, R.id.btn_logout};
        final int[] words = {R.string.settings, R.string.guide, R.string.info, R.string.logout};
        for (int i = 0; i < labels.length; i++) {
            final String shown = ((TextView) settings.findViewById(labels[i])).getText().toString();
            assertEquals(inLanguage(settings, language).getString(words[i]), shown);
            // Each of these strings must differ between the two languages, or this check fails
            // even when the screen is right.
            assertNotEquals(inLanguage(settings, other).getString(words[i]), shown);
        }
    }

    @Test
    public void zaloLoginLanguageKeyboardAndLogout() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            // The face is uploaded while only the device login from signedInOnWifi exists, so
            // seeing it under the new account later shows the faces were carried over.
            final String face = uploadFace(app, Color.RED, null);
            final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Before any external login the login panel shows and the logout button is hidden.
            assertEquals(View.VISIBLE, settings.findViewById(R.id.view_login).getVisibility());
            assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());

            // Zalo's login screen answers with a user.
            settings.findViewById(R.id.btn_login_zalo).performClick();
            final ShadowActivity.IntentForResult toZalo = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals("com.zing.zalo.zalosdk.oauth.LOGIN", toZalo.intent.getAction());
            // The fake answer carries an OAuth code, uid 42 and a display name, which must turn up
            // later as the saved id "42" and the name shown on the profile.
            shadowOf(settings).receiveResult(toZalo.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("oauth_code", "code-1").putExtra("uid", 42L).putExtra("display_name", "Lan"));
            // The settings screen finishes once the login is handled, which happens off the main
            // thread, so waitFor keeps pumping the main looper until then.
            waitFor(settings::isFinishing);
            assertEquals("42", LoginManager.getZaloId(app));
            assertTrue(MainActivity.isStickerSetup(app));
            final StickerHost host = server.host("api.example");
            // The face is now listed under login type 1 and uid "42" on the local server's host.
            assertEquals(face, host.faces(LOGIN_ZALO, "42").get(0));

            // The home asks Zalo for a profile it hasn't saved.
            LoginManager.clearLoginPref(app, LoginManager.LOGIN_ZALO_PROFILE_PREF);
            Robolectric.buildActivity(MainActivity.class).setup();
            // Building the home starts the profile fetch in the background, so the test waits
            // until the pref is written again.
            waitFor(() -> LoginManager.getString(app, LoginManager.LOGIN_ZALO_PROFILE_PREF) != null);

            final SettingsActivity account = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(View.VISIBLE, account.findViewById(R.id.view_zalo).getVisibility());
            assertEquals("Lan", ((TextView) account.findViewById(R.id.tv_zalo_name)).getText().toString());

            // Vietnamese until the language button picks English.
            assertLabelsIn("vi", "en", account);
            account.findViewById(R.id.btn_change_language).performClick();
            // The click saves "en" under this key in the default shared preferences; the button
            // then names the other language.
            assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app)
                    .getString("pref_user_settings_language", "vi"));
            assertEquals("Tiếng Việt", ((TextView) account.findViewById(R.id.btn_change_language)).getText().toString());
            // The same activity instance is checked, so its labels must already read in English.
            assertLabelsIn("en", "vi", account);

            // Another keyboard is the default: the keyboard welcome screen explains the setup.
            account.findViewById(R.id.btn_keyboard).performClick();
            assertEquals(KeyboardWelcomeActivity.class.getName(),
                    shadowOf(account).getNextStartedActivity().getComponent().getClassName());

            account.findViewById(R.id.btn_logout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(account).getNextStartedActivity().getComponent().getClassName());
            // Logout clears the saved external id and the setup mark that signedInOnWifi set.
            assertNull(LoginManager.getZaloId(app));
            assertFalse(MainActivity.isStickerSetup(app));
        } finally {
            server.stop();
        }
    }
}
