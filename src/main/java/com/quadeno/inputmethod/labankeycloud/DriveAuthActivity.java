/*
 * Runs Google sign-in as an activity started for a result. onCreate opens the account chooser,
 * limited to Google accounts, and the chosen name feeds tryAuthen. tryAuthen fetches a token in
 * the background using the scope stored under PREF_PERMISSION. On success it stores the account
 * and connected flag, refreshes UserInfo and UserAPI, then shows a toast and finishes. A
 * recoverable auth error opens the consent screen, whose OK result retries tryAuthen. The running
 * task sits in a static field so a recreated activity can show the progress dialog again, and
 * signOut undoes the stored sign-in state.
 */
package com.quadeno.inputmethod.labankeycloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.user.UserAPI;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.report.ReportLogUtils;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

public class DriveAuthActivity extends Activity {
    /**
     * Request code for the consent screen from UserRecoverableAuthException; an OK result retries
     * tryAuthen.
     */
    private final static int REQUEST_AUTHENTICATE = 1;
    /**
     * Public codes a caller can pass to startSignin; the activity's own chooser request uses
     * REQUEST_SIGNIN_EMAIL.
     */
    public final static int REQUEST_SIGNIN = 101;
    public final static int REQUEST_SIGNIN_COMMUNITY = 102;
    public final static int REQUEST_SIGNIN_PURCHASE = 106;
    public final static int REQUEST_SIGNIN_EMAIL = 107;

    /**
     * Static so it outlives activity recreation; onResume checks its status to show the dialog
     * again.
     */
    private static StatedAsyncTask<Void, Void, Void> sAuthenTask;
    private ProgressDialog mProgress;

    /**
     * Account name picked in the chooser; the background task reads it when fetching the token.
     */
    private String mAccount;
    private boolean mAuthenticating = false;

    public static void startSignin(Activity parent) {
        Intent intent = new Intent(parent, DriveAuthActivity.class);
        parent.startActivityForResult(intent, REQUEST_SIGNIN);
    }
    public static void startSignin(Activity parent, int requestCode) {
        Intent intent = new Intent(parent, DriveAuthActivity.class);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Order matters: the cloud preferences are wiped before UserInfo.clear, so the next UserInfo
     * instance finds no email and also sets the drive.file scope. Purchase records of the normal
     * type and the cached Drive token are cleared too, and UserHistoryBackupHelper is told last.
     */
    public static void signOut(Context context) {
        Config.deletePref(context);
        UserAPI.clear();
        UserInfo.clear();
        PrefUtils.setStringPreference(context, Config.PREF_PERMISSION, Config.APP_AUTH_SCOPE);

        //clear purchase information
        BillingHelper.clearPurChased(context, BillingHelper.TYPE_NORMAL);

        // clear all authen data
        DriveBackupManager.clear();

        UserHistoryBackupHelper.onSignedOut(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openGoogleAccounts();
    }

    private void openGoogleAccounts() {
        Intent googlePicker;
        try {
            final String[] allowAccountTypes = {
                    "com.google"
            };
            // Only accounts of type "com.google" are offered. With false, the chooser need not
            // prompt when there is a single candidate.
            googlePicker = AccountManager.newChooseAccountIntent(null, null, allowAccountTypes, false, null, null, null, null);
            startActivityForResult(googlePicker, REQUEST_SIGNIN_EMAIL);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Error: " + e, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The consent screen and the Play services error dialog (request code 1) both return here;
        // RESULT_OK retries with the same account.
        if (requestCode == REQUEST_AUTHENTICATE) {
            if (resultCode == RESULT_OK) {
                tryAuthen();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_SIGNIN_EMAIL) {
            if (resultCode == RESULT_OK) {
                mAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                tryAuthen();
            } else {
                finish();
            }
        } else {
            // Any other request code ends the activity.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (sAuthenTask != null && sAuthenTask.getStatus() == AsyncTask.Status.RUNNING) {
            showProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        // Dismissed on pause so the dialog is not left on a paused window; onResume shows it again
        // if the task is still running.
        dismissProgressDialog();
        super.onPause();
    }

    private void showProgressDialog() {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this, R.style.MyGoogleAuthenConnectingDialogStyle);
            mProgress.setMessage(getString(R.string.google_drive_connecting));
            mProgress.show();
        } else if (!mProgress.isShowing()) {
            mProgress.show();
        }
    }
    private void dismissProgressDialog() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            // Nulling the field makes the next show build a fresh dialog bound to the current
            // activity.
            mProgress = null;
        }
    }

    private void tryAuthen() {
        sAuthenTask = new StatedAsyncTask<Void, Void, Void> () {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("suppressProgressScreen", true);

                    String user = PrefUtils.getStringPreference(getApplicationContext(), Config.PREF_PERMISSION, Config.APP_AUTH_SCOPE);
                    String token = GoogleAuthUtil.getToken(DriveAuthActivity.this, mAccount, user, bundle);
                    // An empty token counts as a failure even though getToken did not throw.
                    if(TextUtils.isEmpty(token)) {
                        fail(new Exception());
                        return null;
                    }
                    // The account is stored before updateUserInfo because that method reads the
                    // email from this preference and chooses the stored scope from it.
                    Config.setStringPref(DriveAuthActivity.this, BackupActivity.ACCOUNT_AUTHEN_PREF, mAccount);
                    Config.setBooleanPref(DriveAuthActivity.this, BackupActivity.GG_DRIVE_CONNECTED_PREF, true);
                    UserInfo.getInstance(getApplicationContext()).updateUserInfo();
                    UserAPI.getInstance(DriveAuthActivity.this.getApplicationContext()).syncUserInfo();
                } catch (Exception e) {
                    fail(e);
                    return null;
                }

                // Logging failures are swallowed so they cannot turn a completed sign-in into a
                // failure.
                try {
                    ReportLogUtils.writeSettingsLog(getApplicationContext(), Config.getSharePrefs(getApplicationContext()), BackupActivity.GG_DRIVE_CONNECTED_PREF);
                } catch (Exception ignored) {
                }

                return null;
            }

            @Override
            public void onSuccess(Void result) {
                Toast.makeText(DriveAuthActivity.this, R.string.cloud_sign_in_success, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                finish();
                // Runs after finish, with the activity passed as context.
                UserHistoryBackupHelper.onSignedIn(DriveAuthActivity.this);
            }

            @Override
            public void onFailed(Throwable e) {
                dismissProgressDialog();
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    GooglePlayServicesAvailabilityException availabilityException = (GooglePlayServicesAvailabilityException) e;
                    // The literal 1 equals REQUEST_AUTHENTICATE, so the result of the dialog's
                    // resolution screen takes that branch of onActivityResult.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(availabilityException.getConnectionStatusCode(),
                            DriveAuthActivity.this, 1);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    UserRecoverableAuthException recoverableException = (UserRecoverableAuthException) e;
                    // The activity stays open; when the consent screen returns, onActivityResult
                    // retries or finishes.
                    startActivityForResult(recoverableException.getIntent(), REQUEST_AUTHENTICATE);
                } else {
                    // Any other error shows its message and closes the activity.
                    Toast.makeText(DriveAuthActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

        };
        sAuthenTask.executeParallel();
    }
}
