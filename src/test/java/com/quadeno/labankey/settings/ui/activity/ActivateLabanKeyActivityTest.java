/*
 * Walks the keyboard's activation steps as a user would: pick a theme, open sign-in, enable the
 * keyboard in the system list, set it as default, then hand over to main settings. The shadows
 * play Android's part in between, through granted permissions, secure settings values, the enabled
 * input method list, and creating the monitor service that the enable step starts. Started
 * services and activities are read from the shadow queues, so each check consumes the intents it
 * inspects. The second test covers a setup already shown with the keyboard ready, which opens main
 * settings once on focus.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankeycloud.DriveAuthActivity;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;
import com.quadeno.labankey.service.monitor.BackToSettingsMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ActivateLabanKeyActivityTest {
    /**
     * Drains the application's started-service queue until an intent for the given class appears.
     * Intents ahead of it are consumed, and false means the queue is now empty.
     */
    private static boolean startedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickThemeSignInEnableAndSetDefault() {
        final Context context = RuntimeEnvironment.getApplication();
        final ActivateLabanKeyActivity steps = Robolectric.buildActivity(ActivateLabanKeyActivity.class).setup().get();
        final ViewPager pager = steps.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());

        // Theme tiles: the one tapped becomes the keyboard's theme.
        final ViewGroup grid = steps.findViewById(R.id.grid_theme);
        // Child index 1 is checked against DEFAULT_THEME_IDS[1] below, so this relies on the grid
        // listing tiles in that array's order.
        grid.getChildAt(1).performClick();
        final KeyboardTheme theme = SettingsValues.getKeyboardTheme(context,
                PreferenceManager.getDefaultSharedPreferences(context));
        assertEquals(KeyboardTheme.DEFAULT_THEME_IDS[1], theme.mThemeName);

        // Sign in: with the phone permission granted, the device id is stored and sign-in opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        steps.findViewById(R.id.loginBtn).performClick();
        // The login button opens a dialog, and it is the dialog's sign-in button that starts
        // DriveAuthActivity for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSignin).performClick();
        assertEquals(DriveAuthActivity.class.getName(),
                shadowOf(steps).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("a1b2c3", Installation.imeiId(context));

        // Enable: the explanation, then the system keyboard list with the monitor running.
        steps.findViewById(R.id.enableBtn).performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_positive).performClick();
        // Confirming the explanation dialog must start the monitor service and then the system
        // input method settings screen.
        assertTrue(startedService(BackToSettingsMonitorService.class));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(steps).getNextStartedActivity().getAction());

        // The user enables the keyboard there: the monitor brings the steps back, at set-default.
        final InputMethodInfo imi = new InputMethodInfo(context.getPackageName(),
                StickerLatinIME.class.getName(), "Laban Key", null);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(imi));
        // Creating the monitor is enough for it to see the enabled keyboard and start the steps
        // activity, which is read back next.
        Robolectric.buildService(BackToSettingsMonitorService.class).create();
        final Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivateLabanKeyActivity.class.getName(), back.getComponent().getClassName());
        // Rebuilt from the monitor's intent so the activity gets its extras. After a second of
        // main looper time, the pager shows page 1, set-default.
        final ActivateLabanKeyActivity again = Robolectric.buildActivity(ActivateLabanKeyActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());

        // Set default: the input method picker, then back in focus a first setup goes on to the
        // login step, and skipping it the steps are done.
        again.findViewById(R.id.setDefaultBtn).performClick();
        // The default input method is written as if chosen in the picker.
        // onWindowFocusChanged(true) then stands in for returning to the steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imi.getId());
        again.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Page 3 is expected because this is a first setup, which goes on to the login step.
        assertEquals(3, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        again.findViewById(R.id.skipStep).performClick();
        assertEquals(LbKeySettingsActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Skipping must both open main settings and finish the steps activity.
        assertTrue(again.isFinishing());

    }

    @Test
    public void aSeenSetupWithTheKeyboardReadyOpensMainSettingsOnce() {
        final Context context = RuntimeEnvironment.getApplication();
        // Marking setup as shown, with the keyboard enabled and set as default, lets the steps go
        // straight to main settings on focus.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_SETUP_SHOWN", true).commit();
        final InputMethodInfo imi = new InputMethodInfo(context.getPackageName(),
                StickerLatinIME.class.getName(), "Laban Key", null);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(imi));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imi.getId());
        final ActivateLabanKeyActivity steps = Robolectric.buildActivity(ActivateLabanKeyActivity.class).setup().get();
        steps.onWindowFocusChanged(true);
        assertEquals(LbKeySettingsActivity.class.getName(),
                shadowOf(steps).getNextStartedActivity().getComponent().getClassName());

        // Leaving, the window loses focus: main settings is not opened a second time.
        steps.onWindowFocusChanged(false);
        assertNull(shadowOf(steps).getNextStartedActivity());
    }
}
