/*
 * Uploads this device's settings, personal dictionary and config text to its device folder on
 * Drive from a background thread, then reports success to a callback on the UI thread.
 * doInBackground reads the folder id from preferences, checks that the folder still exists, and
 * runs the three per-file helpers in that order. Each helper either overwrites the existing file
 * of that name or uploads a new one. Any caught exception ends the run with false; files handled
 * before the failure stay uploaded, while later ones are skipped.
 */
package com.quadeno.inputmethod.labankeycloud.async;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.quadeno.inputmethod.labankeycloud.DriveBackupManager;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.IOException;

import org.json.JSONException;

public class BackupAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    private DriveBackupManager mManager;
    private SharedPreferences mPref;
    private BackupActivity.BackupCallBack mCallback;

    public BackupAsyncTask(final Context context, final DriveBackupManager manager, final SharedPreferences pref,
                           BackupActivity.BackupCallBack callback) {
        mContext = context;
        mManager = manager;
        mPref = pref;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The setup flow stores this id. With no id or no manager there is nothing to back up, and
        // the task returns false without any network call.
        final String deviceFolderId = mPref.getString(BackupActivity.DEVICE_FOLDER_ID_PREF, null);

        if (deviceFolderId != null && mManager != null) {
            try {
                // Make sure the device folder still exists before backing up
                final boolean isExist = mManager.isExist(deviceFolderId);
                // A folder that was removed on Drive yields false rather than an upload into a
                // missing parent.
                if (isExist) {
                    backupSettingsPreference(deviceFolderId);
                    backupPersonalDictionary(deviceFolderId);
                    backupConfigFile(deviceFolderId);
                    return true;
                }
            } catch (NetworkErrorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread with the value from doInBackground, which is true only when all
        // three helpers finished without an exception.
        mCallback.backupDone(result);
    }

    private void backupSettingsPreference(String deviceFolderId) throws NetworkErrorException,
            IOException, JSONException, GoogleAuthException {
        // A null result means there is nothing to save and the file is skipped; an empty string is
        // still uploaded.
        final String settingsContent = LabanKeyUtils.getSharedReferenceFileContent(mContext);
        if (settingsContent != null) {
            String id = mManager.getFileId(deviceFolderId, BackupActivity.PREFERENCE_FILE_NAME);

            // The lookup is by file name inside the device folder, so an existing backup is
            // overwritten in place instead of a second file with the same name being created.
            if (!TextUtils.isEmpty(id)) {
                mManager.updateFileContent(id, settingsContent);
            } else {
                mManager.uploadNewFile(BackupActivity.PREFERENCE_FILE_NAME, settingsContent, deviceFolderId);
            }
        }
    }

    private void backupPersonalDictionary(String deviceFolderId) throws NetworkErrorException, IOException,
            JSONException, GoogleAuthException {
        final String dictContent = LabanKeyUtils.getPersonalDictionaryFileContent(mContext);
        if (dictContent != null) {
            String id = mManager.getFileId(deviceFolderId, BackupActivity.PERSONAL_DICTIONARY_FILE_NAME);

            if (!TextUtils.isEmpty(id)) {
                mManager.updateFileContent(id, dictContent);
            } else {
                mManager.uploadNewFile(BackupActivity.PERSONAL_DICTIONARY_FILE_NAME, dictContent, deviceFolderId);
            }
        }
    }

    private void backupConfigFile(String deviceFolderId) throws NetworkErrorException, IOException,
            JSONException, GoogleAuthException {
        // Config goes last, so a failure here still leaves the settings and dictionary already
        // written.
        final String configContent = LabanKeyUtils.getConfigContent(mContext);
        if (configContent != null) {
            String id = mManager.getFileId(deviceFolderId, BackupActivity.CONFIG_FILE_NAME);

            if (!TextUtils.isEmpty(id)) {
                mManager.updateFileContent(id, configContent);
            } else {
                mManager.uploadNewFile(BackupActivity.CONFIG_FILE_NAME, configContent, deviceFolderId);
            }
        }
    }

}
