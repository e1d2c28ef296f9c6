/*
 * Keeps a per-device copy of the user history dictionary directory as a zip on Google Drive and
 * restores it from there. One shared instance holds the context, preferences, Drive manager and
 * device folder id. backup() zips the local directory and uploads or updates the zip in the
 * device's folder, at most once per interval unless forced. restore() takes that zip from the
 * device folder, or else from another device folder under the shared root folder, and unpacks it
 * in place of the local directory. Both methods share a processing flag under a lock. They need a
 * device folder id, which comes from ensureBackupDir() or from preferences.
 */
package com.quadeno.inputmethod.labankeycloud;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.quadeno.inputmethod.labankey.LocaleUtils;
import com.quadeno.inputmethod.labankey.UnzipUtil;
import com.quadeno.inputmethod.labankey.UserHistoryDictionary;
import com.quadeno.inputmethod.labankey.ZipUtil;
import com.quadeno.labankey.report.actionloglib.WorkerService;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Backs up the user history dictionary to Google Drive and restores it from there.
 */
public class UserHistoryBackupHelper {

    /**
     * When false, logd() drops every debug message; loge() still logs errors.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = UserHistoryBackupHelper.class.getSimpleName();

    private static final String PREF_LAST_BACKUP_TIMESTAMP = "pref_last_backup_timestamp";
    private static final String PREF_RESTORE_FLAG = "pref_restore_flag";
    /**
     * 1000 * 3600 * 24 gives 86,400,000 ms, so a backup made at 09:00 allows the next unforced one
     * from 09:00 the following day.
     */
    private static final long BACKUP_INTERVAL = 1000 * 3600 * 24 * 1; // 1 day
    /**
     * Used both as the local directory name under the app's files dir and, with ".zip" appended,
     * as the file name searched for and uploaded on Drive.
     */
    public static final String DICT_DIR = UserHistoryDictionary.getDictName(UserHistoryDictionary.NAME, LocaleUtils.VN, null) + ".dict";

    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully constructed object
     * to other threads.
     */
    private static volatile UserHistoryBackupHelper sInstance;

    private SharedPreferences mPref;
    private Context mContext;
    private String mLocalBackupDirectoryPath;
    private String mDeviceFolderID;
    private DriveBackupManager mDriveBackupManager;
    /**
     * Guards mIsProcessing. backup() and restore() set the flag before their Drive work and clear
     * it in finally, so a second call made meanwhile returns at once instead of waiting.
     */
    private final Object mLock = new Object();
    private boolean mIsProcessing;

    private UserHistoryBackupHelper(Context context) {
        mContext = context;
        mDriveBackupManager = DriveBackupManager.instance(context);
        mPref = context.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is kept. Later calls ignore their argument unless
     * resetBackupHelper() swaps it in, as onSignedIn does.
     */
    public static UserHistoryBackupHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UserHistoryBackupHelper.class) {
                if (sInstance == null) {
                    sInstance = new UserHistoryBackupHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Rebinds the context, Drive manager and preferences without replacing the singleton, so
     * mDeviceFolderID and mIsProcessing survive.
     */
    private void resetBackupHelper(Context context) {
        mContext = context;
        mDriveBackupManager = DriveBackupManager.instance(context);
        mPref = context.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    private boolean isEmpty(byte[] buf) {
        return buf == null || buf.length == 0;
    }

    /**
     * A stored value of 0 or less means no backup was recorded yet, so a backup is allowed at
     * once.
     */
    private boolean isInTimeToBackup() {
        long lastTimeBackup = mPref.getLong(PREF_LAST_BACKUP_TIMESTAMP, 0);
        if (lastTimeBackup <= 0) {
            return true;
        }
        long elapsedTime = System.currentTimeMillis() - lastTimeBackup;
        return (elapsedTime >= BACKUP_INTERVAL) ? true : false;
    }

    private boolean canBackup(File dictionaryFile) {
        boolean result = (dictionaryFile != null && dictionaryFile.exists());
        return result;
    }

    private void updateLastBackupTimestamp() {
        mPref.edit().putLong(PREF_LAST_BACKUP_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    /**
     * Only a successful restore() sets this, and only to true. From then on restore() refuses to
     * run, so a restore happens at most once.
     */
    public boolean hasRestore() {
        return mPref.getBoolean(PREF_RESTORE_FLAG, false);
    }

    private void updateRestoreFlag(boolean value) {
        mPref.edit().putBoolean(PREF_RESTORE_FLAG, value).apply();
    }

    /**
     * Cached after the first non-empty result. If getFilesDir() returns null, it stays null and
     * callers bail out.
     */
    private String getLocalBackupDirectoryPath() {
        if (TextUtils.isEmpty(mLocalBackupDirectoryPath)) {
            File internalDir = mContext.getFilesDir();
            if (internalDir != null) {
                mLocalBackupDirectoryPath = internalDir.getAbsolutePath() + File.separator + DICT_DIR;
            }
        }
        return mLocalBackupDirectoryPath;
    }

    /**
     * Requires that "mDriveBackupManager" must be initialized.
     */
    public void restore() {
        // Returns before taking the lock, so a missing network never blocks a later backup.
        if (!LabanKeyUtils.isNetworkConnected(mContext)) {
            return;
        }

        if (hasRestore()) {
            logd(String.format("[RESTORE]: User history already exists! Cannot restore."));
            return;
        }

        final String zipFileName = DICT_DIR + ".zip";

        // The check and the set happen in one synchronized block, so only one of two racing calls
        // wins. Every early return below still passes through the outer finally, which clears the
        // flag.
        synchronized (mLock) {
            if (mIsProcessing) {
                logd(String.format("[RESTORE]: a previous method call backup()/restore() is processing -> cancelling this restore() method call."));
                return;
            } else {
                mIsProcessing = true;
            }
        }

        try {
            if (mDriveBackupManager == null) {
                logd(String.format("[RESTORE]: mDriveBackupManager -> null pointer, not initialized yet."));
                return;
            }

            // A blank id, including the "" set by onSignedOut, is filled again from preferences.
            // Without a stored id the restore stops here.
            if (TextUtils.isEmpty(mDeviceFolderID)) {
                mDeviceFolderID = mPref.getString(BackupActivity.DEVICE_FOLDER_ID_PREF, null);
                if (TextUtils.isEmpty(mDeviceFolderID)) {
                    logd(String.format("[RESTORE]: deviceFolderId -> is invalid, not initialized yet."));
                    return;
                }
            }

            // 1.Find the file from current device's folder.
            DriveBackupManager.BinaryDriveFileInfo restoredFileInfo =
                    mDriveBackupManager.getBinaryFileInformation(mDeviceFolderID, zipFileName);
            // A missing file and a zero-length download both count as not found, which sends the
            // search to the other device folders.
            if (restoredFileInfo == null || isEmpty(restoredFileInfo.content)) {
                logd(String.format("[RESTORE]: file %s is not found in drive folder %s -> searching in another drive folder...", zipFileName, mDeviceFolderID));
                // 2.Find from another device's folder.
                String folderId = mPref.getString(BackupActivity.LABAN_KEY_FOLDER_ID_PREF, null);
                if (TextUtils.isEmpty(folderId)) {
                    // If no root folder id is stored, the root folder is looked up in the Drive
                    // root, or created there.
                    folderId = getOrCreateNewFolders("root", BackupActivity.LABAN_KEY_ROOT_FOLDER_NAME);
                    if (TextUtils.isEmpty(folderId)) {
                        return;
                    }
                }

                // Get list of all user's devices by getting all sub-folders under LABAN_KEY root folder.
                List<DriveBackupManager.DriveInfo> listDrive =
                        mDriveBackupManager.listChildren(folderId, BackupActivity.DEVICE_FOLDER_PREFIX, true);
                // Folders are tried in listing order and the first non-empty zip wins. The current
                // device folder is skipped because it was already checked.
                for (DriveBackupManager.DriveInfo child : listDrive) {
                    if (!child.id.equals(mDeviceFolderID)) {
                        logd(String.format("[RESTORE]: Searching file %s in drive folder %s...", zipFileName, child.id));
                        restoredFileInfo = mDriveBackupManager.getBinaryFileInformation(child.id, zipFileName);
                        if (restoredFileInfo != null && !isEmpty(restoredFileInfo.content)) {
                            // If we found the file -> break immediately.
                            logd(String.format("[RESTORE]: DONE! file %s is found in folder %s.", zipFileName, child.id));
                            break;
                        }
                    }
                }
            }

            // restoredFileInfo may still be the last failed lookup from the loop, so it is checked
            // again before anything is written.
            if (restoredFileInfo != null && !isEmpty(restoredFileInfo.content)) {
                logd(String.format("[RESTORE]: Saving content to file %s...", zipFileName));
                String restoreFolder = getLocalBackupDirectoryPath();
                if (TextUtils.isEmpty(restoreFolder)) {
                    logd(String.format("[RESTORE]: restoreFolder %s does not exists.", zipFileName));
                    return;
                }

                // The local dictionary directory is moved aside and recreated before the download
                // is written into it, and the previous copy is put back if the restore fails.
                // Restored files replace local ones rather than merging with them.
                File restoredUserHistoryFolder = new File(restoreFolder);
                // Any leftover ".old" folder is cleared first so the rename below has a free
                // target.
                final File previousUserHistoryFolder = new File(restoreFolder + ".old");
                if (previousUserHistoryFolder.exists()) {
                    FileUtils.deleteRecursively(previousUserHistoryFolder);
                }
                // If the rename fails, the local directory is deleted instead, which leaves no
                // previous copy to put back.
                if (restoredUserHistoryFolder.exists()
                        && !restoredUserHistoryFolder.renameTo(previousUserHistoryFolder)) {
                    FileUtils.deleteRecursively(restoredUserHistoryFolder);
                }
                // Recreates an empty directory so saveFile() and unzip() write into fresh
                // contents.
                restoredUserHistoryFolder.mkdirs();

                final String restoredFilePath = restoreFolder + File.separator + zipFileName;
                final File restoredUserHistory = new File(restoredFilePath);
                boolean unzipped = false;
                try {
                    // The downloaded bytes go into a zip inside the new directory before they are
                    // unpacked beside it.
                    FileUtils.saveFile(restoredUserHistory, restoredFileInfo.content);
                    if (!restoredUserHistory.exists()) {
                        logd(String.format("[RESTORE]: File %s not found -> Saving file failed!", zipFileName));
                        return;
                    }

                    UnzipUtil.unzip(restoredFilePath, restoreFolder);
                    logd(String.format("[RESTORE]: DONE! User History Dictionary is successfully restored to %s.", restoreFolder));
                    unzipped = true;
                    // The flag and the reload run only after unzip() returns without throwing. The
                    // running dictionary then reads the restored files.
                    updateRestoreFlag(true);
                    forceReloadUserHistoryDictionary();
                } finally {
                    // Delete zipped file in the end.
                    restoredUserHistory.delete();
                    if (unzipped) {
                        FileUtils.deleteRecursively(previousUserHistoryFolder);
                    } else if (previousUserHistoryFolder.exists()) {
                        FileUtils.deleteRecursively(restoredUserHistoryFolder);
                        previousUserHistoryFolder.renameTo(restoredUserHistoryFolder);
                    }
                }
            }
        } catch (IOException e) {
            loge("[RESTORE]: " + e.toString(), e);
        } catch (JSONException e) {
            loge("[RESTORE]: " + e.toString(), e);
        } catch (NetworkErrorException e) {
            loge("[RESTORE]: " + e.toString(), e);
        } catch (GoogleAuthException e) {
            loge("[RESTORE]: " + e.toString(), e);
        } finally {
            // Clears the flag on every exit path, including the early returns and the caught
            // exceptions above.
            synchronized (mLock) {
                mIsProcessing = false;
            }
        }
    }

    /**
     * Does nothing when no dictionary instance is cached.
     */
    private void forceReloadUserHistoryDictionary() {
        UserHistoryDictionary dict = UserHistoryDictionary.getCachedDictionary();
        if (dict != null) {
            dict.forceReload();
        }
    }

    /**
     * Resets the cached dictionary's newly-flushed mark to false after an upload attempt; does
     * nothing if no dictionary is cached.
     */
    private void updateFlushedToDickFlag() {
        UserHistoryDictionary dict = UserHistoryDictionary.getCachedDictionary();
        if (dict != null) {
            dict.markHasNewlyFlushedToDisk(false);
        }
    }

    /**
     * Requires that "mDriveBackupManager" must be initialized.
     *
     * @param force if true, back up without waiting for the backup interval.
     */
    public void backup(boolean force) {
        if (!LabanKeyUtils.isNetworkConnected(mContext)) {
            logd(" [BACKUP]: Network is not connected -> Cannot backup.");
            return;
        }

        final String localBackupDirectoryPath = getLocalBackupDirectoryPath();
        if (TextUtils.isEmpty(localBackupDirectoryPath)) {
            logd("[BACKUP]: localBackupDirectoryPath is null or empty -> Cannot backup.");
            return;
        }

        final File userHistoryDirectory = new File(localBackupDirectoryPath);

        // The interval gate comes before the lock, so an unforced call inside the interval returns
        // without touching the processing flag.
        if (!force && !isInTimeToBackup()) {
            logd("[BACKUP]: It's not the time to backup, delaying backup until reaching interval.");
            return;
        }

        // Requires the dictionary directory to exist. A missing directory means there is nothing
        // to zip.
        if (!canBackup(userHistoryDirectory)) {
            logd("[BACKUP]: Backup directory does not exist.");
            return;
        }

        synchronized (mLock) {
            if (mIsProcessing) {
                logd("[BACKUP]: a previous method call backup() or restore() is processing -> cancel this backup() method call.");
                return;
            } else {
                mIsProcessing = true;
            }
        }

        try {
            if (mDriveBackupManager != null) {
                // The device folder id is resolved the same way as in restore(). Without it the
                // backup ends, and finally resets the flag.
                if (TextUtils.isEmpty(mDeviceFolderID)) {
                    mDeviceFolderID = mPref.getString(BackupActivity.DEVICE_FOLDER_ID_PREF, null);
                    if (TextUtils.isEmpty(mDeviceFolderID)) {
                        Log.d(TAG, String.format("[RESTORE]: deviceFolderId -> is invalid, not initialized yet."));
                        return;
                    }
                }

                // The zip is a sibling of the directory, not inside it, so it is never among the
                // files it packs. For a files dir "/data/x/files" the zip is "/data/x/files/" +
                // DICT_DIR + ".zip".
                final String localZipFilePath = localBackupDirectoryPath + ".zip";
                try {
                    ZipUtil.zip(userHistoryDirectory.listFiles(), localZipFilePath);
                } catch (IOException e) {
                    loge("[BACKUP]: Failed to zip files, [ERR]: " + e.toString());
                    return;
                }
                final File localZipFile = new File(localZipFilePath);
                if (!localZipFile.exists()) {
                    logd(String.format("[BACKUP]: %s file not found!", localZipFilePath));
                    return;
                }

                // Upload the zip to the device's Drive folder, updating the existing file if any.
                try {
                    byte[] buf = FileUtils.readBytes(localZipFile);
                    if (buf != null && buf.length > 0) {
                        // Takes the text after the last '/', which is DICT_DIR + ".zip", the same
                        // name restore() looks for.
                        final String fileName = localZipFilePath.substring(localZipFilePath.lastIndexOf('/') + 1);
                        // An empty id means no earlier upload exists in this folder, so a new file
                        // is created. Otherwise the existing file's content is overwritten,
                        // keeping one zip per device folder.
                        final String fileId = mDriveBackupManager.getFileId(mDeviceFolderID, fileName);
                        if (TextUtils.isEmpty(fileId)) {
                            mDriveBackupManager.uploadNewFile(fileName, buf, mDeviceFolderID);
                        } else {
                            mDriveBackupManager.updateFileContent(fileName, buf, fileId);
                        }
                    }

                    // Reached only when reading and uploading throw nothing. A read that gives no
                    // bytes skips the upload but still records the timestamp.
                    updateLastBackupTimestamp();
                    updateFlushedToDickFlag();
                } catch (IOException e) {
                    loge("[BACKUP]: " + e.toString(), e);
                } catch (JSONException e) {
                    loge("[BACKUP]: " + e.toString(), e);
                } catch (NetworkErrorException e) {
                    loge("[BACKUP]: " + e.toString(), e);
                } catch (GoogleAuthException e) {
                    loge("[BACKUP]: " + e.toString(), e);
                }
                // The local zip is removed whether or not the upload succeeded, once the read has
                // been reached.
                if (localZipFile.exists()) {
                    localZipFile.delete();
                }
            } else {
                logd("[BACKUP]: mDriveBackupManager = null -> not initialized yet.");
            }
        } finally {
            synchronized (mLock) {
                mIsProcessing = false;
            }
        }
    }

    /**
     * Returns the id of the first child with this name under the parent, or creates one folder and
     * returns its id. Drive errors are passed on to the caller.
     */
    private String getOrCreateNewFolders(String parentFolderId, String childFolderName)
            throws NetworkErrorException, IOException, JSONException, GoogleAuthException {
        String folderIds;
        List<DriveBackupManager.DriveInfo> list =
                mDriveBackupManager.listChildren(parentFolderId, childFolderName, false);
        if (list.size() <= 0) {
            // Create the folder under the parent folder when it does not exist yet
            folderIds = mDriveBackupManager.createDirectory(parentFolderId, childFolderName).id;
        } else {
            folderIds = list.get(0).id;
        }
        return folderIds;
    }

    /**
     * Requires that "mDriveBackupManager" must be initialized.
     */
    public void ensureBackupDir()
            throws JSONException, IOException, NetworkErrorException, GoogleAuthException {
        // Runs only while no device folder id is held. It resolves the shared root folder, then
        // this device's folder, named by DEVICE_FOLDER_PREFIX plus the device id, and then tries a
        // first restore(). That restore returns early if another backup() or restore() is running.
        if (TextUtils.isEmpty(mDeviceFolderID)) {
            // Create Default folder in root Google Drive folder
            String lbkDirId = getOrCreateNewFolders("root",
                    BackupActivity.LABAN_KEY_ROOT_FOLDER_NAME);

            // Create new device's folder in LabanKey Google Drive folder
            // or get its existing.
            mDeviceFolderID = getOrCreateNewFolders(lbkDirId,
                    BackupActivity.DEVICE_FOLDER_PREFIX + LabanKeyUtils.getDeviceId(mContext));

            // Try to make the first attempt to restore.
            restore();
        }
    }

    /**
     * Rebinds the singleton to the new context. The background backup job is queued only when a
     * signed-in account name is stored.
     */
    public static void onSignedIn(Context context) {
        getInstance(context).resetBackupHelper(context);
        final String account = Config.getStringPref(context, BackupActivity.ACCOUNT_AUTHEN_PREF, "");
        if (!TextUtils.isEmpty(account)) {
            WorkerService.doJob(
                    context, "WorkerService.ACTION_DO_LBK_BACKUP_USERHISTORYDICT_WORK");
        }
    }

    /**
     * Only the in-memory id is cleared. The next backup() or restore() reads it again from
     * preferences, and ensureBackupDir() looks it up on Drive again.
     */
    public static void onSignedOut(Context context) {
        UserHistoryBackupHelper instance = getInstance(context);
        instance.mDeviceFolderID = "";
    }

    /**
     * Drops the message entirely unless DEBUG is true.
     */
    private void logd(String m) {
        if (DEBUG) {
            Log.d(TAG, m);
        }
    }

    private void loge(String m) {
        Log.e(TAG, m);
    }

    private void loge(String m, Throwable e) {
        Log.e(TAG, m, e);
    }
}
