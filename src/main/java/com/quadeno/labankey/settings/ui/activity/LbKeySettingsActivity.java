package com.quadeno.labankey.settings.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;

import com.quadeno.inputmethod.labankey.DemoKeyboard;
import com.quadeno.inputmethod.labankey.ImfUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.KeyPressSoundManager;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.settings.ui.fragment.FunctionSettingsFragment;
import com.quadeno.labankey.settings.ui.fragment.InterfaceSettingsFragment;

/**
 * The main settings screen. Item clicks from the pager fragments are routed into onClick here.
 */
public class LbKeySettingsActivity extends TransitionActivity implements View.OnClickListener,
        FunctionSettingsFragment.FunctionSettingsOnClickListener,
        InterfaceSettingsFragment.InterfaceSettingsOnClickListener {

    public final static String LABAN_KEY_PKG = "com.quadeno.inputmethod.labankey";
    /**
     * The lowest versionCode of LABAN_KEY_PKG that is launched directly. Lower versions get the
     * update dialog.
     */
    public final static int LABAN_KEY_SUPPORTED_VERSION = 197;

    public static final String LAST_POSITION = "LBKEY_SETTING.lastPosition";
    public static final String BACK_FROM_EXTERNAL_DICTIONARY = "LBKEY_SETTING.backFromExternalDownloadDictionary";

    public static final String DISABLE_START_ANIMATION = "LBKEY_SETTING.disableAnimation";
    private boolean mDisableAnimation;

    private boolean mLabankeyIsDefaultIme;
    private boolean mLabankeyIsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a second launcher start on top of an existing task just closes itself
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // Only a launcher entry is dropped. Other intents still open on top of the existing
            // task.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }

        // Language setup comes before setTitle and setContentView so both use it.
        SettingsValues.setupSettingsLanguage(this);
        setTitle(getResources().getString(R.string.keyboard_setting_title));

        setContentView(R.layout.activity_lb_key_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        LbkeySettingsAdapter adapter = new LbkeySettingsAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        viewPager.clearOnPageChangeListeners();
        viewPager.setOffscreenPageLimit(2);

        setupSettingSupporter();
        checkDisplayAnimation();
        DemoKeyboard.loadSound(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupSettingSupporter() {
        KeyPressSoundManager.getInstance().init(getApplicationContext());
    }

    private void checkDisplayAnimation() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The flag is read once per instance. onStart then suppresses the transition on
                // every start of this instance, not only the first.
                mDisableAnimation = bundle.getBoolean(DISABLE_START_ANIMATION, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mDisableAnimation) {
            overridePendingTransition(0,0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from system input settings re-checks and reopens the
        // activation flow while the IME isn't both enabled and default.
        boolean isStartActivate = shouldRequestDefaultImePrivilege();
        if (!isStartActivate) {
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.themeSelectMainSettings){
            startNewActivity(ThemeSettingsActivity.class);
            CounterLogger.log(getApplicationContext(), "lbk_otsm", 1);
        } else if (id == R.id.keyboardLayoutMainSettings) {
            startNewActivity(KeyboardLayoutSettingsActivity.class);
        } else if (id == R.id.keyboardSoundFeedbackMainSettings) {
            startNewActivity(FeedbackSettingsActivity.class);
        } else if (id == R.id.inputLanguageMainSettings) {
            startNewActivityForResult(LanguageAndInputSettingsActivity.class, LanguageAndInputSettingsActivity.REQUEST_CODE);
        } else if (id == R.id.suggestionAndCorrectionMainSettings) {
            startNewActivity(SuggestionAndCorrectionSettingsActivity.class);
        } else if (id == R.id.backupRestoreMainSettings) {
            startNewActivity(BackupAndRestoreSettingsActivity.class);
        } else if (id == R.id.aboutAndFeedbackMainSettings) {
            startNewActivity(UserFeedbackActivity.class);
        } else if (id == R.id.premiumMainSettings) {
            startNewActivity(PremiumActivity.class);
        } else if (id == R.id.download_now) {
            // If installed, a version that is too old gets the update prompt, otherwise its
            // launcher intent runs. If not installed, its store page opens.
            boolean installed = isLabanKeyInstalled();
            PackageManager pm = getPackageManager();
            if (installed) {
                PackageInfo info;
                try {
                    // The package can disappear between the install check and this lookup. The
                    // exception is ignored, and nothing opens.
                    info = pm.getPackageInfo(LABAN_KEY_PKG, 0);
                    if (info.versionCode < LABAN_KEY_SUPPORTED_VERSION) {
                        showUpdateLabankeyDialog(this);
                    } else {
                        Intent launchKeyIntent = pm.getLaunchIntentForPackage(LABAN_KEY_PKG);
                        if (launchKeyIntent != null) {
                            startActivity(launchKeyIntent);
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LABAN_KEY_PKG)));
            }
        }
    }

    private boolean isLabanKeyInstalled() {
        final PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(LABAN_KEY_PKG, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries the market: scheme first. When no app handles it, it falls back to the web store page.
     */
    static void showUpdateLabankeyDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.update_laban_key_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + LABAN_KEY_PKG)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + LABAN_KEY_PKG)));
                        }
                    }
                }).show();
    }

    /**
     * Opens this settings screen only when LABAN_KEY_PKG is not installed. Otherwise it does
     * nothing.
     */
    void startKeyboardSettings(Context ctx){
        boolean installed = isLabanKeyInstalled();
        if (!installed) {
            // Open Keyboard setting page
            Intent intent = new Intent(ctx, LbKeySettingsActivity.class);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void onFunctionSettingsOnclick(View view) {
        this.onClick(view);
    }

    @Override
    public void onInterfaceSettingsClick(View v) {
        this.onClick(v);
    }
    
    private void startNewActivity(@NonNull Class<? extends Activity> activityClazz ) {
        Intent intent = new Intent(this, activityClazz);
        // CLEAR_TOP reuses an existing instance of the target and closes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startNewActivityForResult(@NonNull Class<? extends Activity> activityClazz, int requestCode) {
        Intent intent = new Intent(this, activityClazz);
        // LanguageAndInputSettingsActivity sets RESULT_OK for this request when the settings
        // language changes.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The rows were inflated in the old language: the hub is built again in the new one.
        if (requestCode == LanguageAndInputSettingsActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            recreate();
        }
    }

    private void getLabankeyImeSystemStatus() {
        final Context baseContext = this.getBaseContext();
        final InputMethodInfo imi = ImfUtils.checkIfThisImeEnabled(baseContext);
        mLabankeyIsEnabled = (null != imi);

        // mLabankeyIsDefaultIme is updated only while the IME is enabled. Readiness needs both
        // flags, so a stale value doesn't matter when disabled.
        if (mLabankeyIsEnabled) {
            String defaultIMEId = Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            // A null setting compares unequal, so the IME then counts as not default.
            mLabankeyIsDefaultIme = imi.getId().equals(defaultIMEId);
        }
    }

    /**
     * Returns true, and opens the activation flow, unless this IME is both enabled and the
     * default.
     */
    private boolean shouldRequestDefaultImePrivilege() {
        getLabankeyImeSystemStatus();

        final boolean imeStatusReady = mLabankeyIsEnabled && mLabankeyIsDefaultIme;

        if (!imeStatusReady) {
            navigateToActivateStep();
        }

        return !imeStatusReady;
    }

    private void navigateToActivateStep() {
        LabanKeyUtils.navigateToActivateActivitySafely(this);
    }

    private class LbkeySettingsAdapter extends FragmentStatePagerAdapter {
        LbkeySettingsAdapter(Context appContext, FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // There is one page, and every call yields a new InterfaceSettingsFragment. The state
            // adapter saves and restores the page state itself.
            return new InterfaceSettingsFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
