/*
 * Asks Drive in the background whether the item with the given id still exists and hands the
 * answer to a callback on the UI thread.
 */
package com.quadeno.inputmethod.labankeycloud.async;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.quadeno.inputmethod.labankeycloud.DriveBackupManager;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.IOException;

import org.json.JSONException;

public class CheckExitAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private DriveBackupManager mManager;
    private String mDriveId;
    private BackupActivity.CheckExistCallBack mCallback;

    public CheckExitAsyncTask(final DriveBackupManager manager, String driveId
            , BackupActivity.CheckExistCallBack callback) {
        mManager = manager;
        mDriveId = driveId;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mManager != null) {
            try {
                // Any caught failure, or a missing manager, is reported as false, so the callback
                // cannot tell a missing item from a failed check.
                return mManager.isExist(mDriveId);
            } catch (NetworkErrorException | IOException
                    | JSONException | GoogleAuthException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mCallback.onResult(result);
    }
}
