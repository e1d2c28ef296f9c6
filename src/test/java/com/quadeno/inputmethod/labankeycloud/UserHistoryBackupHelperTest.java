/*
 * Tests the typing-history backup against a LocalServer that answers for the Drive API host. The
 * first test seeds Drive with another device's zipped dictionary and runs the job that sign-in
 * hands to WorkerService. It then checks that this device gets its own folder and backup, that the
 * other device's words are restored, and that a later backup rewrites the same Drive file rather
 * than adding one. The second test puts an unreadable upload in this device's folder and checks
 * that restore leaves the local dictionary.txt as it was. The helpers poll Drive and pack or
 * unpack the dictionary.txt entry a backup holds.
 */
package com.quadeno.inputmethod.labankeycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.quadeno.inputmethod.labankey.DictionaryCollection;
import com.quadeno.inputmethod.labankey.LocaleUtils;
import com.quadeno.inputmethod.labankey.ReadOnlyBinaryDictionary;
import com.quadeno.inputmethod.labankey.UserHistoryDictionary;
import com.quadeno.inputmethod.labankeycloud.async.UserHistoryBackupRestoreService;
import com.quadeno.labankey.report.actionloglib.WorkerService;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.DriveHost;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The typing history kept on Drive: the job run after sign-in, then the keyboard's backups. */
@RunWith(RobolectricTestRunner.class)
public class UserHistoryBackupHelperTest {
    /**
     * Title of a backup on Drive: the history directory's name with .zip appended. It is used both
     * to seed the other device's folder and to look up this device's backup.
     */
    private static final String ZIP = UserHistoryBackupHelper.DICT_DIR + ".zip";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void signInRestoresAnotherDevicesHistoryAndBacksUpThisOnesChanges() throws Exception {
        StickerTestUtils.wifi(mApp);
        // The ANDROID_ID "mine" gives this device's folder its title, Device_mine, which the test
        // waits for below.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "mine");
        final Account account = new Account("an.nguyen@gmail.com", "com.google");
        shadowOf(AccountManager.get(mApp)).addAccount(account);
        // The same token is given to drive.setValidToken below, so the Drive calls made with this
        // account are accepted.
        AccountManager.get(mApp).setAuthToken(account, Config.APP_AUTH_SCOPE, "token-1");
        Config.setStringPref(mApp, BackupActivity.ACCOUNT_AUTHEN_PREF, account.name);
        Config.setBooleanPref(mApp, BackupActivity.GG_DRIVE_CONNECTED_PREF, true);
        final LocalServer server = LocalServer.start();
        try {
            final DriveHost drive = server.host("www.googleapis.com");
            drive.setValidToken("token-1");
            final String lbk = drive.addFolder("root", "LabanKey");
            final long now = Instant.now().getEpochSecond();
            // Another device's backup holds a header line, two w lines for ăn and phở, and one b
            // line joining them. Each line is tab-separated and ends with 150 and the current
            // epoch second.
            drive.addFile(drive.addFolder(lbk, "Device_other"), ZIP, zip("labankey-dictionary 1\n"
                    + "w\tăn\t150\t" + now + "\nw\tphở\t150\t" + now + "\nb\tăn\tphở\t150\t" + now + "\n"));

            // Sign-in hands WorkerService its user-history job.
            UserHistoryBackupHelper.onSignedIn(mApp);
            // Sign-in may start other services first, so the loop skips started services until it
            // reaches the user-history action. If that action never comes, getNextStartedService
            // returns null and job.getAction() throws, which fails the test.
            Intent job;
            do {
                job = shadowOf(mApp).getNextStartedService();
            } while (!WorkerService.ACTION_DO_LBK_BACKUP_USERHISTORYDICT_WORK.equals(job.getAction()));
            // Robolectric only records started services, so the job is run in a WorkerService
            // built here by hand.
            Robolectric.buildService(WorkerService.class, job).create().startCommand(0, 1);
            // The job has to create this device's folder under the top folder and then exactly one
            // backup zip inside it; waitForOne fails on none or on two.
            final String mine = waitForOne(drive, lbk, "Device_mine");
            final String backup = waitForOne(drive, mine, ZIP);
            // The restore took in the other device's words, and this device's first upload already
            // carries them.
            assertTrue(UserHistoryBackupHelper.getInstance(mApp).hasRestore());
            final UserHistoryDictionary history = UserHistoryDictionary.getDictionary(mApp);
            assertTrue(history.isInDictionary("phở"));
            assertTrue(unzip(drive.content(backup)).contains("phở"));

            // Words typed later reach Drive with the keyboard's next backup of the history.
            final File mainFile = new File(
                    "servers/files.example/sticker_dictionary/dictProduct/main_vi_ver4/main_vi.dict");
            // A read-only main dictionary is built over the whole file, from offset 0 to its
            // length, and is passed to addNgramEntries below.
            final DictionaryCollection main = new DictionaryCollection("main", new ReadOnlyBinaryDictionary(
                    mainFile.getAbsolutePath(), 0, mainFile.length(), false, LocaleUtils.VN, "main"));
            history.addNgramEntries(new String[] {"xin", "chào"}, 0, 2, 1000000, main);
            history.addNgramEntries(new String[] {"xin", "chào"}, 1, 2, 1000000, main);
            // The flush is asynchronous. The loop below polls dictionary.txt up to 200 times, 50
            // ms apart (about 10 seconds), until "chào" shows up; a file that does not exist yet
            // makes readAllBytes throw.
            history.asyncFlushBinaryDictionary();
            final File flushed = new File(mApp.getFilesDir(), UserHistoryBackupHelper.DICT_DIR + "/dictionary.txt");
            for (int i = 0; i < 200 && !new String(Files.readAllBytes(flushed.toPath()),
                    StandardCharsets.UTF_8).contains("chào"); i++) {
                Thread.sleep(50);
            }
            // The backup service is started directly with its backup intent, using start id 2
            // after the job's 1, and the loop below polls the Drive file for the new word.
            Robolectric.buildService(UserHistoryBackupRestoreService.class,
                    UserHistoryBackupRestoreService.getBackupIntent(mApp, true)).create().startCommand(0, 2);
            for (int i = 0; i < 200 && !unzip(drive.content(backup)).contains("chào"); i++) {
                Thread.sleep(50);
            }
            assertTrue(unzip(drive.content(backup)).contains("chào"));
            // The second backup replaced the content under the same file id, so this device's
            // folder still lists exactly that one zip.
            assertEquals(List.of(backup), drive.find(mine, ZIP));
            // Closes the history dictionary and the main collection opened above.
            UserHistoryDictionary.closeDictionary(LocaleUtils.VN);
            main.close();
        } finally {
            server.stop();
        }
    }

    /** A backup on Drive that can't be unpacked leaves this device's own history in place. */
    @Test
    public void aCorruptBackupLeavesTheLocalHistory() throws Exception {
        // A fresh helper, as a new process has, and none left behind: a kept one holds another test's files.
        ReflectionHelpers.setStaticField(UserHistoryBackupHelper.class, "sInstance", null);
        StickerTestUtils.wifi(mApp);
        final Account account = new Account("an.nguyen@gmail.com", "com.google");
        shadowOf(AccountManager.get(mApp)).addAccount(account);
        AccountManager.get(mApp).setAuthToken(account, Config.APP_AUTH_SCOPE, "token-1");
        Config.setStringPref(mApp, BackupActivity.ACCOUNT_AUTHEN_PREF, account.name);
        // A local history containing only the word bún is written straight into the directory the
        // helper backs up.
        final File local = new File(mApp.getFilesDir(), UserHistoryBackupHelper.DICT_DIR + "/dictionary.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "labankey-dictionary 1\nw\tbún\t150\t1\n".getBytes(StandardCharsets.UTF_8));
        final LocalServer server = LocalServer.start();
        try {
            final DriveHost drive = server.host("www.googleapis.com");
            drive.setValidToken("token-1");
            final String mine = drive.addFolder(drive.addFolder("root", "LabanKey"), "Device_mine");
            // This device's folder already exists and holds an upload whose bytes are not a zip.
            drive.addFile(mine, ZIP, "not a zip".getBytes(StandardCharsets.UTF_8));
            // The folder id is stored in preferences, so restore is pointed at the corrupt upload.
            Config.setStringPref(mApp, BackupActivity.DEVICE_FOLDER_ID_PREF, mine);

            // Restore cannot unpack the upload, so hasRestore stays false and dictionary.txt still
            // holds bún.
            UserHistoryBackupHelper.getInstance(mApp).restore();
            assertFalse(UserHistoryBackupHelper.getInstance(mApp).hasRestore());
            assertTrue(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8).contains("bún"));
        } finally {
            server.stop();
            // The helper is cleared again so that this test's instance does not carry over into a
            // later test.
            ReflectionHelpers.setStaticField(UserHistoryBackupHelper.class, "sInstance", null);
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart, until parent holds an entry with that title. It then
     * requires exactly one entry and returns its id, so a duplicate folder or backup fails the
     * test.
     */
    private static String waitForOne(DriveHost drive, String parent, String title) throws Exception {
        for (int i = 0; i < 200 && drive.find(parent, title).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, drive.find(parent, title).size());
        return drive.find(parent, title).get(0);
    }

    private static byte[] zip(String dictionary) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the stream, which finishes the archive before toByteArray
        // reads it.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("dictionary.txt"));
            zip.write(dictionary.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Concatenates the UTF-8 text of every entry, so a search for a word covers the whole archive.
     */
    private static String unzip(byte[] data) throws Exception {
        final StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            while (zip.getNextEntry() != null) {
                text.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }
}
