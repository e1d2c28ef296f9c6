/*
 * Runs the first-launch setup screen: a ViewPager whose pages are the activity's own layout
 * children walks the user through enabling this keyboard as a system input method, making it the
 * default, picking a theme and signing in. The enabled and default flags are read from the system
 * in onCreate and again each time the window regains focus, and setStepDependsOnActivatedStatus
 * turns them into page moves, posted with a delay through the main-thread handler. A
 * shared-preferences flag set on the theme page shrinks later launches to the two activation
 * pages. Sign-in first needs a stored device id, obtained through a phone-state permission flow
 * whose request code 6 links the rationale dialog to onRequestPermissionsResult.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.customviews.FixedGridView;
import com.quadeno.customviews.NewRobotoTextView;
import com.quadeno.inputmethod.labankey.DemoKeyboard;
import com.quadeno.inputmethod.labankey.ImfUtils;
import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankey.LabanKeyApp;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.SubtypeSwitcher;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.view.CirclePageIndicator;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.inputmethod.labankeycloud.DriveAuthActivity;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.io.IOException;
import java.util.Locale;

/**
 * This activity show Laban Key logo and some steps for the user, use must finish these step
 * to make Laban Key ready to use.
 * Step 1: User has to enable Laban Key as system IME => go to IMEs list to enable
 * Step 2: User has to set default IME => go to default IME list popup to choose
 * Step 3: User can choose a keyboard theme or skip
 */
public class ActivateLabanKeyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Delay in milliseconds before an automatic page move or before the input method picker opens.
     */
    private static final int TIME_DELAY_MOVE_TO_NEXT_STEP = 500;
    /**
     * Preference key set once the theme page has been reached; while true, the pager gets only the
     * enable and default pages.
     */
    private static final String PREF_SETUP_SHOWN = "PREF_SETUP_SHOWN";
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private TextView mLanguageSwitcher, mSkipTextView;
    private Button mEnableBtn, mSetDefaultBtn, mLoginBtn;
    private CustomDialog mRequestEnableImeDialog, mImportSettingsDialog;
    private Handler mHandler;
    /**
     * Refreshed by getLabanKeyImeSystemStatus; the default flag is only updated while the enabled
     * flag is true, so it is only meaningful when the enabled flag is true.
     */
    private boolean mLabanKeyIsEnabled, mLabanKeyIsDefaultIme;
    /**
     * Set when a theme tile is clicked and read by onUserExit to log a theme change when the user
     * leaves.
     */
    private boolean mThemeChanged = false;
    private TextView mFirstStepTitle, mFirstStepContent, mSecondStepTitle, mSecondStepContent, mForthStepTitle;
    private SharedPreferences mPrefs;
    /**
     * Both are created lazily by showDemoKeyboard and reused for the life of the activity.
     */
    private DemoKeyboard mDemoKeyboard;
    private SettingsValues mCurrentSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applying Custom Language
        SettingsValues.setupSettingsLanguage(this);
        mHandler = new Handler(Looper.getMainLooper());
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before setupUI, which uses the enabled and default flags to pick the first page
        // shown.
        getLabanKeyImeSystemStatus();
        setContentView(R.layout.activity_activate_laban_key);
        setupUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialogs belong to this window, so they are closed when the activity leaves the
        // foreground and are not left showing over another screen.
        safeDismissDialog(mRequestEnableImeDialog);
        safeDismissDialog(mImportSettingsDialog);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Check enable & default keyboard status every time activity gained focus
        if (hasFocus) {
            // Focus returns after the user comes back from the system input method settings or
            // closes the picker, so this is where a finished step is noticed and the pager moves
            // on.
            getLabanKeyImeSystemStatus();
            setStepDependsOnActivatedStatus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the demo keyboard if it is visible; only when nothing was hidden does
        // it leave the screen and log any theme change.
        if (!hideDemoKeyboard()) {
            super.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            onUserExit();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.languageSwitcher) {
            changeLanguage();
        } else if (id == R.id.skipStep) {
            skipStep();
        } else if (id == R.id.enableBtn) {
            // When the step is already done, the button just re-runs the step logic so the pager
            // moves on instead of opening settings again.
            if (!mLabanKeyIsEnabled) {
                // Enable Laban Key IME
                requestEnableLabanKeyIme();
            } else {
                setStepDependsOnActivatedStatus();
            }
        } else if (id == R.id.setDefaultBtn) {
            if (!mLabanKeyIsDefaultIme) {
                // Set Laban Key default IME
                requestUserChooseLabanKeyAsDefaultIme();
            } else {
                setStepDependsOnActivatedStatus();
            }
        } else if (id == R.id.loginBtn) {
            showDialogUserInfo();
        }

    }


    public void startCheckIMEIPermission() {
        // PermissionUtil calls back into exactly one of the listener methods below, depending on
        // whether the permission is new, was denied before, was permanently disabled, or is
        // already granted.
        PermissionUtil.checkPermission(ActivateLabanKeyActivity.this,
                Manifest.permission.READ_PHONE_STATE, new PermissionUtil.PermissionAskListener() {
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
                        // The system locale is used here rather than the app's chosen language,
                        // because the labels must match what the system settings screen shows.
                        if (Resources.getSystem().getConfiguration().locale
                                .getLanguage().equals("vi")) {
                            // The Vietnamese labels are the names of the permission entries on the
                            // app details screen, substituted into the guidance string.
                            showGuideOpenSetting(getResources().getString(
                                    R.string.permission_imei_force,
                                    "Quyền/Cho phép", "Điện thoại"));
                        } else {
                            showGuideOpenSetting(getResources().getString(
                                    R.string.permission_imei_force, "Permissions", "Phone"));
                        }
                    }

                    @Override
                    public void onPermissionGranted() {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // When the telephony id is null, the secure ANDROID_ID setting is used
                        // instead, so a non-null id is normally stored and written.
                        String deviceId = telephonyManager.getDeviceId();
                        if (deviceId == null) {
                            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        LabanKeyApp.sDeviceId = deviceId;

                        // A failed file write is only printed; the in-memory id is already set and
                        // sign-in still starts.
                        try {
                            Installation.writeImeiFile(ActivateLabanKeyActivity.this, deviceId);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DriveAuthActivity.startSignin(ActivateLabanKeyActivity.this);
                    }
                }
        );
    }

    private void showMessageRequest(String message) {
        // The dialog has only an approve button; it triggers the system permission prompt, and its
        // request code 6 is the case handled in onRequestPermissionsResult.
        new AlertDialog.Builder(this, R.style.PermissionDialogTheme)
                .setMessage(message)
                .setPositiveButton(R.string.permission_approve,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ActivateLabanKeyActivity.this,
                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                        6);
                            }
                        })
                .show();
    }

    private void showGuideOpenSetting(String message) {
        final CustomDialog customDialog = new CustomDialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        customDialog.setCustomContentView(dialogView);

        NewRobotoTextView tvText = (NewRobotoTextView) dialogView.findViewById(R.id.tvSum);
        tvText.setText(message);

        ImageView imageView = (ImageView) dialogView.findViewById(R.id.ivIcon);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.storage));
        Button btnDone = (Button) dialogView.findViewById(R.id.btn_open_settings);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own details page in system settings, built from a package URI,
                // so the user can turn the permission back on by hand.
                Intent uninstallIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(uninstallIntent);
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }


    /**
     * init UI element, add behavior for them (listener)
     */
    private void setupUI() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mLanguageSwitcher = (TextView) findViewById(R.id.languageSwitcher);
        mSkipTextView = (TextView) findViewById(R.id.skipStep);
        mEnableBtn = (Button) findViewById(R.id.enableBtn);
        mSetDefaultBtn = (Button) findViewById(R.id.setDefaultBtn);
        mLoginBtn = (Button) findViewById(R.id.loginBtn);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mFirstStepTitle = (TextView) findViewById(R.id.firstContentTitleTextView);
        mFirstStepContent = (TextView) findViewById(R.id.firstContentTextView);
        mSecondStepTitle = (TextView) findViewById(R.id.secondStepTitleTextView);
        mSecondStepContent = (TextView) findViewById(R.id.secondStepContentTextView);
        mForthStepTitle = (TextView) findViewById(R.id.forthStepTitleTextView);

        mEnableBtn.setOnClickListener(this);
        mSetDefaultBtn.setOnClickListener(this);
        mLanguageSwitcher.setOnClickListener(this);
        mSkipTextView.setOnClickListener(this);
        mLoginBtn.setOnClickListener(this);

        // The switcher shows the language the user can switch to: when the stored language is vi,
        // or unset and so defaulting to vi, it offers English.
        if (mPrefs.getString("pref_user_settings_language", "vi")
                .equals("vi")) {
            mLanguageSwitcher.setText(getApplicationContext().getString(
                    R.string.settings_language_english));
        } else {
            mLanguageSwitcher.setText(getApplicationContext().getString(
                    R.string.settings_language_vietnamese));
        }
        // Maximize the number of off-screen pages so that no step page is destroyed
        mPager.setOffscreenPageLimit(9001);
        // These steps just shown one time
        if (isSetupShown()) {
            mPager.setAdapter(new StepPagerAdapter().promptActiveKeyboardOnly());
        } else {
            mPager.setAdapter(new StepPagerAdapter());
        }

        // When both flags are already true no jump is made here; the pager stays on its first page
        // until the focus callback calls setStepDependsOnActivatedStatus and moves on.
        if (!mLabanKeyIsEnabled) {
            // Jump to step № 1: Enable Laban Key
            mPager.setCurrentItem(0, false);
        } else if (!mLabanKeyIsDefaultIme) {
            Intent params = getIntent();
            // When launched with the CALL_FROM_MONITOR_SERVICE extra, the move to the default step
            // is animated after 750 ms so the user sees the change; otherwise it jumps there at
            // once.
            if (params != null && params.getExtras() != null
                    && params.getExtras().getBoolean("CALL_FROM_MONITOR_SERVICE", false)) {
                moveToStep(1, 750, true);
            } else {
                // Jump to step № 2: Set default IME
                mPager.setCurrentItem(1, false);
            }

        }
        // The listener is added after the first-page jumps above, so those jumps do not trigger
        // its page logic.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    // A user who already has an email stored has no need for the login step, so
                    // skipStep runs; it is the last page, so this leads to the main settings.
                    case StepPagerAdapter.PROMOTE_LOGIN_STEP_POS:
                        if (TextUtils.isEmpty(UserInfo.getInstance(ActivateLabanKeyActivity.this)
                                .getEmail())) {
                            mSkipTextView.setVisibility(View.VISIBLE);
                            mSkipTextView.setText(R.string.skip_step);
                        } else {
                            skipStep();
                        }
                        break;
                    case StepPagerAdapter.SET_THEME_STEP_POS:
                        // Reaching the theme page marks setup as shown, so later launches use the
                        // shortened two-page pager; the skip text now reads as a done button.
                        markSetupShown();
                        mSkipTextView.setVisibility(View.VISIBLE);
                        mSkipTextView.setText(R.string.label_done_key);
                        break;
                    default:
                        // The activation pages have no skip option, since they can only be left
                        // once their condition is met.
                        if (mSkipTextView.getVisibility() == View.VISIBLE) {
                            mSkipTextView.setVisibility(View.GONE);
                        }
                }
            }

        });

        mIndicator.setViewPager(mPager);
        mIndicator.untouchable();
        /* Hide to ensure skip text view don't make our design broken */
        mSkipTextView.setVisibility(View.GONE);
        /* Setting setting values for keyboard theme to ensure it shall be shown at current values */
        setupThemeSelector();
    }

    private void getLabanKeyImeSystemStatus() {
        // A non-null result means this keyboard is among the enabled input methods; its id is then
        // compared with the system's current default input method setting.
        InputMethodInfo imi = ImfUtils.checkIfThisImeEnabled(this);
        mLabanKeyIsEnabled = imi != null;
        if (mLabanKeyIsEnabled) {
            mLabanKeyIsDefaultIme = imi.getId().equals(
                    Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.DEFAULT_INPUT_METHOD));
        }
    }

    /**
     * User has to step forward sequentially.
     * The step can only be skipped when the conditions corresponding to the step is satisfied.
     */
    private void setStepDependsOnActivatedStatus() {
        // Worked cases: disabled jumps to page 0 without animation; enabled but not default moves
        // to page 1; both true with a 2-page pager finishes to the main settings; with the full
        // pager, pages 0 or 1 move to the login page, the login page moves to the theme page once
        // a Google account is connected, and the theme page stays.
        if (mLabanKeyIsEnabled) {
            if (mLabanKeyIsDefaultIme) {
                /* Only the activation steps are shown */
                if (mPager.getAdapter().getCount() == 2) {
                    navigateToMainSettings();
                    showMessage(R.string.finish_setup);
                } else {
                    switch (mPager.getCurrentItem()) {
                        case StepPagerAdapter.SET_THEME_STEP_POS:
                            break;
                        case StepPagerAdapter.PROMOTE_LOGIN_STEP_POS:
                            if (LabanKeyUtils.isUserGoogleAccountConnected(this)) {
                                moveToStep(StepPagerAdapter.SET_THEME_STEP_POS, TIME_DELAY_MOVE_TO_NEXT_STEP, true);
                            }
                            break;
                        default:
                            /* Move to login promote step first */
                            moveToStep(StepPagerAdapter.PROMOTE_LOGIN_STEP_POS, TIME_DELAY_MOVE_TO_NEXT_STEP, true);
                    }
                }
            } else {// LabanKey Is Enabled But Not Default
                if (mPager.getCurrentItem() != StepPagerAdapter.SET_DEFAULT_STEP_POS) {
                    moveToStep(StepPagerAdapter.SET_DEFAULT_STEP_POS, TIME_DELAY_MOVE_TO_NEXT_STEP, true);
                }
            }
        } else {// LabanKey Is Disabled
            if (mPager.getCurrentItem() != StepPagerAdapter.ENABLE_STEP_POS) {
                // No delay and no animation, since the user must go back and has not finished
                // anything.
                moveToStep(StepPagerAdapter.ENABLE_STEP_POS, 0, false);
            }
        }
    }

    /**
     * Move to requested step
     * @param step      requires step to move, ensuring the correct of this parameter from calling pointcuts
     *                  to haven't any error check
     * @param delayTime delay in milliseconds before moving
     * @param useAnim   whether the page change is animated
     */
    private void moveToStep(final int step, final int delayTime, final boolean useAnim) {
        // The handler is null only before onCreate assigns it; in that case the page is set at
        // once.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPager.setCurrentItem(step, useAnim);
                }
            }, delayTime);
        }else{
            mPager.setCurrentItem(step, useAnim);
        }
    }

    private void requestEnableLabanKeyIme() {
        // The old dialog is closed before a new one replaces the reference, so only one is shown
        // and onPause can still dismiss the current one.
        if (mRequestEnableImeDialog != null && mRequestEnableImeDialog.isShowing()) {
            mRequestEnableImeDialog.dismiss();
            mRequestEnableImeDialog = null;
        }
        mRequestEnableImeDialog = LabanKeyUtils.requestEnableLabankeyAndAutoBackToSettingsActivity(this);
    }

    private void requestUserChooseLabanKeyAsDefaultIme() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The handler is bound to the calling thread's looper; this runs from a click, so the
            // picker is opened on the main thread after the delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    imm.showInputMethodPicker();
                }
            }, TIME_DELAY_MOVE_TO_NEXT_STEP );
        }
    }

    private boolean isSetupShown() {
        return mPrefs.getBoolean(PREF_SETUP_SHOWN, false);
    }

    private void markSetupShown() {
        mPrefs.edit().putBoolean(PREF_SETUP_SHOWN, true).apply();
    }

    /**
     * Only request code 6, issued by the rationale dialog, is handled; other codes fall through
     * the switch and are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 6:
                try {
                    // An empty result array, as when a request is interrupted, throws here and
                    // lands in the outer catch, so it is neither granted nor logged as denied.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Logs a counter event, then repeats the same device id and sign-in
                        // sequence as the granted branch of startCheckIMEIPermission.
                        CounterLogger.log(ActivateLabanKeyActivity.this,
                                "pms_id_acpt");
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        String deviceId = telephonyManager.getDeviceId();
                        if (deviceId == null) {
                            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
                        LabanKeyApp.sDeviceId = deviceId;
                        try {
                            Installation.writeImeiFile(ActivateLabanKeyActivity.this, deviceId);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DriveAuthActivity.startSignin(ActivateLabanKeyActivity.this);
                    } else {
                        CounterLogger.log(ActivateLabanKeyActivity.this,
                                "pms_id_deny");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void navigateToMainSettings() {
        Intent mainIntent = new Intent(this, LbKeySettingsActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The activity finishes before the main settings start, and CLEAR_TOP clears activities
        // above an existing settings instance in the task.
        finish();
        startActivity(mainIntent);
        onUserExit();
    }

    private void navigateToThemeSetting() {
        finish();
        Intent detailIntent = new Intent(this, ThemeSettingsActivity.class);
        final Intent mainIntent = new Intent(getApplicationContext(), LbKeySettingsActivity.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The back stack is built with the main settings below the theme screen, so back from the
        // theme screen returns to the main settings, not to this setup screen.
        TaskStackBuilder.create(getApplicationContext())
                .addNextIntentWithParentStack(mainIntent)
                .addNextIntentWithParentStack(detailIntent)
                .startActivities();
        onUserExit();
    }

    private void showDialogUserInfo() {
        final CustomDialog customDialog = new CustomDialog(this);
        // The shared user dialog layout is reused in its signed-out form: avatar placeholder and
        // sign-in button shown, the more button and avatar container hidden.
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_user, null);
        customDialog.setCustomContentView(dialogView);

        Button btnSignin = (Button) dialogView.findViewById(R.id.btnSignin);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvSum);
        ImageView ivAvatar = (ImageView) dialogView.findViewById(R.id.ivAvatar);
        View viewAvatar = dialogView.findViewById(R.id.viewAvatar);
        ImageButton btnMore = (ImageButton) dialogView
                .findViewById(R.id.btnMore);
        btnSignin.setText(getString(R.string.themestore_signin));
        btnSignin.setBackgroundResource(R.drawable.button_blue);
        btnSignin.setTextColor(getResources().getColor(R.color.new_btn_text_color));
        tvMessage.setText(getString(R.string.themestore_signin_description));
        viewAvatar.setVisibility(View.GONE);
        ivAvatar.setVisibility(View.VISIBLE);
        btnSignin.setVisibility(View.VISIBLE);
        btnMore.setVisibility(View.GONE);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-in needs a stored device id; without one the permission flow runs first and
                // starts sign-in itself once the permission is granted.
                if (Installation.imeiId(ActivateLabanKeyActivity.this) == null) {
                    startCheckIMEIPermission();
                } else {
                    DriveAuthActivity.startSignin(ActivateLabanKeyActivity.this);
                }
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    private void changeLanguage() {
        String newLanguage;
        // Toggles between vi and en; an unset preference counts as vi, so the first toggle
        // switches to English.
        if (mPrefs.getString(
                "pref_user_settings_language", "vi").equals("vi")) {
            newLanguage = "en";
        } else {
            newLanguage = "vi";
        }
        updateLanguageSwitcherText(newLanguage);
        mPrefs.edit().putString("pref_user_settings_language",
                newLanguage).commit();
        Resources res = getResources();
        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(newLanguage);
        // Updating the configuration changes only later resource lookups; views that are already
        // inflated keep their text, so updateWithNewLocale resets it by hand.
        res.updateConfiguration(conf, null);
        updateWithNewLocale(res);
    }

    private void updateLanguageSwitcherText(String newLanguage) {
        // The label names the other language, matching the choice offered by setupUI.
        if (newLanguage.equals("vi")) {
            mLanguageSwitcher.setText(getString(R.string.settings_language_english));
        } else {
            mLanguageSwitcher.setText(getString(R.string.settings_language_vietnamese));
        }
    }

    private void updateWithNewLocale(Resources res) {
        mFirstStepTitle.setText(res.getString(R.string.first_step_title));
        mFirstStepContent.setText(res.getString(R.string.first_step_content));
        mEnableBtn.setText(res.getString(R.string.enable_lbkey_ime));
        mSecondStepTitle.setText(res.getString(R.string.second_step_title));
        mSecondStepContent.setText(res.getString(R.string.second_step_content));
        mSetDefaultBtn.setText(res.getString(R.string.set_default_lbkey_ime));
        mLoginBtn.setText(res.getString(R.string.sync_suggestion));
        mForthStepTitle.setText(res.getString(R.string.theme_step_title));
        mSkipTextView.setText(res.getString(R.string.skip_step));
        // The theme grid is rebuilt so its tile names use the new language too.
        setupThemeSelector();
    }

    private void skipStep() {
        // On the last page skipping finishes setup; elsewhere it moves to the next page at once,
        // with animation.
        if (mPager.getCurrentItem() >= mPager.getAdapter().getCount() - 1) {
            navigateToMainSettings();
        } else {
            moveToStep(mPager.getCurrentItem() + 1, 0, true);
        }
    }

    private void safeDismissDialog(Dialog dlg) {
        // Null or hidden dialogs are ignored, so it can be called whether or not a dialog was ever
        // created.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    /**
     * Fill the theme grid with the default themes and an entry to open more themes.
     */
    private void setupThemeSelector() {
        ThemeInfo[] themes;
        View[] themeViews;
        FixedGridView themeGrid = (FixedGridView) findViewById(R.id.grid_theme);
        // Clearing first lets this run again after a language change without adding a second set
        // of tiles.
        themeGrid.removeAllViews();
        int[] THEME_PREVIEWS_ID = {R.drawable.photo_key_theme_laban,
                R.drawable.photo_key_theme_silver,
                R.drawable.photo_key_theme_l,
                R.drawable.photo_key_theme_light,
                R.drawable.snapshot_ios10};
        String[] THEME_NAMES = {getString(R.string.layout_laban),
                getString(R.string.layout_silver),
                getString(R.string.layout_l),
                getString(R.string.layout_light),
                getString(R.string.layout_iphone7)};
        // The previews and names above are read by the same index as these ids, so this array must
        // have no more than five entries, in the same order.
        final String[] THEME_IDS = KeyboardTheme.DEFAULT_THEME_IDS;

        themes = new ThemeInfo[THEME_IDS.length];
        themeViews = new View[THEME_IDS.length];

        final KeyboardTheme currentTheme = SettingsValues.getKeyboardTheme(this,
                PreferenceManager.getDefaultSharedPreferences(this));

        for (int i = 0; i < THEME_IDS.length; i++) {
            View itemTheme = getLayoutInflater().inflate(R.layout.view_startup_item_theme, null);
            ((ImageView) itemTheme.findViewById(R.id.img_theme)).setImageResource(THEME_PREVIEWS_ID[i]);
            ((TextView) itemTheme.findViewById(R.id.text_label)).setText(THEME_NAMES[i]);
            // The check mark appears only on the tile whose id equals the saved theme's name; if
            // the saved theme is not one of these, no tile is checked.
            itemTheme.findViewById(R.id.img_checked).setVisibility(TextUtils.equals(currentTheme.mThemeName, THEME_IDS[i]) ? View.VISIBLE : View.GONE);
            themeViews[i] = itemTheme;
            themeGrid.addView(itemTheme);

            final ThemeInfo theme = new ThemeInfo();
            theme.themeName = THEME_IDS[i];
            theme.themeDescription = THEME_NAMES[i];
            themes[i] = theme;

            itemTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice is saved at once, then every check mark is cleared so only the
                    // clicked tile stays checked.
                    SettingsValues.setThemeInfo(ActivateLabanKeyActivity.this, theme);
                    for (View themeView : themeViews) {
                        themeView.findViewById(R.id.img_checked).setVisibility(View.GONE);
                    }
                    v.findViewById(R.id.img_checked).setVisibility(View.VISIBLE);
                    mThemeChanged = true;
                }
            });
        }

        // The extra tile is appended after the default themes and leaves the setup flow for the
        // full theme screen.
        View moreThemeView = getLayoutInflater().inflate(R.layout.view_startup_item_theme, null);
        ((ImageView) moreThemeView.findViewById(R.id.img_theme)).setImageResource(R.drawable.more_theme);
        ((TextView) moreThemeView.findViewById(R.id.text_label)).setText(R.string.toolbox_more_themes);
        moreThemeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log when click the more theme button
                CounterLogger.log(ActivateLabanKeyActivity.this, "start_op_theme");
                navigateToThemeSetting();
            }
        });
        themeGrid.addView(moreThemeView);
    }

    /* Show demo keyboard to introduce theme */
    public void showDemoKeyboard() {
        if (mDemoKeyboard == null) {
            mDemoKeyboard = new DemoKeyboard(this);
        }

        // Settings values are read once, on first use, and then reused; the theme is read fresh
        // each time so the demo reflects the latest choice.
        if(mCurrentSettings == null) {
            SubtypeSwitcher.initializeIfNecessary(this);
            mCurrentSettings = SettingsValues.getCurrentSettingsValue(this, SubtypeSwitcher.getInstance().getCurrentSubtypeLocale(), false);
        }
        KeyboardTheme theme = SettingsValues.getKeyboardTheme(this, PreferenceManager.getDefaultSharedPreferences(this));
        ViewGroup container = (ViewGroup) findViewById(R.id.keyboard_view_demo);
        mDemoKeyboard.showDemoKeyboardView(this, container, mCurrentSettings, theme);
        // The slide-in animation plays only when the container goes from hidden to shown, not when
        // an open demo is refreshed.
        if (container.getVisibility() == View.GONE) {
            container.setVisibility(View.VISIBLE);
            container.setAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_top));
        }
    }

    /**
     * @return  True if demo view is handled. False otherwise
     */
    public boolean hideDemoKeyboard() {
        View view = findViewById(R.id.keyboard_view_demo);
        // Returns false when the container is missing or already hidden, so the caller handles
        // back normally.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void onUserExit() {
        /* Logging change theme */
        if (mThemeChanged) {
            CounterLogger.log(ActivateLabanKeyActivity.this, "thmchg");
            CounterLogger.log(ActivateLabanKeyActivity.this, "start_ch_theme");
        }
    }

    /**
     * Show Toast message
     * @param messageId Requested string resource of message
     */
    private void showMessage(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }


    /**
     * This pager only use to manage steps of this activity; Not have to use so many fragment to manage each step.
     */
    private class StepPagerAdapter extends PagerAdapter {
        /**
         * Page positions, fixed by the order of the pager's child views in the layout: enable, set
         * default, theme, then login.
         */
        static final int ENABLE_STEP_POS = 0;
        static final int SET_DEFAULT_STEP_POS = 1;
        static final int SET_THEME_STEP_POS = 2;
        /**
         * Used as the initial page count. It exposes every step, positions 0 to MAX_STEP.
         */
        static final int DEFAULT_STEP = StepPagerAdapter.MAX_STEP + 1;

        static final int PROMOTE_LOGIN_STEP_POS = 3;
        static final int MAX_STEP = 3;
        /* Control this to show only a few pages */
        int mStepCount = DEFAULT_STEP;

        /**
         * Reset step count to show only steps need prompt keyboard
         * @return instance of this, used as a chain-paradigm
         */
        private StepPagerAdapter promptActiveKeyboardOnly() {
            // The count equals SET_THEME_STEP_POS, that is 2, so only positions 0 and 1 remain
            // reachable and the theme and login pages are cut off.
            mStepCount = SET_THEME_STEP_POS;
            return this;
        }

        @Override
        public int getCount() {
            return mStepCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are not created here; the pager's child at this position is returned, so
            // layout child order must match the step positions.
            return container.getChildAt(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object arg) {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page object is the view itself, so a plain identity check is enough.
            return arg0 == arg1;
        }
    }

}
