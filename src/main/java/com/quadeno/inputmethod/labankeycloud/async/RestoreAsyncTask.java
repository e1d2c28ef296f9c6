/*
 * Downloads the settings and personal dictionary backups from Drive in the background, writes them
 * into the app, then reports one success flag for each to a callback. Each restore method tries
 * this device's folder first. When the file there is missing or empty, it falls back to the first
 * other device folder under the root folder that has a non-empty copy. Settings are restored
 * before the dictionary, and an exception in the first step skips the second.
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
import java.util.List;

import org.json.JSONException;

public class RestoreAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * isException looks for these keys inside preference text, and a match anywhere in the content
     * counts.
     */
    public static String[] sRestoreExceptList = {
            "pref_user_settings_language",
            "suggestion_binary_is_checked_"
    };

    /**
     * These stay false unless the matching save helper reports success. The callback receives them
     * as they stand when the background work ends.
     */
    private boolean mRestorePrefsSuccess = false;
    private boolean mRestoreDictSuccess = false;
    private Context mContext;
    private DriveBackupManager mManager;
    private SharedPreferences mPref;
    private BackupActivity.RestoreCallBack mCallback;

    public RestoreAsyncTask(final Context context, final DriveBackupManager manager,
                            final SharedPreferences pref, BackupActivity.RestoreCallBack callback) {
        mContext = context;
        mManager = manager;
        mPref = pref;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With no stored device folder id or no manager, nothing is read and both flags remain
        // false.
        final String deviceFolderId = mPref.getString(BackupActivity.DEVICE_FOLDER_ID_PREF, null);

        if (deviceFolderId != null && mManager != null) {
            try {
                restoreSettingsPreference(deviceFolderId);
                restorePersonalDictionary(deviceFolderId);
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

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mCallback.restoreDone(mRestorePrefsSuccess, mRestoreDictSuccess);
    }

    private void restoreSettingsPreference(String deviceFolderId) throws NetworkErrorException,
            IOException, JSONException, GoogleAuthException {
        DriveBackupManager.DriveFileInfo result = mManager.getFileInformation(deviceFolderId,
                BackupActivity.PREFERENCE_FILE_NAME);
        if (result == null || TextUtils.isEmpty(result.content)) {
            // Get preference from other devices
            String rootFolderId = mPref.getString(BackupActivity.LABAN_KEY_FOLDER_ID_PREF, null);
            List<DriveBackupManager.DriveInfo> listChildren
                    = mManager.listChildren(rootFolderId, BackupActivity.DEVICE_FOLDER_PREFIX, true);
            // Folders are tried in listing order, skipping this device's own folder. The first
            // non-empty file ends the search; if none has content, the last entry looked at is
            // left in result.
            for (DriveBackupManager.DriveInfo child : listChildren) {
                if (!child.id.equals(deviceFolderId)) {
                    result = mManager.getFileInformation(child.id, BackupActivity.PREFERENCE_FILE_NAME);
                    if (result != null && !TextUtils.isEmpty(result.content)) {
                        break;
                    }
                }
            }
        }

        // Content found in any folder is handed to the save helper, whose return value becomes the
        // settings flag; if nothing is found, the flag stays false.
        if (result != null && !TextUtils.isEmpty(result.content)) {
            mRestorePrefsSuccess = LabanKeyUtils.savePreferenceFile(result.content, mContext);
        }
    }

    private void restorePersonalDictionary(String deviceFolderId) throws NetworkErrorException,
            IOException, JSONException, GoogleAuthException {
        DriveBackupManager.DriveFileInfo result = mManager.getFileInformation(deviceFolderId,
                BackupActivity.PERSONAL_DICTIONARY_FILE_NAME);
        if (result == null || TextUtils.isEmpty(result.content)) {
            // Get personal dictionary from other devices
            String rootFolderId = mPref.getString(BackupActivity.LABAN_KEY_FOLDER_ID_PREF, null);
            List<DriveBackupManager.DriveInfo> listChildren
                    = mManager.listChildren(rootFolderId, BackupActivity.DEVICE_FOLDER_PREFIX, true);
            // This is the same search as for settings, but for the dictionary file name.
            for (DriveBackupManager.DriveInfo child : listChildren) {
                if (!child.id.equals(deviceFolderId)) {
                    result = mManager.getFileInformation(child.id, BackupActivity.PERSONAL_DICTIONARY_FILE_NAME);
                    if (result != null && !TextUtils.isEmpty(result.content)) {
                        break;
                    }
                }
            }
        }

        if (result != null && !TextUtils.isEmpty(result.content)) {
            mRestoreDictSuccess = LabanKeyUtils.savePersonalDictionaryFile(result.content, mContext);
        }
    }

    /**
     * Returns true when the preference text contains any listed key as a substring, checked in
     * list order; null or empty text gives false without checking. For example, text holding
     * "pref_user_settings_language=x" matches the first entry.
     */
    public static boolean isException(String prefsContent) {
        if (!TextUtils.isEmpty(prefsContent)) {
            for (int i = 0; i < sRestoreExceptList.length; i++) {
                if (prefsContent.contains(sRestoreExceptList[i])) {
                    return true;
                }
            }
        }

        return false;
    }
}
