package com.quadeno.labankey.settings.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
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

import com.quadeno.customviews.CustomListPreference;
import com.quadeno.inputmethod.labankey.CompatMultiSelectListPreference;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.SubtypeManager;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.report.ReportLogUtils;
import com.quadeno.labankey.settings.ui.custom.LbkeyInputMethodDialogFragment;
import com.quadeno.labankey.settings.ui.suggestion.ExternalDictionary;

import java.util.Locale;

/**
 * Hosts LanguageAndInputSettingsFragment. Nested preference screens open as further instances of
 * the same fragment, stacked on the back stack.
 */
public class LanguageAndInputSettingsActivity extends TransitionActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private Toolbar mToolbar;
    private static final String EXTRA_CHANGE_LANGUAGE = "CHANGE_USER_SETTINGS_LANGUAGE";

    private LanguageAndInputSettingsFragment.OnUserSettingLanguageChangListener mListener;

    public static final int REQUEST_CODE = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app locale is applied before setTitle and setContentView so the title and inflated
        // layout use the app language rather than the system one.
        SettingsValues.setAppLocale(this);
        setTitle(R.string.settings_keyboard_input_language);
        setContentView(R.layout.activity_language_and_input_type);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mToolbar);
        }

        // A new settings language can't be applied to views already inflated, so this listener
        // rebuilds the whole activity.
        mListener = new LanguageAndInputSettingsFragment.OnUserSettingLanguageChangListener() {
            @Override
            public void onUserSettingsLanguageChange() {
                resetContent();
            }
        };

        // On recreation the fragment manager restores the fragment itself, and adding it here
        // would stack a second copy in the container. The listener is attached to the new or the
        // restored fragment.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();

            LanguageAndInputSettingsFragment settingsFragment =
                    (LanguageAndInputSettingsFragment) manager.findFragmentByTag(LanguageAndInputSettingsFragment.TAG);

            if (settingsFragment == null) {
                settingsFragment = new LanguageAndInputSettingsFragment();
                settingsFragment.setSettingsLanguageChangeListener(mListener);
            }

            manager.beginTransaction()
                    .replace(R.id.fragment_container, settingsFragment, LanguageAndInputSettingsFragment.TAG)
                    .commit();
        } else {
            LanguageAndInputSettingsFragment restoredFragment = (LanguageAndInputSettingsFragment)
                    getSupportFragmentManager().findFragmentByTag(LanguageAndInputSettingsFragment.TAG);
            if (restoredFragment != null) {
                restoredFragment.setSettingsLanguageChangeListener(mListener);
            }
        }
    }

    /**
     * Restarts this screen in place. It finishes, then starts a fresh instance flagged with
     * EXTRA_CHANGE_LANGUAGE, whose onStart also skips the entry animation. RESULT_OK is set before
     * finish so the caller that used REQUEST_CODE receives it.
     */
    private void resetContent() {
        final Intent restartIntent = new Intent(this, LanguageAndInputSettingsActivity.class);
        restartIntent.putExtra(EXTRA_CHANGE_LANGUAGE, true);
        setResult(RESULT_OK);

        finish();
        // The zero transition comes right after finish so closing and reopening look like one
        // in-place refresh.
        overridePendingTransition(0,0);
        startActivity(restartIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent != null) {
            // Only resetContent sets this extra, so a normal launch keeps the default animation.
            final boolean isUserLanguageChange = intent.getBooleanExtra(EXTRA_CHANGE_LANGUAGE, false);
            if (isUserLanguageChange) {
                //disable animation
                overridePendingTransition(0, 0);
            }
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

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Instantiate the new Fragment
        final Bundle args = new Bundle();
        // The screen's key roots the new fragment, tags it and names the back stack entry, so Back
        // returns to the parent screen. add, not replace, keeps the parent underneath.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());

        FragmentTransaction manager = getSupportFragmentManager().beginTransaction();

        LanguageAndInputSettingsFragment fragment = new LanguageAndInputSettingsFragment();
        fragment.setArguments(args);

        manager.add(R.id.fragment_container, fragment, pref.getKey());

        manager.addToBackStack(pref.getKey());
        manager.commit();

        return true;
    }

    /**
     * Shows language_input_settings_prefs, or one sub-screen of it when created with
     * ARG_PREFERENCE_ROOT. While resumed it keeps summaries in step with SharedPreferences.
     */
    public static class LanguageAndInputSettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
        public static String TAG = "LanguageAndInputSettingsFragment.TAG";

        private SharedPreferences mPrefs;
        private CustomListPreference mUserSettingsLanguagePrefs;
        private CustomListPreference mVietInputMethodPrefs;
        private CustomListPreference mVietComposeStylePrefs;
        private Preference mAdvancePrefs;
        private Preference mSuggestionLibPrefs;

        private OnUserSettingLanguageChangListener mListener;

        private SubtypeManager mSubtypeManager;

        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public LanguageAndInputSettingsFragment() {
        }

        public void setSettingsLanguageChangeListener(@NonNull OnUserSettingLanguageChangListener listener) {
            mListener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate runs onCreatePreferences, so findPreference already sees the inflated
            // tree below.
            super.onCreate(savedInstanceState);

            // Null on a sub-screen that doesn't contain this entry.
            mAdvancePrefs = findPreference("pref_advanced_settings");
            mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (mAdvancePrefs != null) {
            	mAdvancePrefs.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.language_input_settings_prefs, rootKey);

            mSubtypeManager = SubtypeManager.getInstance(getActivity());
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            //remove default padding left and right
            RecyclerView recyclerView = getListView();
            if (recyclerView != null) {
                // These values are raw pixels, not dp.
                recyclerView.setPadding(4, 0, 4, 0);
            }

            mUserSettingsLanguagePrefs = (CustomListPreference) findPreference("pref_user_settings_language");
            mVietInputMethodPrefs = (CustomListPreference) findPreference("vietnamese_input_method_id");

            mSuggestionLibPrefs = findPreference("pref_suggestion_external_library");
            if (mSuggestionLibPrefs != null) {
                mSuggestionLibPrefs.setOnPreferenceClickListener(this);
            }

            setDivider(null);
            setDividerHeight(0);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Summaries are refreshed on every resume because the change listener is unregistered
            // while paused, and values may change meanwhile.
            if (mUserSettingsLanguagePrefs != null) {
                mUserSettingsLanguagePrefs.updateValueDisplayName();
            }

            if (mVietInputMethodPrefs != null) {
                mVietInputMethodPrefs.updateValueDisplayName();
            }

            if (mVietComposeStylePrefs != null) {
                mVietComposeStylePrefs.updateValueDisplayName();
            }

            updateExternalDictionarySummary();
            updateVietnameseInputMethodSummary();

            // react to SharedPreference change event
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume. Changes made while paused are picked up by
            // the refresh in onResume.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("pref_user_settings_language")) {
                mUserSettingsLanguagePrefs.updateValueDisplayName();

                // Sub-screen fragments never get a listener, so only the root screen restarts the
                // activity.
                if (mListener != null) {
                    mListener.onUserSettingsLanguageChange();
                }
            } else if (key.equals("vietnamese_input_method_id")) {
                mVietInputMethodPrefs.updateValueDisplayName();
                updateVietnameseInputMethodSummary();
            } else if (key.equals("composing_text_style")) {
                // composing_text_style exists only after the advanced settings were expanded, so
                // this field may still be null.
                if (mVietComposeStylePrefs != null) {
                    mVietComposeStylePrefs.updateValueDisplayName();
                }
            } else if (key.equals("enabled_subtypes")) {
                // Lets SubtypeManager pick up the newly saved enabled_subtypes.
                mSubtypeManager.updateEnabledSubtypes(getActivity());
            }

            // Every changed key is logged, not only those handled above. Logging errors are
            // swallowed so they never break the preference change.
            try {
                ReportLogUtils.writeSettingsLog(getContext(), mPrefs, key);
            } catch (Exception e) {}
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The advanced-settings click returns false so default handling still runs. Only the
            // dictionary entry reports the click as consumed.
            boolean isHandled = false;
            final String key = preference.getKey();
            if (TextUtils.isEmpty(key)) {
                return isHandled;
            }

            if (key.equals("pref_advanced_settings")) {
                handleMoreAdvanceSettingsClick();
            } else if (key.equals("pref_suggestion_external_library")) {
                navigateToDownloadSuggestionActivity();
                isHandled = true;
            }

            return isHandled;
        }
        
        private void startNewActivity(@NonNull Class<? extends Activity> activityClazz) {
	        Intent intent = new Intent(getActivity(), activityClazz);
	        // CLEAR_TOP reuses an existing instance of the target and closes the activities above
	        // it.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
        }

        private void navigateToDownloadSuggestionActivity() {
            startNewActivity(SuggestionDictionaryDownloadActivity.class);
        }

        private void updateExternalDictionarySummary() {
            if (mSuggestionLibPrefs == null) {
                return;
            }

            // The summary reflects only the English external dictionary.
            final boolean isDictionaryUsable = ExternalDictionary.isExternalDictionaryUsable(getActivity(),
                    String.valueOf(Locale.ENGLISH));

            if (isDictionaryUsable) {
                mSuggestionLibPrefs.setSummary(R.string.settings_suggestion_library_full_download_summary);
            } else {
                mSuggestionLibPrefs.setSummary(R.string.settings_suggestion_library_missing_download_summary);
            }
        }

        /**
         * Order matters. The entry is removed before the advanced preferences are appended, and
         * composing_text_style can be found only after they are added.
         */
        private void handleMoreAdvanceSettingsClick() {
            removeAdvancePreference();
            addAdvanceSettingsScreen();

            setupAdvanceSettingsPreference();
        }

        private void setupAdvanceSettingsPreference() {
            mVietComposeStylePrefs = (CustomListPreference) findPreference("composing_text_style");
            if (mVietComposeStylePrefs != null) {
                mVietComposeStylePrefs.updateValueDisplayName();
            }
        }

        private void removeAdvancePreference() {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // No-op when the screen or the entry is missing, as on a sub-screen.
            if (preferenceScreen == null || mAdvancePrefs == null) {
                return;
            }

            preferenceScreen.removePreference(mAdvancePrefs);
        }

        private void addAdvanceSettingsScreen() {
            addPreferencesFromResource(R.xml.language_input_settings_advance_prefs);
        }

        private void updateVietnameseInputMethodSummary() {
            // The summary array is indexed in parallel with the list's entry values, so both must
            // keep the same order and length.
            if (mVietInputMethodPrefs == null) {
                return;
            }
            final String[] inputMethodText = getResources().getStringArray(R.array.vietnamese_input_method_summary);
            int index = mVietInputMethodPrefs.findIndexOfValue(mVietInputMethodPrefs.getValue());
            mVietInputMethodPrefs.setSummary(inputMethodText[index]);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof CompatMultiSelectListPreference) {
                DialogFragment dialogFragment = LbkeyInputMethodDialogFragment.newInstance(getActivity(),
                        "enabled_subtypes");
                dialogFragment.setTargetFragment(this, 0);
                // With the support library's own dialog tag, super.onDisplayPreferenceDialog won't
                // open another dialog while this one is shown.
                dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        public interface OnUserSettingLanguageChangListener {
            void onUserSettingsLanguageChange();
        }

    }
}
