/*
 * Hosts the suggestion and correction settings from the suggestion_correction_prefs XML in a
 * PreferenceFragmentCompat placed in this activity's fragment container. Opening a nested
 * PreferenceScreen calls back into onPreferenceStartScreen. That method pushes a new fragment
 * rooted at the screen's key onto the back stack, and the toolbar's home arrow pops it again
 * through onBackPressed. The fragment sends two keyed preferences to other activities. While it is
 * resumed, it also passes each changed setting key to ReportLogUtils.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.inputmethod.latin.userdictionary.CompatUserDictionarySettings;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.report.ReportLogUtils;

/**
 * Implements OnPreferenceStartScreenCallback so that preference fragments hand nested screen
 * navigation to the activity, which owns the fragment container.
 */
public class SuggestionAndCorrectionSettingsActivity extends TransitionActivity implements
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_suggestion_and_correction);
        setContentView(R.layout.activity_suggestion_and_correction);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(toolbar);
        }

        // Runs only on a fresh start. After recreation the FragmentManager restores the fragment
        // it already held, and replacing again here would add a second instance.
        if (savedInstanceState == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(SuggestionAndCorrectionFragment.TAG);
            if (f == null) {
                f = new SuggestionAndCorrectionFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    f, SuggestionAndCorrectionFragment.TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean finished;
        switch (id) {
            // The home item is the toolbar navigation arrow. Routing it to onBackPressed pops a
            // nested screen off the back stack first, and only finishes the activity when no
            // screen is left.
            case android.R.id.home:
                onBackPressed();
                finished = true;
                break;

            default:
                finished = super.onOptionsItemSelected(item);
                break;
        }
        return finished;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        SuggestionAndCorrectionFragment fragment = new SuggestionAndCorrectionFragment();
        Bundle bundle = new Bundle();
        // PreferenceFragmentCompat passes this argument as rootKey to onCreatePreferences. The new
        // fragment therefore inflates the same XML but shows only the sub-screen with this key.
        bundle.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        fragment.setArguments(bundle);
        // The fragment replaces the parent, and it is pushed to the back stack under the screen
        // key. Back then pops it and shows the parent screen again.
        ft.replace(R.id.fragment_container, fragment, preferenceScreen.getKey());
        ft.addToBackStack(preferenceScreen.getKey());
        ft.commit();
        return true;
    }


    /**
     * One class serves both the top screen and each nested screen. Which one it shows depends only
     * on the root key argument.
     */
    public static class SuggestionAndCorrectionFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

        public static final String TAG = "SuggestionAndCorrectionFragment.TAG";
        private SharedPreferences mPrefs;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // mPrefs holds the default shared preferences. This is the set handed to
            // ReportLogUtils when a change is logged.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.suggestion_correction_prefs, rootKey);
            // Attached after inflation because findPreference looks up the preferences just
            // created; both clicks land in onPreferenceClick.
            findPreference("edit_personal_dictionary").setOnPreferenceClickListener(this);
            findPreference("connect_to_google_account_reminder").setOnPreferenceClickListener(this);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            RecyclerView listView = getListView();
            if (listView != null) {
                listView.setPadding(4, 0, 4, 0);
            }
            // Removing the divider and setting its height to 0 drops the lines between preference
            // rows.
            setDivider(null);
            setDividerHeight(0);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so changes are only logged while this
            // fragment is resumed. The two calls must stay paired, or the listener stays attached
            // after the screen leaves.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning true marks the click as handled. Any other key returns false and leaves
            // the preference to its default handling.
            boolean intercept = false;
            String key = preference.getKey();
            if (!TextUtils.isEmpty(key)) {
                if (key.equals("connect_to_google_account_reminder")) {
                    navigateToBackupActivity();
                    intercept = true;
                } else if (key.equals("edit_personal_dictionary")) {
                    navigateToShortCutActivity();
                    intercept = true;
                }
            }

            return intercept;
        }

        private void navigateToBackupActivity() {
            startNewActivity(BackupActivity.class);
        }

        private void navigateToShortCutActivity() {
            // Launched directly rather than through startNewActivity, so no task flags are added
            // to this intent.
            final Intent intent = new Intent(getActivity(), CompatUserDictionarySettings.class);
            intent.putExtra("locale", "");
            startActivity(intent);
        }

        private void startNewActivity(Class<? extends Activity> activityClazz) {
            final Intent intent = new Intent(getActivity(), activityClazz);
            // With CLEAR_TOP, if the target already runs in the task, the activities above it are
            // closed instead of a second copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            //Record the settings value change
            try {
                // Any exception from logging is caught here so a failed report does not propagate
                // out of the change callback.
                ReportLogUtils.writeSettingsLog(getContext(), mPrefs, key);
            } catch (Exception ignored) {
            }
        }
    }
}
