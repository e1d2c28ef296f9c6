/*
 * Prepares the Drive folder layout for backups in the background and reports either the root and
 * device folder ids or an error code to a callback. doInBackground looks for the root app folder
 * by name under the Drive root. When none exists, it creates that folder and this device's folder;
 * otherwise it takes the first match as the main folder and finds or creates the device folder
 * inside it. When several root folders share the name, mergeLabanKeyFolder copies each device's
 * newest backup files into the main folder and deletes the others. mLbkFolderId and
 * mDeviceFolderId are filled on the background thread and read by onPostExecute.
 */
package com.quadeno.inputmethod.labankeycloud.async;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.quadeno.inputmethod.labankeycloud.DriveBackupManager;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class InitAsyncTask extends AsyncTask<Void, Void, Integer> {
    /**
     * These result codes go to the callback's error path; only SUCCESS leads to the folder ids
     * being delivered.
     */
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 1;
    public static final int INIT_ERROR = 2;
    public static final int DRIVE_SIGIN_ERROR = 3;

    private Context mContext;
    private DriveBackupManager mManager;
    private String mDeviceFolderName;
    /**
     * Both stay null until the steps below set them, and they are delivered only on SUCCESS.
     */
    private String mLbkFolderId = null;
    private String mDeviceFolderId = null;
    private BackupActivity.InitCallBack mInitCallback;

    public InitAsyncTask(final Context context, DriveBackupManager manager,
                         String deviceFolderName, BackupActivity.InitCallBack initCallback) {
        mContext = context;
        mManager = manager;
        mDeviceFolderName = deviceFolderName;
        mInitCallback = initCallback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (mManager != null) {
            try {
                // When the manager's API handle is no longer valid, the shared instance is dropped
                // and rebuilt from the context before any Drive call.
                if (!mManager.isApiValid() && mContext != null) {
                    DriveBackupManager.clear();
                    mManager = DriveBackupManager.instance(mContext);
                }
                final List<DriveBackupManager.DriveInfo> lbkFolders
                        = mManager.listChildren("root", BackupActivity.LABAN_KEY_ROOT_FOLDER_NAME, false);
                // The first folder in the listing becomes the main one, and any others are merged
                // into it.
                if (lbkFolders.size() > 0) {
                    DriveBackupManager.DriveInfo mainLbkFolder = lbkFolders.get(0);
                    List<DriveBackupManager.DriveInfo> mainDevicesFolder
                            = mManager.listChildren(mainLbkFolder.id, BackupActivity.DEVICE_FOLDER_PREFIX, true);
                    mLbkFolderId = mainLbkFolder.id;
                    // This must run before the merge, because it may add this device's new folder
                    // to mainDevicesFolder, which the merge then treats as already existing.
                    initDeviceFolders(mainDevicesFolder);

                    if (lbkFolders.size() > 1) {
                        mergeLabanKeyFolder(lbkFolders, mainDevicesFolder);
                    }

                } else {
                    createNewFolders();
                }

                return SUCCESS;
            } catch (GoogleAuthException e) {
                CrashLogger.logException(e);
                return DRIVE_SIGIN_ERROR;
            } catch (IOException | JSONException e) {
                CrashLogger.logException(e);
            } catch (NetworkErrorException e) {
                CrashLogger.logException(e);
                return NETWORK_ERROR;
            }
        }

        return INIT_ERROR;
    }

    private void createNewFolders() throws NetworkErrorException, IOException,
            JSONException, GoogleAuthException {
        // On a fresh setup the root folder is created first, because the device folder needs its
        // id as parent.
        DriveBackupManager.DriveInfo lbkFolder
                = mManager.createDirectory("root", BackupActivity.LABAN_KEY_ROOT_FOLDER_NAME);
        mLbkFolderId = lbkFolder.id;
        DriveBackupManager.DriveInfo deviceFolder
                = mManager.createDirectory(mLbkFolderId, mDeviceFolderName);
        mDeviceFolderId = deviceFolder.id;
    }

    private void initDeviceFolders(List<DriveBackupManager.DriveInfo> mainDevicesFolder) throws
            NetworkErrorException, IOException, JSONException, GoogleAuthException {
        boolean existDeviceFolder = false;
        // Matches by exact title; the first folder with this device's name is reused.
        for (DriveBackupManager.DriveInfo device : mainDevicesFolder) {
            if (device.title.equals(mDeviceFolderName)) {
                mDeviceFolderId = device.id;
                existDeviceFolder = true;
                break;
            }
        }
        if (!existDeviceFolder) {
            DriveBackupManager.DriveInfo deviceFolder
                    = mManager.createDirectory(mLbkFolderId, mDeviceFolderName);
            mDeviceFolderId = deviceFolder.id;
            // Keeping the list in step with Drive stops the merge from creating a second folder
            // with the same name.
            mainDevicesFolder.add(deviceFolder);
        }
    }

    /**
     * Merges the newest files of every device folder from all LabanKey folders into the main one.
     */
    private void mergeLabanKeyFolder(List<DriveBackupManager.DriveInfo> lbkFolders,
                                     List<DriveBackupManager.DriveInfo> mainDevicesFolder)
            throws NetworkErrorException, IOException, JSONException, GoogleAuthException {
        // Collects every device folder from every root folder, including the main one, plus the
        // distinct device names in first-seen order.
        List<String> deviceNames = new ArrayList<>();
        List<DriveBackupManager.DriveInfo> deviceFolders = new ArrayList<>();
        for (DriveBackupManager.DriveInfo lbk : lbkFolders) {
            List<DriveBackupManager.DriveInfo> devices
                    = mManager.listChildren(lbk.id, "Device_", true);
            for (DriveBackupManager.DriveInfo device : devices) {
                deviceFolders.add(device);
                if (!deviceNames.contains(device.title)) {
                    deviceNames.add(device.title);
                }
            }
        }

        for (String folderName : deviceNames) {
            // Dates start empty so that any non-empty modified date compares greater and is taken
            // on the first match.
            String prefNewestId = "";
            String dictNewestId = "";
            String configNewestId = "";
            String prefDate = "";
            String dictDate = "";
            String configDate = "";
            for (DriveBackupManager.DriveInfo device : deviceFolders) {
                if (device.title.equals(folderName)) {
                    final List<DriveBackupManager.DriveInfo> files
                            = mManager.listChildren(device.id, null, false);
                    // Files whose titles match none of the three backup names are ignored.
                    for (DriveBackupManager.DriveInfo file : files) {
                        if (file.title.equals(BackupActivity.PREFERENCE_FILE_NAME)) {
                            // Modified dates are compared as strings. Across all same-named device
                            // folders, the greatest one is kept for each file name.
                            if (file.modifiedDate.compareTo(prefDate) > 0) {
                                prefNewestId = file.id;
                                prefDate = file.modifiedDate;
                            }
                        } else if (file.title.equals(BackupActivity.PERSONAL_DICTIONARY_FILE_NAME)) {
                            if (file.modifiedDate.compareTo(dictDate) > 0) {
                                dictNewestId = file.id;
                                dictDate = file.modifiedDate;
                            }
                        } else if (file.title.equals(BackupActivity.CONFIG_FILE_NAME)) {
                            if (file.modifiedDate.compareTo(configDate) > 0) {
                                configNewestId = file.id;
                                configDate = file.modifiedDate;
                            }
                        }
                    }
                }
            }

            String prefNewestContent = "";
            String dictNewestContent = "";
            String configNewestContent = "";
            // There is at most one download per file kind per device name, taken from the newest
            // copy found; kinds that were not found stay as empty strings.
            if (!TextUtils.isEmpty(prefNewestId)) {
                prefNewestContent = mManager.getFileContent(prefNewestId);
            }
            if (!TextUtils.isEmpty(dictNewestId)) {
                dictNewestContent = mManager.getFileContent(dictNewestId);
            }
            if (!TextUtils.isEmpty(configNewestId)) {
                configNewestContent = mManager.getFileContent(configNewestId);
            }

            // A device name with neither settings nor dictionary content is skipped, even when a
            // config file was found.
            if (TextUtils.isEmpty(prefNewestContent) && TextUtils.isEmpty(dictNewestContent)) {
                continue;
            }

            boolean existFolder = false;
            boolean savedPref = false;
            boolean savedDict = false;
            boolean savedConfig = false;
            // Only the first same-named folder in the main root is written to, since the loop
            // breaks after handling it.
            for (DriveBackupManager.DriveInfo device : mainDevicesFolder) {
                if (device.title.equals(folderName)) {
                    existFolder = true;

                    final List<DriveBackupManager.DriveInfo> files
                            = mManager.listChildren(device.id, null, false);
                    for (DriveBackupManager.DriveInfo file : files) {
                        if (file.title.equals(BackupActivity.PREFERENCE_FILE_NAME)) {
                            // The saved flags make only the first file with a given name take the
                            // newest content; later duplicates are left as they are.
                            if (!savedPref && !TextUtils.isEmpty(prefNewestContent)) {
                                // A file whose date equals the newest date is taken as already
                                // current and is not rewritten. The flag is still set, so no extra
                                // copy is uploaded.
                                if (!file.modifiedDate.equals(prefDate)) {
                                    mManager.updateFileContent(file.id, prefNewestContent);
                                }
                                savedPref = true;
                            }
                        } else if (file.title.equals(BackupActivity.PERSONAL_DICTIONARY_FILE_NAME)) {
                            if (!savedDict && !TextUtils.isEmpty(dictNewestContent)) {
                                if (!file.modifiedDate.equals(dictDate)) {
                                    mManager.updateFileContent(file.id, dictNewestContent);
                                }
                                savedDict = true;
                            }
                        } else if (file.title.equals(BackupActivity.CONFIG_FILE_NAME)) {
                            if (!savedConfig && !TextUtils.isEmpty(configNewestContent)) {
                                if (!file.modifiedDate.equals(configDate)) {
                                    mManager.updateFileContent(file.id, configNewestContent);
                                }
                                savedConfig = true;
                            }
                        }
                    }

                    // Each file kind that the main device folder lacks is uploaded as a new file.
                    if (!savedPref && !TextUtils.isEmpty(prefNewestContent)) {
                        mManager.uploadNewFile(BackupActivity.PREFERENCE_FILE_NAME, prefNewestContent, device.id);
                    }
                    if (!savedDict && !TextUtils.isEmpty(dictNewestContent)) {
                        mManager.uploadNewFile(BackupActivity.PERSONAL_DICTIONARY_FILE_NAME, dictNewestContent,
                                device.id);
                    }
                    if (!savedConfig && !TextUtils.isEmpty(configNewestContent)) {
                        mManager.uploadNewFile(BackupActivity.CONFIG_FILE_NAME, configNewestContent, device.id);
                    }
                    break;
                }
            }

            // A device that only had folders in the other root folders gets a new folder under the
            // main root holding its newest files.
            if (!existFolder) {
                DriveBackupManager.DriveInfo newDevice
                        = mManager.createDirectory(mLbkFolderId, folderName);
                if (!TextUtils.isEmpty(prefNewestContent)) {
                    mManager.uploadNewFile(BackupActivity.PREFERENCE_FILE_NAME, prefNewestContent, newDevice.id);
                }
                if (!TextUtils.isEmpty(dictNewestContent)) {
                    mManager.uploadNewFile(BackupActivity.PERSONAL_DICTIONARY_FILE_NAME, dictNewestContent,
                            newDevice.id);
                }
                if (!TextUtils.isEmpty(configNewestContent)) {
                    mManager.uploadNewFile(BackupActivity.CONFIG_FILE_NAME, configNewestContent, newDevice.id);
                }
            }
        }

        // Remove the duplicate LabanKey folders, keeping the main one
        for (DriveBackupManager.DriveInfo lbk : lbkFolders) {
            // Deletion comes last, so the newest files are copied before their source folders are
            // removed.
            if (!TextUtils.equals(lbk.id, mLbkFolderId)) {
                mManager.delete(lbk.id);
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // On SUCCESS the callback gets the root and device folder ids; every other code goes to
        // showError unchanged.
        if (result == SUCCESS) {
            mInitCallback.inited(mLbkFolderId, mDeviceFolderId);
        } else {
            mInitCallback.showError(result);
        }
    }
}
