/*
 * Shows the backup and restore settings screen inside an activity with a toolbar whose back arrow
 * acts as the Back key. On first creation the activity installs one preference fragment. When the
 * fragment opens a nested preference screen, the activity stacks a new fragment rooted at that
 * screen's key on top of it. The fragment builds its listeners in onCreate and attaches them in
 * onViewCreated. The reset preference restores the statistics checkbox to its configured default
 * and refreshes the enabled subtypes, and the cloud preference launches BackupActivity.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quadeno.inputmethod.labankey.ResetSettingsDialog;
import com.quadeno.inputmethod.labankey.SubtypeManager;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.settings.ui.custom.SimpleCheckboxPreference;

public class BackupAndRestoreSettingsActivity extends TransitionActivity implements
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_backup_restore);
        setContentView(R.layout.activity_backup_and_restore_settings);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mToolbar);
        }

        // A null bundle means first creation; after recreation the FragmentManager restores the
        // fragment itself, so running the replace again would stack a second copy.
        if (savedInstanceState == null) {
            // Get current fragment if it exist (just for sure!!!):
            Fragment frag = getSupportFragmentManager().findFragmentByTag(BackupAndSettingsFragment.TAG);
            if (frag == null) {
                frag = new BackupAndSettingsFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag,
                    BackupAndSettingsFragment.TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
        // The toolbar navigation icon reports as android.R.id.home and is routed to Back, so a
        // nested preference screen on the back stack is popped before the activity finishes.
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * ARG_PREFERENCE_ROOT becomes the rootKey that onCreatePreferences passes to
     * setPreferencesFromResource, so the new fragment shows only that subscreen. The fragment is
     * added rather than replacing, and the back stack entry named by the key lets Back return to
     * the parent screen. Returning true tells the caller the screen was handled here.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BackupAndSettingsFragment fragment = new BackupAndSettingsFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        transaction.add(R.id.fragment_container, fragment, pref.getKey());
        transaction.addToBackStack(pref.getKey());
        transaction.commit();
        return true;
    }

    public static class BackupAndSettingsFragment extends PreferenceFragmentCompat {

        public static final String TAG = "BackupAndSettingsFragment.TAG";

        private ResetSettingsDialog mResetSettingsDialog;
        private SimpleCheckboxPreference mStatisticCheckboxPrefs;
        private Preference mBackupAndRestorePrefs;
        private Preference.OnPreferenceClickListener mBackupAndRestorePrefsClickListener;

        private Preference.OnPreferenceChangeListener mResetPreferenceChangeListener;

        /**
         * The listeners must exist before onViewCreated attaches them to the preferences,
         * otherwise null listeners would be set.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initOnClickListener();
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            setPreferencesFromResource(R.xml.fragment_backup_and_restore_prefs, s);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final RecyclerView recyclerView = getListView();
            if (recyclerView != null) {
                // setPadding takes raw pixels, so these values are not scaled by screen density.
                final int leftPadding = 4, topPadding = 8, rightPadding = 4, bottomPadding = 0;
                recyclerView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            }

            mResetSettingsDialog = (ResetSettingsDialog) findPreference("pref_reset_all_settings");
            mResetSettingsDialog.setOnPreferenceChangeListener(mResetPreferenceChangeListener);

            mStatisticCheckboxPrefs = (SimpleCheckboxPreference) findPreference("pref_send_usage_statistics_key");

            mBackupAndRestorePrefs = findPreference("pref_key_cloud_settings");
            mBackupAndRestorePrefs.setOnPreferenceClickListener(mBackupAndRestorePrefsClickListener);
        }

        private void initOnClickListener() {
            mResetPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false keeps the preference from storing newValue itself. The reset
                    // is reflected by setting the statistics checkbox to the resource default and
                    // recomputing the enabled subtypes.
                    mStatisticCheckboxPrefs.setChecked(getResources().getBoolean(R.bool.send_statistic_info_config));
                    SubtypeManager.getInstance(getActivity()).updateEnabledSubtypes(getActivity());
                    return false;
                }
            };

            mBackupAndRestorePrefsClickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent backupActivityIntent = new Intent(getActivity(), BackupActivity.class);
                    // CLEAR_TOP finishes any activities above an existing BackupActivity in its
                    // task rather than stacking another one on top.
                    backupActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(backupActivityIntent);
                    return false;
                }
            };
        }
    }
}
