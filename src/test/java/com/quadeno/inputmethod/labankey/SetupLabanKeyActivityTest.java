/*
 * Walks the setup wizard through its steps under Robolectric. The first test clicks enable,
 * confirms the dialog and expects the system input-method settings to open. It then marks the
 * keyboard as enabled in the shadow InputMethodManager, lets the monitor service relaunch the
 * wizard and checks that the select step is active. Last, it sets the keyboard as the secure
 * default, so that a focus change shows the settings button and, once the main looper has run for
 * two seconds, the app's settings open and the wizard finishes. The second test checks that two
 * focus gains in a row start settings only once.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;
import com.quadeno.labankey.service.monitor.BackToSetupMonitorService;
import com.quadeno.labankey.settings.ui.activity.LbKeySettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetupLabanKeyActivityTest {
    @Test
    public void enablingComesBackAndTheDefaultKeyboardGoesOnToSettings() {
        final Context context = RuntimeEnvironment.getApplication();
        final SetupLabanKeyActivity setup = Robolectric.buildActivity(SetupLabanKeyActivity.class).setup().get();
        // On a fresh start, enable is the step that can be pressed.
        assertTrue(setup.findViewById(R.id.btnEnableIme).isEnabled());

        setup.findViewById(R.id.btnEnableIme).performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_positive).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());

        // Enabled in the system list: the monitor brings the wizard back, at the select step.
        final InputMethodInfo imi = new InputMethodInfo(context.getPackageName(),
                StickerLatinIME.class.getName(), "Laban Key", null);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(imi));
        // Creating the monitor service is enough for it to see the enabled entry and start the
        // wizard again.
        Robolectric.buildService(BackToSetupMonitorService.class).create();
        final Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetupLabanKeyActivity.class.getName(), back.getComponent().getClassName());
        final SetupLabanKeyActivity again = Robolectric.buildActivity(SetupLabanKeyActivity.class, back).setup().get();
        // In the relaunched wizard, enable is done and greyed out, and select is the next step.
        assertFalse(again.findViewById(R.id.btnEnableIme).isEnabled());
        assertTrue(again.findViewById(R.id.btnSelectIme).isEnabled());

        // Chosen as default: the wizard forwards to the app's settings screen.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imi.getId());
        // The wizard checks the default method when its window gains focus.
        again.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnImeSettings).getVisibility());
        // The start of settings waits on the main looper, and idling it for two seconds lets it
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Intent settings = shadowOf(again).getNextStartedActivity();
        assertEquals(LbKeySettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(context.getPackageName(), settings.getComponent().getPackageName());
        // After handing over to settings, the wizard closes itself.
        assertTrue(again.isFinishing());
    }

    @Test
    public void regainingFocusTwiceStartsSettingsOnce() {
        final Context context = RuntimeEnvironment.getApplication();
        final InputMethodInfo imi = new InputMethodInfo(context.getPackageName(),
                StickerLatinIME.class.getName(), "Laban Key", null);
        shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(imi));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imi.getId());
        final SetupLabanKeyActivity setup = Robolectric.buildActivity(SetupLabanKeyActivity.class).setup().get();
        // Two focus gains back to back must not queue two settings launches.
        setup.onWindowFocusChanged(true);
        setup.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LbKeySettingsActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // A second poll that returns null shows no duplicate launch was queued.
        assertNull(shadowOf(setup).getNextStartedActivity());
    }
}
