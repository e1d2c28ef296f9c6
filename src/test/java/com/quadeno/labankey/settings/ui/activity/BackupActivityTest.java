/*
 * Exercises the Drive backup screen against a local server that stands in for Drive. It covers
 * folder set-up and merging, backup, restore on another device, and an expired session. setUp
 * recreates a signed-in state: an account holding token-1, the account and connected flags in the
 * cloud prefs, a fixed ANDROID_ID, and a DriveHost that accepts only token-1. Each test opens the
 * screen through openFromHub and then reads Drive back through DriveHost to check folders and
 * files. waitFor runs the main looper while background work proceeds, and the server is stopped
 * after every test.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.ShortcutManager;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.Config;
import com.quadeno.inputmethod.labankeycloud.DriveBackupManager;
import com.quadeno.inputmethod.labankeycloud.async.UserHistoryBackupRestoreService;
import com.quadeno.labankey.VietComposer;
import com.quadeno.labankey.VietIme;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.DriveHost;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Drive backup screen, opened from the backup row of the settings hub, signed in. */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    private static final String ACCOUNT = "an.nguyen@gmail.com";
    /**
     * Name of this device's folder under LabanKey, as looked up in the assertions.
     */
    private static final String MINE = "Device_mine";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Account mAccount = new Account(ACCOUNT, "com.google");
    private LocalServer mServer;
    private DriveHost mDrive;

    @Before
    public void setUp() throws Exception {
        StickerTestUtils.wifi(mApp);
        // A fixed ANDROID_ID gives this device the same identity in every run.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "mine");
        shadowOf(AccountManager.get(mApp)).addAccount(mAccount);
        AccountManager.get(mApp).setAuthToken(mAccount, Config.APP_AUTH_SCOPE, "token-1");
        // What DriveAuthActivity stores once signed in.
        Config.setStringPref(mApp, BackupActivity.ACCOUNT_AUTHEN_PREF, ACCOUNT);
        Config.setBooleanPref(mApp, BackupActivity.GG_DRIVE_CONNECTED_PREF, true);
        DriveBackupManager.clear();
        mServer = LocalServer.start();
        mDrive = mServer.host("www.googleapis.com");
        // Drive accepts only this token. The expired-session test swaps it so the stored token is
        // rejected.
        mDrive.setValidToken("token-1");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void foldersAreSetUpAndDuplicateLabanKeyFoldersMerged() throws Exception {
        // Builds two root folders both named LabanKey. Each holds a Device_A with a preference
        // file, and only the second holds Device_B with a personal dictionary.
        final String lbk = mDrive.addFolder("root", "LabanKey");
        final String oldA = mDrive.addFolder(lbk, "Device_A");
        mDrive.addFile(oldA, BackupActivity.PREFERENCE_FILE_NAME, bytes("<map>old</map>"));
        final String lbk2 = mDrive.addFolder("root", "LabanKey");
        final String newA = mDrive.addFolder(lbk2, "Device_A");
        mDrive.addFile(newA, BackupActivity.PREFERENCE_FILE_NAME, bytes("<map>new</map>"));
        final String b = mDrive.addFolder(lbk2, "Device_B");
        mDrive.addFile(b, BackupActivity.PERSONAL_DICTIONARY_FILE_NAME, bytes("hn:Hà Nội\n"));

        final BackupActivity backup = openFromHub();

        // After the merge only the first LabanKey folder is left. Its Device_A now holds the
        // duplicate's newer preference content, and Device_B has been moved in with its dictionary
        // unchanged.
        assertEquals(List.of(lbk), mDrive.find("root", "LabanKey"));
        assertEquals("<map>new</map>", text(mDrive.find(oldA, BackupActivity.PREFERENCE_FILE_NAME)));
        final String movedB = mDrive.find(lbk, "Device_B").get(0);
        assertEquals("hn:Hà Nội\n", text(mDrive.find(movedB, BackupActivity.PERSONAL_DICTIONARY_FILE_NAME)));
        // A folder for this device has been created under the kept LabanKey folder. Both folder
        // ids are cached in the cloud prefs.
        final String mine = mDrive.find(lbk, MINE).get(0);
        assertEquals(lbk, cloudPref(BackupActivity.LABAN_KEY_FOLDER_ID_PREF));
        assertEquals(mine, cloudPref(BackupActivity.DEVICE_FOLDER_ID_PREF));
        // This device has no backup yet, so the last-backup line shows the no_backup string.
        assertEquals(mApp.getString(R.string.no_backup), textOf(backup, R.id.last_backup));
        // The first set-up also asks for the typing history kept on Drive.
        Intent service;
        // Skips other started services until UserHistoryBackupRestoreService. An empty queue gives
        // null and fails with NullPointerException.
        do {
            service = shadowOf(mApp).getNextStartedService();
        } while (service.getComponent() == null || !UserHistoryBackupRestoreService.class.getName()
                .equals(service.getComponent().getClassName()));
        assertEquals(UserHistoryBackupRestoreService.RESTORE,
                service.getIntExtra(UserHistoryBackupRestoreService.ACTION, 0));
    }

    @Test
    public void backupUploadsSettingsShortcutsAndConfigAndTheScreenShowsItsTime() throws Exception {
        final BackupActivity backup = openFromHub();
        // These changes are made after the screen opens, so the backup must read the current
        // settings and shortcuts.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("vibrate_on", false).commit();
        ShortcutManager.getInstance().add(mApp, "ko", "không");

        backup.findViewById(R.id.backup_btn).performClick();
        // The backup counts as done once the status view is hidden again.
        waitFor(() -> backup.findViewById(R.id.status).getVisibility() != View.VISIBLE);

        final String mine = mDrive.find(mDrive.find("root", "LabanKey").get(0), MINE).get(0);
        assertTrue(text(mDrive.find(mine, BackupActivity.PREFERENCE_FILE_NAME))
                .contains("<boolean name=\"vibrate_on\" value=\"false\" />"));
        assertTrue(text(mDrive.find(mine, BackupActivity.PERSONAL_DICTIONARY_FILE_NAME)).contains("ko:không\n"));
        // The config file's second line must be "Time:" followed by the text on screen. A config
        // file with fewer than two lines throws ArrayIndexOutOfBoundsException here.
        final String time = text(mDrive.find(mine, BackupActivity.CONFIG_FILE_NAME)).split("\n")[1];
        assertEquals("Time:" + textOf(backup, R.id.last_backup), time);

        // Opened again, the screen reads the time from the config file on Drive.
        final BackupActivity again = openFromHub();
        // A freshly opened screen shows the time from Drive's config file and enables restore,
        // since a backup now exists.
        assertEquals("Time:" + textOf(again, R.id.last_backup), time);
        assertTrue(again.findViewById(R.id.restore_btn).isEnabled());
    }

    @Test
    public void restoreOnAnotherDeviceAppliesItsSettingsAndShortcuts() throws Exception {
        // Another device's folder holds a preference file with vibrate_on false and a shortcut
        // file in ShortcutManager's header format, while vibrate_on is true locally.
        final String other = mDrive.addFolder(mDrive.addFolder("root", "LabanKey"), "Device_other");
        mDrive.addFile(other, BackupActivity.PREFERENCE_FILE_NAME, bytes(
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                        + "    <boolean name=\"vibrate_on\" value=\"false\" />\n</map>\n"));
        mDrive.addFile(other, BackupActivity.PERSONAL_DICTIONARY_FILE_NAME,
                bytes(ShortcutManager.SHORTCUT_HEADER + "ko:không\n"));
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("vibrate_on", true).commit();
        // The Vietnamese engine loads its macro file before the restore, so reloading it
        // afterwards shows whether the restored shortcut reaches typing.
        final VietIme engine = VietIme.getInstance();
        engine.setMacroFileName(mApp, ShortcutManager.VIET_MACRO_FILE);
        engine.loadMacroFile();
        final BackupActivity backup = openFromHub();

        backup.findViewById(R.id.restore_btn).performClick();
        // Restore asks for confirmation in a dialog before it starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        waitFor(() -> backup.findViewById(R.id.status).getVisibility() != View.VISIBLE);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("vibrate_on", true));
        assertEquals("không", ShortcutManager.getInstance().getShortcutList(mApp).get(0).mTarget);
        // Reloads the macros after restore. Typing k then o and finishing the word must give the
        // shortcut's expansion.
        engine.loadMacroFile();
        final VietComposer composer = new VietComposer();
        composer.reset();
        composer.add('k', 0, 0, false);
        composer.add('o', 10, 0, false);
        composer.finishWord();
        assertEquals("không", composer.getTypedWord());
    }

    @Test
    public void anExpiredSessionClearsTheTokenAndAsksToSignInAgain() throws Exception {
        // Drive now accepts only token-2, so the stored token-1 is rejected while the screen
        // opens.
        mDrive.setValidToken("token-2");
        final BackupActivity backup = openFromHub();
        // On rejection the screen offers retry, and the cached token is gone from AccountManager.
        assertEquals(View.VISIBLE, backup.findViewById(R.id.retry_btn).getVisibility());
        assertNull(AccountManager.get(mApp).peekAuthToken(mAccount, Config.APP_AUTH_SCOPE));

        backup.findViewById(R.id.retry_btn).performClick();
        // The retry ends signed out: the connect button, the session-expired message, and a
        // connected flag stored as false. The default passed is true, so false can only come from
        // a stored value.
        waitFor(() -> backup.findViewById(R.id.connect_btn).getVisibility() == View.VISIBLE);
        assertEquals(mApp.getString(R.string.google_expire_session), textOf(backup, R.id.status));
        assertFalse(Config.getBooleanPref(mApp, BackupActivity.GG_DRIVE_CONNECTED_PREF, true));
    }

    /** The hub's backup row, then the backup screen once its Drive checks are done. */
    private BackupActivity openFromHub() throws Exception {
        // The hub's fragment is found by its TAG, and its cloud row is clicked to start the backup
        // screen.
        final BackupAndRestoreSettingsActivity hub =
                Robolectric.buildActivity(BackupAndRestoreSettingsActivity.class).setup().get();
        ((PreferenceFragmentCompat) hub.getSupportFragmentManager().findFragmentByTag(
                BackupAndRestoreSettingsActivity.BackupAndSettingsFragment.TAG))
                .findPreference("pref_key_cloud_settings").performClick();
        // Built from the intent the hub started, so the screen gets whatever the hub passes.
        final BackupActivity backup = Robolectric.buildActivity(BackupActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        // Ready once status is hidden, meaning the checks finished, or retry is shown, meaning
        // they failed.
        waitFor(() -> backup.findViewById(R.id.status).getVisibility() != View.VISIBLE
                || backup.findViewById(R.id.retry_btn).getVisibility() == View.VISIBLE);
        return backup;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Idles once before the first check so work already posted runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 200 times, 50 ms apart, which is about 10 seconds. The assertion after the
        // loop fails the test if the condition never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String cloudPref(String key) {
        return Config.getStringPref(mApp, key, null);
    }

    private String text(List<String> ids) {
        // Exactly one Drive entry is expected. A missing or duplicated file fails here.
        assertEquals(1, ids.size());
        // Drive content is decoded as UTF-8, matching how bytes encodes test data.
        return new String(mDrive.content(ids.get(0)), StandardCharsets.UTF_8);
    }

    private static String textOf(BackupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
