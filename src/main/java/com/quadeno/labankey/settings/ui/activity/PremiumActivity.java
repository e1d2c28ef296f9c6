/*
 * Presents the premium upgrade screen, where the upgrade button starts a purchase through a
 * BillingHelper that is connected in onStart and released in onStop. The underlined sign-in text
 * leads to account sign-in, but only once a device id has been stored. If no id is stored, the
 * READ_PHONE_STATE flow runs first, through PermissionUtil's callbacks or the system dialog
 * answered in onRequestPermissionsResult, and on grant the id is saved and sign-in starts. Results
 * arriving in onActivityResult recheck the purchase, and a confirmed premium state shows a success
 * dialog whose closing always finishes the activity.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.customviews.NewRobotoTextView;
import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankey.LabanKeyApp;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankey.themestore.model.EventBase;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.inputmethod.labankeycloud.DriveAuthActivity;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.io.IOException;

public class PremiumActivity extends TransitionActivity implements View.OnClickListener {

    /**
     * Built once in onCreate and shared by the upgrade click and onResultSignin, which both call
     * buy with the same product id.
     */
    public BillingHelper mBillingHelper;
    /**
     * Fixed category id returned by getCategoryPremiumId and put into the event that opens the
     * premium theme category after a new purchase.
     */
    private static final String CATEGORY_PREMIUM_ID = "0";
    private TextView mTvSignIn;
    private Button mBtnUpgrade;

    /**
     * Started with startActivity rather than for a result, so nothing from this screen is reported
     * back to the caller.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PremiumActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the settings language already
        // applied.
        SettingsValues.setupSettingsLanguage(this);
        setContentView(R.layout.activity_premium);
        mBillingHelper = new BillingHelper(this);
        // An empty title keeps the toolbar installed in initView from showing any title text.
        setTitle("");
        initView();
    }

    private void initView() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }
        mBtnUpgrade = findViewById(R.id.btnUpgrade);
        mBtnUpgrade.setOnClickListener(this);
        mTvSignIn = findViewById(R.id.tvSignIn);
        mTvSignIn.setOnClickListener(this);
        // The span covers the whole label, from index 0 to its length, so the sign-in text appears
        // fully underlined.
        SpannableString content = new SpannableString(getString(R.string.upgraded));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTvSignIn.setText(content);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting on every start and releasing on every stop keeps the billing connection open
        // only while the screen is visible, which is when buy can be triggered.
        if (mBillingHelper != null)
            mBillingHelper.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBillingHelper != null)
            mBillingHelper.release();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The back arrow set in initView arrives as android.R.id.home and closes the screen, but
        // the call still falls through to the superclass for its result.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnUpgrade) {
            mBillingHelper.buy("labankey_premium_upgrade", this);
        } else if (id == R.id.tvSignIn) {
            // A null stored id means none has been saved yet, so the permission flow must run
            // before sign-in; any non-null id goes straight to sign-in.
            String imeiID = Installation.imeiId(this);
            if (imeiID == null) {
                startCheckIMEIPermission();
            } else
                DriveAuthActivity.startSignin(this);
        }
    }

    public void startCheckIMEIPermission() {
        // PermissionUtil reports the permission state through these callbacks: the two explain
        // cases lead to the system request, the disabled case can only send the user to app
        // settings, and only the granted case captures the id and starts sign-in here.
        PermissionUtil.checkPermission(PremiumActivity.this, Manifest.permission.READ_PHONE_STATE, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                showMessageRequest(getResources().getString(R.string.permission_imei));
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                showMessageRequest(getResources().getString(R.string.permission_imei));
            }

            @Override
            public void onPermissionDisabled() {
                // When the system language is "vi", Vietnamese labels for the settings entries are
                // inserted into the message; otherwise the English labels Permissions and Phone
                // are used.
                if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi")) {
                    showGuideOpenSetting(getResources().getString(R.string.permission_imei_force, "Quyền/Cho phép", "Điện thoại"));
                } else {
                    showGuideOpenSetting(getResources().getString(R.string.permission_imei_force, "Permissions", "Phone"));
                }
            }

            @Override
            public void onPermissionGranted() {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = telephonyManager.getDeviceId();
                // getDeviceId may return null, so the secure ANDROID_ID is used instead; the
                // chosen id is kept in LabanKeyApp.sDeviceId and written through Installation.
                if (deviceId == null) {
                    deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
                LabanKeyApp.sDeviceId = deviceId;
                // A failed write is only printed, and sign-in still starts with the id held in
                // memory.
                try {
                    Installation.writeImeiFile(PremiumActivity.this, deviceId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                DriveAuthActivity.startSignin(PremiumActivity.this);
            }

        });
    }

    /**
     * The dialog offers only an approve button; leaving it any other way sends no permission
     * request, so no result arrives in onRequestPermissionsResult.
     */
    private void showMessageRequest(String title) {
        new AlertDialog.Builder(PremiumActivity.this, R.style.PermissionDialogTheme)
                .setMessage(title)
                .setPositiveButton(R.string.permission_approve, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // request code 6 is handled in onRequestPermissionsResult
                        ActivityCompat.requestPermissions(PremiumActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                6);
                    }
                }).show();
    }

    /**
     * Used when the app can no longer ask for the permission itself, so the only route left is the
     * app's system details page, addressed by a package URI built from getPackageName.
     */
    private void showGuideOpenSetting(String message) {
        final CustomDialog customDialog = new CustomDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        customDialog.setCustomContentView(view);
        NewRobotoTextView tvText = view.findViewById(R.id.tvSum);
        tvText.setText(message);
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.storage));
        Button btnDone = (Button) view.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // The settings page is opened in its own task instead of on top of this activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only code 6, the code sent from showMessageRequest, is handled. A grant repeats the same
        // id capture as onPermissionGranted and then starts sign-in, while a denial only logs a
        // counter event.
        switch (requestCode) {
            case 6: {
                try {
                    // If grantResults is empty, indexing it throws, and the outer catch prints the
                    // exception with no other action.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        CounterLogger.log(this, "pms_id_acpt");
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String deviceId = telephonyManager.getDeviceId();
                        if (deviceId == null) {
                            deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        }
                        LabanKeyApp.sDeviceId = deviceId;
                        try {
                            Installation.writeImeiFile(this, deviceId);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DriveAuthActivity.startSignin(PremiumActivity.this);
                    } else {
                        CounterLogger.log(this, "pms_id_deny");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 rechecks the purchase and shows the new-purchase dialog only if premium is now
        // active. Codes 101 and 106 both mean sign-in has returned, and 106 is the code passed by
        // showDialogSignIn.
        switch (requestCode) {
            case 100:
                BillingHelper.recheckPurchase(this, new Runnable() {
                    @Override
                    public void run() {
                        // The recheck callback is moved onto the UI thread before the dialog is
                        // built and shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (BillingHelper.isPremium(getApplicationContext())) {
                                    showDialogUpgradeSuccess(true);
                                }
                            }
                        });
                    }
                });
                break;
            case 101:
                onResultSignin();
                break;
            case 106:
                onResultSignin();
                break;
        }
    }

    /**
     * Acts only if the user is now signed in. An existing premium purchase is treated as a restore
     * and shown with the non-new form of the dialog; otherwise the purchase flow starts.
     */
    private void onResultSignin() {
        if (UserInfo.getInstance(this).isSignIn()) {
            BillingHelper.recheckPurchase(this, new Runnable() {
                @Override
                public void run() {
                    if (BillingHelper.isPremium(PremiumActivity.this)) {
                        showDialogUpgradeSuccess(false);
                    } else {
                        mBillingHelper.buy("labankey_premium_upgrade", PremiumActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Asks for sign-in before buying, and its result comes back under code 106, which
     * onActivityResult handles the same way as 101.
     */
    private void showDialogSignIn() {
        final CustomDialog customDialog = new CustomDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_user, null);
        Button btnSignin = view.findViewById(R.id.btnSignin);
        TextView tvMessage = view.findViewById(R.id.tvSum);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.signin_to_purchase));
        tvMessage.setVisibility(View.GONE);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DriveAuthActivity.startSignin(PremiumActivity.this, 106);
                customDialog.dismiss();
            }
        });
        customDialog.setCustomContentView(view);
        customDialog.show();
    }

    /**
     * A true isNewPurchase keeps the layout's default texts, and its button then opens the theme
     * store on the premium category. A false value hides the summary, shows the restore title and
     * a Done label, and the button only closes the screen.
     */
    private void showDialogUpgradeSuccess(final boolean isNewPurchase) {
        final CustomDialog customDialog = new CustomDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_upgrade_premium_success, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvSum = view.findViewById(R.id.tvSum);
        Button btn = view.findViewById(R.id.btnDownload);
        if (!isNewPurchase) {
            tvSum.setVisibility(View.INVISIBLE);
            tvTitle.setText(getString(R.string.restore_premium_success));
            btn.setText(getString(R.string.done));
        }
        // The button finishes the activity and dismisses the dialog before any navigation. The
        // dismiss listener below calls finish as well, so every way of closing this dialog ends
        // the screen.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PremiumActivity.this.finish();
                customDialog.dismiss();
                if (isNewPurchase) {
                    // The event carries the id from CATEGORY_PREMIUM_ID, the premium theme name
                    // and type 4, and is passed to ThemeSettingsActivity as a serialized extra.
                    EventBase eventBase = new EventBase();
                    eventBase.setObjectId(getCategoryPremiumId());
                    eventBase.setObjectName(getString(R.string.premium_theme));
                    eventBase.setType(4);
                    //open theme store premium
                    Intent intent = new Intent(PremiumActivity.this, ThemeSettingsActivity.class);
                    intent.putExtra("ThemeSlideActivity.EXTRA_EVENT", eventBase);
                    PremiumActivity.this.startActivity(intent);
                }
            }
        });
        customDialog.setCustomContentView(view);
        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                PremiumActivity.this.finish();
            }
        });
        customDialog.show();
    }

    public String getCategoryPremiumId() {
        return CATEGORY_PREMIUM_ID;
    }
}
