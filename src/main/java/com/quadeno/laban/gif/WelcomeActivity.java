/*
 * Entry screen that makes sure a stored login token and the CAMERA permission are in place, then
 * uploads the captured photo as a face. onCreate fetches a token in the background when a login is
 * recorded but no token is stored yet. The camera button repeats that check, and shows an error
 * and retries the fetch instead of opening the camera. Both startCheckCameraPermission and
 * onRequestPermissionsResult open CameraActivity. onActivityResult turns the returned file path
 * into a Face and uploads it off the main thread. On success it marks setup done and replaces the
 * task with MainActivity.
 */
package com.quadeno.laban.gif;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.LoginManager;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class WelcomeActivity extends TransitionActivity {
    /**
     * Request code for CameraActivity; onActivityResult acts only on this code, and only when the
     * result is RESULT_OK.
     */
    private static final int REQUEST_TAKE_NEW_PHOTO = 1;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to route
     * the camera grant result.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 7;
    TextView btnOpenCamera;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // A token fetch starts here only when the device is online, a login is recorded and no
        // token is stored. The fetch runs asynchronously, so the token can still be missing when
        // the user first taps the button below.
        if (NetworkUtils.isNetworkConnected(this) && LoginManager.hasLoginZalo(this)) {
            String zaloToken = LoginManager.getString(this, LoginManager.LOGIN_ZALO_TOKEN_PREF);
            if (zaloToken == null) {
                // The OAuth code is read now and handed to the task, which exchanges it for a
                // token off the main thread.
                new DoGetTokenZalo(ZaloSDK.Instance.getOAuthCode()).execute();
            }
        }
        btnOpenCamera = (TextView) findViewById(R.id.btn_open_camera);
        btnOpenCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users with no recorded login go straight to the permission check. A recorded
                // login with no stored token blocks the camera, shows a server-error toast and
                // retries the fetch, so a later tap succeeds once onPostExecute has saved the
                // token.
                if (LoginManager.hasLoginZalo(WelcomeActivity.this)) {
                    String zaloToken = LoginManager.getString(WelcomeActivity.this, LoginManager.LOGIN_ZALO_TOKEN_PREF);
                    if (zaloToken == null) {
                        Toast.makeText(WelcomeActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
                        new DoGetTokenZalo(ZaloSDK.Instance.getOAuthCode()).execute();
                        return;
                    }
                }
                startCheckCameraPermission();
            }
        });

    }

    /**
     * Of the four callbacks implemented here, a first ask and a previous denial both show the
     * system prompt. A disabled permission shows a guide to the app settings page, and an existing
     * grant opens the camera directly.
     */
    public void startCheckCameraPermission() {
        PermissionUtil.checkPermission(this, Manifest.permission.CAMERA,
                new PermissionUtil.PermissionAskListener() {
                    @Override
                    public void onPermissionAsk() {
                        ActivityCompat.requestPermissions(WelcomeActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied() {
                        ActivityCompat.requestPermissions(WelcomeActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA);
                    }

                    @Override
                    public void onPermissionDisabled() {
                        // The check reads the system locale, not the app's resources locale. For
                        // language "vi" it formats permission_force_camera with labels in that
                        // language; all other languages format permission_force with English
                        // labels for the settings path.
                        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi")) {
                            showGuideOpenSetting(getResources().getString(R.string.permission_force_camera, "Quyền/Cho phép", "Máy ảnh"));
                        } else {
                            showGuideOpenSetting(getResources().getString(R.string.permission_force, "Permissions", "Camera"));
                        }
                    }

                    @Override
                    public void onPermissionGranted() {
                        // The photo result comes back to onActivityResult under
                        // REQUEST_TAKE_NEW_PHOTO.
                        startActivityForResult(new Intent(WelcomeActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
                    }
                });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the camera request code is handled; any other code falls through the switch with no
        // action.
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA:
                // Any exception while reading the result is caught and printed, not rethrown. This
                // includes reading grantResults[0] from an empty array, which the platform passes
                // when the request is interrupted.
                try {
                    // Any other result shows the denial message.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (grantResults.length > 0) {
                            startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
                        }
                    } else {
                        showMessageAndFinish(getResources().getString(R.string.permission_camera));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Builds a CustomDialog from dialog_open_setting with mess as its text and the camera drawable
     * as its icon. Its button opens this app's system details page, where the permission can be
     * turned back on, then dismisses the dialog.
     */
    private void showGuideOpenSetting(String mess) {
        final CustomDialog customDialog = new CustomDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_open_setting, null);
        customDialog.setCustomContentView(view);

        TextView tvText = view.findViewById(R.id.tvSum);
        tvText.setText(mess);

        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera));

        Button btnDone = view.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // Starts the settings screen with NEW_TASK, so it opens as a separate task rather
                // than on top of this activity's stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                customDialog.dismiss();
            }
        });
        customDialog.show();

    }

    /**
     * Shows mess in a dialog styled with PermissionDialogTheme. The positive button has an empty
     * listener, so tapping it only closes the dialog.
     */
    private void showMessageAndFinish(String mess) {
        new AlertDialog.Builder(this, R.style.PermissionDialogTheme)
                .setMessage(mess)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled camera results are ignored and the user stays on this screen.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_NEW_PHOTO:
                    final Face face = new Face();
                    // CameraActivity returns the captured image as a local file path in
                    // EXTRA_TAKEN_IMAGE_PATH, which is wrapped as a UrlImage on the new Face. The
                    // code reads data without a null check whenever the result is RESULT_OK.
                    String filepath = data.getStringExtra(CameraActivity.EXTRA_TAKEN_IMAGE_PATH);
                    face.image = new Image.UrlImage(filepath);
                    StatedAsyncTask<Face, Void, Void> task = new StatedAsyncTask<Face, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            // onPreExecute runs on the main thread, so the loading overlay is
                            // visible before the upload starts; onFailed and onSuccess both hide
                            // it again.
                            WelcomeActivity.this.findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected Void doInBackground(Face... faces) {
                            try {
                                // The third argument is passed as null. Each of the three checked
                                // exceptions goes to fail with its cause, and onFailed below tells
                                // APIException apart from the rest.
                                StickerAPI.uploadNewFace(WelcomeActivity.this, faces[0], null);
                            } catch (APIException e) {
                                fail(e);
                            } catch (IOException e) {
                                fail(e);
                            } catch (JSONException e) {
                                fail(e);
                            }
                            return null;
                        }

                        @Override
                        public void onFailed(Throwable e) {
                            WelcomeActivity.this.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                            // An APIException shows the server-error message; IO and JSON failures
                            // both show the no-connection message.
                            if (e instanceof APIException) {
                                Toast.makeText(WelcomeActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(WelcomeActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

                            }
                        }

                        @Override
                        public void onSuccess(Void aVoid) {
                            WelcomeActivity.this.findViewById(R.id.layout_loading).setVisibility(View.GONE);
                            // Setup is recorded through MainActivity before this screen closes.
                            // NEW_TASK combined with CLEAR_TASK then starts MainActivity as the
                            // only activity in a fresh task, so back cannot return to the welcome
                            // screen.
                            MainActivity.markStickerSetup(WelcomeActivity.this);
                            WelcomeActivity.this.finish();
                            Intent intent = new Intent();
                            intent.setClass(WelcomeActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }

                    };
                    task.execute(face);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity stays
        // on top of its task.
        moveTaskToBack(true);
    }

    /**
     * Exchanges an OAuth code for a token in doInBackground. onPostExecute then stores the token
     * on the main thread.
     */
    private class DoGetTokenZalo extends AsyncTask<Void, List<? extends String>, Void> {
        private String oathCode;
        private String token;

        public DoGetTokenZalo(String oathCode) {
            this.oathCode = oathCode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Failures are only printed and leave token null, so nothing is saved and the next
                // tap or onCreate starts another attempt.
                token = StickerAPI.getZaloToken(WelcomeActivity.this, oathCode);
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null or empty token is not saved, which leaves the stored value unchanged and
            // keeps the camera button retrying.
            if (!TextUtils.isEmpty(token)) {
                LoginManager.saveLoginPref(WelcomeActivity.this, LoginManager.LOGIN_ZALO_TOKEN_PREF, token);
            }
        }
    }
}
