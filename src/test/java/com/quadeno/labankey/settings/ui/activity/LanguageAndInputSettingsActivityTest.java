/*
 * Drives the language-and-input settings screen under Robolectric and checks that its choices
 * reach the keyboard service. choose opens a list preference and taps one entry through its
 * dialog, idling the main looper after both clicks. type attaches a new EditText to the keyboard
 * service and feeds it characters one by one, then returns the text. The first test alternates
 * between changing a setting and typing, so each assertion depends on the settings left by the
 * step before it. The other two tests recreate the screen and check that its dialogs and language
 * switch still work.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.ListView;

import com.quadeno.inputmethod.labankey.SubtypeManager;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndInputSettingsActivityTest {
    /**
     * Tag that choose uses to find the open preference dialog's fragment; if the tag does not
     * match, the cast on the found fragment gets null and choose fails on getDialog.
     */
    private static final String DIALOG = "android.support.v14.preference.PreferenceFragment.DIALOG";

    /**
     * Every preference lookup in these tests goes through this fragment, found by the tag the
     * activity adds it under, so a changed tag breaks all of them.
     */
    private static PreferenceFragmentCompat fragment(LanguageAndInputSettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(LanguageAndInputSettingsActivity.LanguageAndInputSettingsFragment.TAG);
    }

    /** Picks an entry of a list preference through its dialog, as a tap does. */
    static void choose(LanguageAndInputSettingsActivity activity, String key, int position) {
        // The dialog fragment is looked up only after the looper has been idled, so the
        // transaction that adds it has run by then.
        fragment(activity).findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
        final ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // getChildAt needs the row to exist in the laid-out list, so position must be a visible
        // row; the position is also passed as the item id.
        choices.performItemClick(choices.getChildAt(position), position, position);
        // The second idle lets the preference change and its listeners run before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call installs a new EditText and restarts input on the service, so the returned text
     * holds only this call's keys and nothing from an earlier call.
     */
    private static String type(StickerLatinIME ime, Activity host, String keys) {
        final EditText editText = new EditText(host);
        host.setContentView(editText);
        editText.requestFocus();
        final EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface()).startInput(editText.onCreateInputConnection(info), info);
        ime.onStartInputView(info, false);
        ShadowLooper.idleMainLooper();
        for (char c : keys.toCharArray()) {
            // Each character is sent as its own key code with -1 coordinates, and the looper is
            // idled after each key so work posted for one key runs before the next one.
            ime.onCodeInput(c, -1, -1);
            ShadowLooper.idleMainLooper();
        }
        return editText.getText().toString();
    }

    @Test
    public void inputMethodAndLanguagesChosenThereAreWhatTheKeyboardTypes() {
        // A plain activity only hosts the EditText; the service's input view must be set before
        // onStartInputView runs in type.
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final StickerLatinIME ime = Robolectric.buildService(StickerLatinIME.class).create().get();
        ime.setInputView(ime.onCreateInputView());
        // With no setting changed yet, the default input method turns "tieengs " into "tiếng ".
        assertEquals("tiếng ", type(ime, host, "tieengs "));

        final LanguageAndInputSettingsActivity activity =
                Robolectric.buildActivity(LanguageAndInputSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 1 of the input-method list switches to a method in which digit keys compose, as
        // the next assertion's "tie6ng1 vie6t5 " → "tiếng việt " shows.
        choose(activity, "vietnamese_input_method_id", 1);
        assertEquals("tiếng việt ", type(ime, host, "tie6ng1 vie6t5 "));

        // Enabled languages: Vietnamese unticked leaves English, which types keys as they are.
        fragment(activity).findPreference("enabled_subtypes").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog languages = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
        languages.getListView().performItemClick(languages.getListView().getChildAt(0), 0, 0);
        // The ticked set is applied only on the positive button; without this click the current
        // subtype would not change.
        languages.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard's current subtype is read through SubtypeManager, and its locale must now
        // be en_US.
        assertEquals("en_US", SubtypeManager.getInstance(activity).getCurrentInputMethodSubtype().getLocale());
        assertEquals("tieengs ", type(ime, host, "tieengs "));

        // The settings language: English, and the screen comes back in it for the hub.
        choose(activity, "pref_user_settings_language", 1);
        // Picking entry 1 of the settings language finishes this screen with RESULT_OK and starts
        // a new copy of it, which the next lines check in the started intent.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanguageAndInputSettingsActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void aRecreatedScreenStillRestartsForANewSettingsLanguage() {
        // recreate() right after setup checks that the recreated instance still listens to the
        // settings-language preference and finishes on a new pick.
        final LanguageAndInputSettingsActivity activity =
                Robolectric.buildActivity(LanguageAndInputSettingsActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        choose(activity, "pref_user_settings_language", 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLanguagesDialogStillListsTheLanguagesAfterARecreation() {
        final ActivityController<LanguageAndInputSettingsActivity> controller =
                Robolectric.buildActivity(LanguageAndInputSettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        fragment(controller.get()).findPreference("enabled_subtypes").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is recreated while the languages dialog is open, so the dialog found
        // afterwards is the restored one, and its list must still have at least one entry.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog languages = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG")).getDialog();
        assertTrue(languages.getListView().getAdapter().getCount() > 0);
    }
}
