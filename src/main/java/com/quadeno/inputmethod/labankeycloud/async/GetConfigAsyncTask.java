/*
 * Fetches the config backup from Drive in the background and reports a display time for it to a
 * callback. getConfig looks in this device's folder first. If that file is missing or empty, it
 * falls back to the other device folders under the root folder, and the last file it looked at is
 * kept in mResult. onPostExecute then takes the time from the file's second line when that line is
 * marked, or else from the file's Drive modified date.
 */
package com.quadeno.inputmethod.labankeycloud.async;

import android.accounts.NetworkErrorException;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.quadeno.inputmethod.labankeycloud.DriveBackupManager;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class GetConfigAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * getConfig writes this on the background thread and onPostExecute reads it. It may hold an
     * entry with empty content if no folder had a usable config.
     */
    private DriveBackupManager.DriveFileInfo mResult = null;
    private DriveBackupManager mManager;
    private SharedPreferences mPref;
    private BackupActivity.GetConfigCallBack mCallback;

    public GetConfigAsyncTask(final DriveBackupManager manager, final SharedPreferences pref,
                              BackupActivity.GetConfigCallBack callback) {
        mManager = manager;
        mPref = pref;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final String deviceFolderId = mPref.getString(BackupActivity.DEVICE_FOLDER_ID_PREF, null);

        if (deviceFolderId != null) {
            try {
                getConfig(deviceFolderId);
                // True means the lookups ran without an exception, not that a config was found.
                return true;
            } catch (NetworkErrorException e) {
                e.printStackTrace();
            } catch (GoogleAuthException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        String time = null;

        if (result && mResult != null && mResult.content != null) {
            String[] lines = mResult.content.split("\\r?\\n");
            // A second line of the form "Time:abc" yields "abc". The five characters of the marker
            // are cut after trimming, so any space after the colon is kept.
            if (lines.length >= 2 && lines[1].trim().startsWith("Time:")) {
                time = lines[1].trim().substring(5);
            } else {
                try {
                    // Parse or index errors leave time null, and the callback still gets the
                    // result flag.
                    Date date = LabanKeyUtils.parseRFC3339Date(mResult.modifiedDate);
                    time = LabanKeyUtils.parseDate(date);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }


        mCallback.onResult(time, result);
    }

    private void getConfig(String deviceFolderId) throws NetworkErrorException, IOException,
            JSONException, GoogleAuthException {
        if (mManager != null) {
            mResult = mManager.getFileInformation(deviceFolderId, BackupActivity.CONFIG_FILE_NAME);
            if (mResult == null || TextUtils.isEmpty(mResult.content)) {
                String rootFolderId = mPref.getString(BackupActivity.LABAN_KEY_FOLDER_ID_PREF, null);
                List<DriveBackupManager.DriveInfo> listChildren
                        = mManager.listChildren(rootFolderId, BackupActivity.DEVICE_FOLDER_PREFIX, true);
                // Folders are tried in listing order, skipping this device's own folder, and the
                // first non-empty config wins.
                for (DriveBackupManager.DriveInfo child : listChildren) {
                    if (!child.id.equals(deviceFolderId)) {
                        mResult = mManager.getFileInformation(child.id, BackupActivity.CONFIG_FILE_NAME);
                        if (mResult != null && !TextUtils.isEmpty(mResult.content)) {
                            break;
                        }
                    }
                }
            }
        }
    }
}
