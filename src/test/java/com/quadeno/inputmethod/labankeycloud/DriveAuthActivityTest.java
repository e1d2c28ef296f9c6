/*
 * Runs the cloud backup sign-in from end to end against a local Drive host. The keyboard service
 * issues a request that starts DriveAuthActivity, and an account is chosen through its chooser.
 * That activity must store the account and granted scope and start the user history backup job.
 * The backup screen, reached from the backup settings hub, must then show the account and create
 * its root folder on the host, and its disconnect action must undo the sign-in. Background work is
 * awaited by sleeping and idling the main looper, bounded at 200 rounds of 50 ms.
 */
package com.quadeno.inputmethod.labankeycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.TextView;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;
import com.quadeno.labankey.report.actionloglib.WorkerService;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;
import com.quadeno.labankey.settings.ui.activity.BackupAndRestoreSettingsActivity;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.DriveHost;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DriveAuthActivityTest {
    private static final String ACCOUNT = "an.nguyen@gmail.com";
    /**
     * Read in the field initializer, so each test instance takes the application in effect when it
     * is created.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theKeyboardsSignInRequestSignsInAndTheBackupScreenSignsOut() throws Exception {
        StickerTestUtils.wifi(mApp);
        final Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(mApp)).addAccount(account);
        // Google grants the scope sign-in asks for, drive.file, and nothing more.
        AccountManager.get(mApp).setAuthToken(account, Config.APP_AUTH_SCOPE, "token-1");
        final LocalServer server = LocalServer.start();
        try {
            final DriveHost drive = server.host("www.googleapis.com");
            // The host accepts only this token, the one the account manager holds for the app
            // scope.
            drive.setValidToken("token-1");

            final StickerLatinIME ime = Robolectric.buildService(StickerLatinIME.class).create().get();
            // This custom request is expected to start DriveAuthActivity, which nextActivity then
            // picks out of the activities the application has started.
            ime.onCustomRequest(39);
            final DriveAuthActivity auth = Robolectric.buildActivity(DriveAuthActivity.class,
                    nextActivity(DriveAuthActivity.class)).setup().get();
            // The account chooser is started for result, and the result delivered below carries
            // the chosen account name back to the activity.
            final Intent chooser = shadowOf(auth).getNextStartedActivityForResult().intent;
            shadowOf(auth).receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
            // Up to 200 rounds of 50 ms, about ten seconds, of sleeping and running queued
            // main-thread work before the finishing check.
            for (int i = 0; i < 200 && !auth.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(auth.isFinishing());
            assertEquals(ACCOUNT, Config.getStringPref(mApp, BackupActivity.ACCOUNT_AUTHEN_PREF, null));
            assertEquals(Config.APP_AUTH_SCOPE, PrefUtils.getStringPreference(mApp, Config.PREF_PERMISSION, null));
            Intent job;
            // Started services are drained in order until the backup action turns up, and other
            // services on the way are skipped. Null means the queue ran out without finding it.
            do {
                job = shadowOf(mApp).getNextStartedService();
            } while (job != null && !WorkerService.ACTION_DO_LBK_BACKUP_USERHISTORYDICT_WORK.equals(job.getAction()));
            assertTrue(job != null);

            // The settings hub's backup row opens the backup screen, which reaches Drive with the
            // signed-in account and sets up its folders.
            final BackupAndRestoreSettingsActivity hub =
                    Robolectric.buildActivity(BackupAndRestoreSettingsActivity.class).setup().get();
            ((PreferenceFragmentCompat) hub.getSupportFragmentManager().findFragmentByTag(
                    BackupAndRestoreSettingsActivity.BackupAndSettingsFragment.TAG))
                    .findPreference("pref_key_cloud_settings").performClick();
            final BackupActivity backup = Robolectric.buildActivity(BackupActivity.class,
                    shadowOf(hub).getNextStartedActivity()).setup().get();
            final View status = backup.findViewById(R.id.status);
            // Waits at most about ten seconds for the status view to stop being visible before the
            // screen is checked.
            for (int i = 0; i < 200 && status.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(ACCOUNT, ((TextView) backup.findViewById(R.id.account)).getText().toString());
            // Exactly one folder by that name must sit under the Drive root, so the setup created
            // it once.
            assertEquals(1, drive.find("root", BackupActivity.LABAN_KEY_ROOT_FOLDER_NAME).size());
            assertTrue(backup.findViewById(R.id.backup_btn).isEnabled());

            shadowOf(backup).clickMenuItem(R.id.backup_disconnect);
            ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
            // One idle runs the disconnect's queued main-thread work before the screen and
            // preferences are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, backup.findViewById(R.id.connect_btn).getVisibility());
            assertEquals(View.GONE, backup.findViewById(R.id.backup_btn).getVisibility());
            assertNull(Config.getStringPref(mApp, BackupActivity.ACCOUNT_AUTHEN_PREF, null));
            assertFalse(LabanKeyUtils.isUserGoogleAccountConnected(mApp));
        } finally {
            server.stop();
        }
    }

    /**
     * Pops the application's started activities one by one until one's component class matches.
     * Activities popped before it are discarded, and null is returned if none matches. An intent
     * with no component would throw a NullPointerException here.
     */
    private Intent nextActivity(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(mApp).getNextStartedActivity();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
