/*
 * Walks the user through turning on this input method and making it the default. On each resume
 * and each focus gain, the screen reads the system's enabled and default input method status into
 * two flags, and updateButtonStates turns those flags into the prompt, button enablement,
 * visibility and step icons. The enable button hands off to LabanKeyUtils and the select button
 * opens the system input method picker. Once the input method is both enabled and default, a focus
 * gain records setup as done and posts a delayed launch of LbKeySettingsActivity, which a click on
 * the settings button replaces with an immediate launch. A menu icon opens a small popup guide,
 * and a language check on resume reloads the visible strings after the settings language changes.
 */
package com.quadeno.inputmethod.labankey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.settings.ui.activity.LbKeySettingsActivity;

import java.util.Locale;

/**
 * Setup screen with three states: the keyboard is not enabled, enabled but not the default, or
 * default. Once it is the default, the screen forwards to LbKeySettingsActivity.
 */
public class SetupLabanKeyActivity extends Activity {

    private Button mBtnEnableIme;
    private Button mBtnSelectIme;
    private Button mBtnImeSettings;
    private TextView mTextPrompt;
    private TextView mDescriptText;
    private TextView mAppInfo;
    private ImageView mMenu;
    private ImageView mLogo;
    private InputMethodManager mImm;
    /**
     * getLabankeyImeSystemStatus refreshes both flags on resume and on focus gain, but it
     * recomputes the default flag only while the enabled flag is true.
     */
    private boolean mLabankeyIsEnabled;
    private boolean mLabankeyIsDefaultIme;
    private Context mContext;
    private SharedPreferences mPrefs;
    private boolean mShouldShowImportSettings = false;
    /**
     * Settings locale taken at creation or at the last reload, and compared on resume to detect a
     * language switch.
     */
    private Locale mCurrentLocale;
    private Handler mHandler;
    /**
     * The pending delayed launch is kept so that a new posting or a manual settings click can
     * cancel it first, leaving at most one launch queued.
     */
    private Runnable mMoveToSettingsRunnable;

    @Override
    protected void onStart() {
        super.onStart();
        ((LabanKeyApp)getApplication()).trackingStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((LabanKeyApp)getApplication()).trackingStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the settings language has
        // been set up.
        SettingsValues.setupSettingsLanguage(this);
        setContentView(R.layout.main);

        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mContext = this;
        // Both flags start false, and onResume reads the real status before any state is shown.
        mLabankeyIsEnabled = false;
        mLabankeyIsDefaultIme = false;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mCurrentLocale = SettingsValues.getCurrentSettingsLocale(mContext, mPrefs);

        mBtnEnableIme = (Button) findViewById(R.id.btnEnableIme);
        mBtnSelectIme = (Button) findViewById(R.id.btnSelectIme);
        mBtnImeSettings = (Button) findViewById(R.id.btnImeSettings);
        mTextPrompt = (TextView) findViewById(R.id.promptText);
        mDescriptText = (TextView) findViewById(R.id.descriptText);
        mAppInfo = (TextView) findViewById(R.id.appInfo);
        mMenu = (ImageView) findViewById(R.id.menu);
        mLogo = (ImageView)findViewById(R.id.logo);

        // Remember whether the import settings preference has been set
        mShouldShowImportSettings = (mPrefs.contains("should_show_import_settings"));

        // The handler is created on the main thread in onCreate, so the delayed settings launch
        // posted to it runs on the UI thread.
        mHandler = new Handler();

        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                final TextView setupGuide = (TextView) layoutInflater.inflate(R.layout.guide_item, null);
                // The popup width is 125 dp converted to pixels, which is 250 px on a density 2.0
                // screen.
                final int setupGuideWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125,
                        getResources().getDisplayMetrics());

                // The last argument makes the popup focusable, so it takes focus while it is
                // shown.
                final PopupWindow dropDown = new PopupWindow(setupGuide, setupGuideWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                        true);
                final Drawable background = getResources().getDrawable(R.drawable.popup_border);
                dropDown.setBackgroundDrawable(background);
                // The x offset shifts the popup left so that only 5% of its width extends past the
                // icon's right edge: a 250 px popup beside a 48 px icon gives (int)(-237.5) + 48 =
                // -237 + 48 = -189 px.
                dropDown.showAsDropDown(mMenu, (int) (-setupGuideWidth * 0.95f) + mMenu.getWidth(), 0);
                if (setupGuide != null) {
                    // Link movement lets links inside the guide text respond to taps, while the
                    // click listener below closes the popup.
                    setupGuide.setMovementMethod(LinkMovementMethod.getInstance());
                    setupGuide.setLinkTextColor(getResources().getColor(android.R.color.black));
                    setupGuide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dropDown.dismiss();
                        }
                    });
                }
            }
        });

        mBtnEnableIme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableIme();
            }
        });
        mBtnSelectIme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the picker closes, this window regains focus, and onWindowFocusChanged
                // picks up the new choice.
                mImm.showInputMethodPicker();
            }
        });

        mBtnImeSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) { // If user clicks mBtnImeSettings before mMoveToSettingsRunnable runs
                    if (mMoveToSettingsRunnable != null) {
                        // Removing the pending runnable stops a second settings launch after this
                        // click has already started one.
                        mHandler.removeCallbacks(mMoveToSettingsRunnable);
                    }
                }
                launchSettings();
            }
        });
    }

    /**
     * The flags make settings the root of a new, cleared task, and finish() removes this screen,
     * so Back does not return to setup.
     */
    private void launchSettings() {
        // Launch settings
        Intent intent = new Intent(this, LbKeySettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Maps the two flags to three states. When not enabled, only the enable button is active and
     * the enable prompt shows. When enabled but not default, only the select button is active and
     * the select prompt shows. When default, only the settings button is active, the description
     * is hidden and the forwarding prompt shows.
     */
    private void updateButtonStates() {
        mBtnEnableIme.setEnabled(mLabankeyIsEnabled == false);
        mBtnSelectIme.setEnabled((mLabankeyIsEnabled == true) && (mLabankeyIsDefaultIme == false));
        mBtnImeSettings.setEnabled(mLabankeyIsDefaultIme);
        if (mLabankeyIsDefaultIme) {
            mDescriptText.setVisibility(View.INVISIBLE);
            mTextPrompt.setText(getString(R.string.forward_to_ime_settings));
            mTextPrompt.setVisibility(View.VISIBLE);
        } else {
            mDescriptText.setText(getString(R.string.labankey_settings));
            mTextPrompt.setVisibility(View.VISIBLE);
            if (!mLabankeyIsEnabled) {
                mTextPrompt.setText(getString(R.string.prompt_enable_ime));
            } else {
                mTextPrompt.setText(getString(R.string.prompt_select_ime));
            }
        }
        // Visibility and step icons are set separately from enablement.
        updateButtonTextColor(mLabankeyIsEnabled, mLabankeyIsDefaultIme);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check language - update if needed
        checkUpdateLanguage();
        // Status is reread here because the user may have changed input methods in system settings
        // while this screen was paused; the check runs before updateButtonStates, so the prompt
        // that a language reload sets is replaced by the one for the current state.
        getLabankeyImeSystemStatus();
        updateButtonStates();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getLabankeyImeSystemStatus();
            updateButtonStates();
            // Only focus gain, not onResume, triggers the automatic move to settings, so it
            // happens once the window is actually in front after the picker or the enable flow.
            navigateToSettings();
        }
    }

    void onEnableIme() {
        // Delegates the enabling request to LabanKeyUtils with this activity, and the new status
        // is read on the next resume or focus gain.
        LabanKeyUtils.requestEnableLabankeyAndAutoBackToSetupActivity(this);
    }

    /**
     * Sets which buttons are shown and their left icons. When not enabled, only the enable button
     * shows, with ic_one. When enabled but not default, enable shows with ic_tick and select with
     * ic_two. When default, only the settings button shows.
     */
    private void updateButtonTextColor(final boolean isEnabled, final boolean isSelected) {
        Drawable ic1 = getResources().getDrawable(R.drawable.ic_tick);
        Drawable ic2 = getResources().getDrawable(R.drawable.ic_one);
        Drawable ic3 = getResources().getDrawable(R.drawable.ic_two);
        if (isEnabled) {
            if (isSelected) {
                mBtnEnableIme.setVisibility(Button.GONE);
                mBtnSelectIme.setVisibility(Button.GONE);
                mBtnImeSettings.setVisibility(Button.VISIBLE);
            } else {
                mBtnEnableIme.setCompoundDrawablesWithIntrinsicBounds(ic1, null, null, null);
                mBtnSelectIme.setCompoundDrawablesWithIntrinsicBounds(ic3, null, null, null);
                mBtnEnableIme.setVisibility(Button.VISIBLE);
                mBtnSelectIme.setVisibility(Button.VISIBLE);
                mBtnImeSettings.setVisibility(Button.GONE);
            }
        } else {
            mBtnEnableIme.setCompoundDrawablesWithIntrinsicBounds(ic2, null, null, null);
            mBtnEnableIme.setVisibility(Button.VISIBLE);
            mBtnSelectIme.setVisibility(Button.GONE);
            mBtnImeSettings.setVisibility(Button.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for configuration changes the activity handles itself; the logo
        // shows in portrait and is hidden in any other orientation.
        if (mLogo != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mLogo.setVisibility(ImageView.VISIBLE);
            } else {
                mLogo.setVisibility(ImageView.GONE);
            }
        }
    }

    private void getLabankeyImeSystemStatus() {
        // A non-null result means the input method is in the enabled list; its id is then compared
        // with the system DEFAULT_INPUT_METHOD setting.
        InputMethodInfo imi = ImfUtils.checkIfThisImeEnabled(this);
        mLabankeyIsEnabled = (imi != null) ? true : false;

        if (mLabankeyIsEnabled) { // Labankey is enabled
            final String currentImeId = android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
            // When the input method is not enabled, this line is skipped and the default flag
            // keeps its previous value.
            mLabankeyIsDefaultIme = imi.getId().equals(currentImeId);
        }
    }

    private void navigateToSettings() {
        // Labankey is enabled and is the default Ime, go directly to settings activity.
        if (mLabankeyIsEnabled && mLabankeyIsDefaultIme) {
            // show_setup_view is set to false before the delayed launch is queued.
            markUsed();
            navigateToSettingsActivity();
        }
    }

    /**
     * Any earlier pending runnable is removed first, so repeated focus gains keep only one launch
     * queued.
     */
    private void navigateToSettingsActivity() {
        if (mHandler != null) {
            if (mMoveToSettingsRunnable != null) {
                mHandler.removeCallbacks(mMoveToSettingsRunnable);
            }
            mMoveToSettingsRunnable = new Runnable() {
                @Override
                public void run() {
                    launchSettings();
                }
            };
            // The launch runs 1300 ms later, so the forwarding prompt stays visible until then.
            mHandler.postDelayed(mMoveToSettingsRunnable, 1300);
        } else {
            // With no handler, settings opens at once.
            launchSettings();
        }
    }

    private void checkUpdateLanguage() {
        final Locale currentLocale = SettingsValues.getCurrentSettingsLocale(this, mPrefs);
        // A reload happens only when both locales are known and the stored language does not
        // contain the new one: stored "vi" against new "en" reloads, while stored "en" against new
        // "en" does not.
        if (currentLocale != null && mCurrentLocale != null
                && !mCurrentLocale.getLanguage().contains(currentLocale.getLanguage())){
            reloadUiStringContent();
            mCurrentLocale = currentLocale;
        }
    }

    private void reloadUiStringContent() {
        Resources rs = getResources();
        mBtnEnableIme.setText(rs.getString(R.string.enable_ime));
        mBtnSelectIme.setText(rs.getString(R.string.select_ime));
        mBtnImeSettings.setText(rs.getString(R.string.ime_settings));
        // The prompt set here is overwritten by updateButtonStates, which onResume calls right
        // after the language check.
        mTextPrompt.setText(rs.getString(R.string.enable_ime));
        mDescriptText.setText(rs.getString(R.string.labankey_settings));
        mAppInfo.setText(rs.getString(R.string.app_copyright));
    }

    private void markUsed() {
        if (mPrefs != null) {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            mPrefs.edit().putBoolean("show_setup_view", false).apply();
        }
    }
}
