/*
 * Shows the keypress feedback settings: vibration and sound toggles, each with a strength seek
 * bar, plus an entry that opens a sound picker. The activity hosts the fragment and stacks nested
 * preference screens the same way as the backup settings screen. The fragment picks its XML
 * according to whether the device has a vibrator, so the vibration preference may be missing. In
 * onViewCreated it builds two value proxies and hands them to the seek bar preferences. The
 * proxies read and write the default SharedPreferences held in mPrefs and play demo vibrations or
 * sounds. While the fragment is resumed it listens for preference changes, refreshes the matching
 * widgets, the sound summary and the picker's enabled state, and logs each changed key. The list's
 * scroll position is saved and restored through the instance state bundle.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.VibratorUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.KeyPressSoundManager;
import com.quadeno.labankey.report.ReportLogUtils;
import com.quadeno.labankey.settings.ui.custom.seekbar.ComplexSeekBarPreference;
import com.quadeno.labankey.settings.ui.custom.seekbar.LbKeySeekBarPreference;

public class FeedbackSettingsActivity extends TransitionActivity implements
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_keyboard_sound_feedback);
        setContentView(R.layout.activity_feedback_settings);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mToolbar);
        }

        // Only on first creation; on recreation the FragmentManager has already restored the
        // fragment.
        if (savedInstanceState == null) {
            // Get current fragment if it exist (just for sure!!!):
            Fragment frag = getSupportFragmentManager().findFragmentByTag(FeedbackSettingsFragment.TAG);
            if (frag == null) {
                frag = new FeedbackSettingsFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag,
                    FeedbackSettingsFragment.TAG).commit();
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

    /**
     * Each nested screen gets a new fragment rooted at the screen's key. It is added on a back
     * stack entry named by that key, so Back returns to the parent.
     */
    @Override
    public boolean onPreferenceStartScreen(final PreferenceFragmentCompat caller, PreferenceScreen pref) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FeedbackSettingsFragment fragment = new FeedbackSettingsFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        transaction.add(R.id.fragment_container, fragment, pref.getKey());
        transaction.addToBackStack(pref.getKey());
        transaction.commit();
        return true;
    }

    public static class FeedbackSettingsFragment extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        public static String TAG = "FeedbackSettingsFragment.TAG";
        /**
         * Bundle key under which the RecyclerView layout manager's scroll state is stored.
         */
        private static String SAVE_LIST_STATE = "FEEDBACK_VIEW_STATE";

        private SharedPreferences mPrefs;

        private ComplexSeekBarPreference mVibrationSettingsPrefs;
        private ComplexSeekBarPreference mSoundSettingsPrefs;
        private Preference mSoundSelectPrefs;
        private LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy mVibrationSeekBarValueProxy, mSoundSeekBarValueProxy;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Without vibrator hardware the alternate XML is loaded, and
            // findPreference("vibrate_on") then yields null, which is why every use of
            // mVibrationSettingsPrefs is guarded.
            final boolean hasVibratorHardware = VibratorUtils.getInstance(getActivity()).hasVibrator();
            if (hasVibratorHardware) {
                setPreferencesFromResource(R.xml.feedback_settings_prefs, s);
            } else {
                setPreferencesFromResource(R.xml.feedback_settings_no_vibrator_prefs, s);
            }
            // onCreatePreferences runs inside super.onCreate, so mPrefs is set before
            // onViewCreated and before any proxy method or summary update reads it.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final RecyclerView recyclerView = getListView();
            if (recyclerView != null) {
                final int leftPadding = 4, topPadding = 0, rightPadding = 4, bottomPadding = 0;
                recyclerView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
            }
            Resources res = getResources();
            // The proxies have to exist before the setup methods below pass them to setValueProxy;
            // reversing the order would hand over null proxies.
            initSeekBarPrefsValueProxy(res);

            setupVibrationSettings();
            setupSoundSettings();
            setupSoundSelectSettings();

            // Removes the list dividers entirely, both drawable and height.
            setDivider(null);
            setDividerHeight(0);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            final RecyclerView recyclerView = getListView();
            if (recyclerView != null) {
                // Stores the layout manager's scroll position so onViewStateRestored can put the
                // list back where it was.
                outState.putParcelable(SAVE_LIST_STATE, recyclerView.getLayoutManager().onSaveInstanceState());
            }
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            // A null bundle on first creation skips the restore. Otherwise the saved layout
            // manager state is applied before the superclass restores the remaining view state.
            if (savedInstanceState != null) {
                RecyclerView recyclerView = getListView();
                if (recyclerView != null) {
                    Parcelable listState = savedInstanceState.getParcelable(SAVE_LIST_STATE);
                    if (listState != null) {
                        recyclerView.getLayoutManager().onRestoreInstanceState(listState);
                    }
                }
            }

            super.onViewStateRestored(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Values are reread on resume because the change listener is unregistered while
            // paused, so edits made meanwhile, for example in SoundSettingActivity, were not seen.
            if (mVibrationSettingsPrefs != null) {
                mVibrationSettingsPrefs.updateSettingsValue();
            }
            mSoundSettingsPrefs.updateSettingsValue();
            updateSoundSelectSummary();
            updateSoundSelectState();

            // Registration is paired with the unregister in onPause, so changes are only handled
            // while this screen is in the foreground.
            final SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            final SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Vibration keys refresh the vibration widget. Sound keys refresh the sound widget,
            // and toggling "sound_on" also enables or disables the picker. "pref_keyboard_sound"
            // only updates the picker summary. Every key, matched or not, is then logged.
            if (key.equals("vibrate_on") || key.equals("pref_new_vibration_duration_settings")) {
                if (mVibrationSettingsPrefs != null) {
                    mVibrationSettingsPrefs.updateSettingsValue();
                }
            } else if (key.equals("sound_on") || key.equals("pref_new_keypress_sound_volume")) {
                mSoundSettingsPrefs.updateSettingsValue();
                if (key.equals("sound_on")) {
                    updateSoundSelectState();
                }
            } else if (key.equals("pref_keyboard_sound")) {
                updateSoundSelectSummary();
            }
            // record settings to log file
            try {
                // Any exception from writing the log is discarded, so it does not propagate out of
                // the preference callback.
                ReportLogUtils.writeSettingsLog(getContext(), mPrefs, key);
            } catch (Exception e) {
            }
        }

        /**
         * Connects the vibration seek bar to its proxy, which supplies values, text and demo
         * vibrations.
         */
        private void setupVibrationSettings() {
            mVibrationSettingsPrefs = (ComplexSeekBarPreference) findPreference("vibrate_on");
            if (mVibrationSettingsPrefs != null) {
                try {
                    mVibrationSettingsPrefs.setValueProxy(mVibrationSeekBarValueProxy);
                } catch (Exception e) {
                }
            }
        }

        private void setupSoundSettings() {
            mSoundSettingsPrefs = (ComplexSeekBarPreference) findPreference("sound_on");
            if (mSoundSettingsPrefs != null) {
                try {
                    mSoundSettingsPrefs.setValueProxy(mSoundSeekBarValueProxy);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Opening the picker starts SoundSettingActivity; returning false leaves click handling to
         * the preference framework as well.
         */
        private void setupSoundSelectSettings() {
            mSoundSelectPrefs = findPreference("pref_key_sound_settings");
            mSoundSelectPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent soundSettingIntent = new Intent(getActivity(), SoundSettingActivity.class);
                    startActivity(soundSettingIntent);
                    return false;
                }
            });
        }

        /**
         * The sound name is resolved in order. An ExternalKeyboardTheme supplies its
         * "keyboardSound" value. A custom theme with an empty value falls back to the configured
         * default sound. Otherwise, or if the name is still empty, the current sound setting is
         * used. The name is then mapped to an index and from the index to a display name. For
         * example, a non-custom external theme with no keyboardSound ends up showing the current
         * sound setting's name.
         */
        private void updateSoundSelectSummary() {
            final Context context = getActivity();
            String soundName = null;
            final KeyboardTheme currentKeyboardTheme = SettingsValues.getKeyboardTheme(context, mPrefs);
            if (currentKeyboardTheme instanceof ExternalKeyboardTheme) {
                final ExternalKeyboardTheme externalKbTheme = (ExternalKeyboardTheme) currentKeyboardTheme;
                soundName = externalKbTheme.getString("keyboardSound");
                if (currentKeyboardTheme.isCustom() && TextUtils.isEmpty(soundName)) {
                    // Set default keyboard sound
                    soundName = context.getString(R.string.config_default_keyboard_sound_value);
                }
            }
            if (TextUtils.isEmpty(soundName)) {
                soundName = SettingsValues.getCurrentSound(context, mPrefs);
            }
            int index = SettingsValues.getIndexOfSoundValue(context, getResources(), soundName);
            String summary = SettingsValues.getSoundName(context.getResources(), index);
            if (mSoundSelectPrefs != null) {
                mSoundSelectPrefs.setSummary(summary);
            }
        }

        /**
         * The picker is only usable while the sound checkbox is checked.
         */
        private void updateSoundSelectState() {
            mSoundSelectPrefs.setEnabled(mSoundSettingsPrefs.isChecked());
        }

        private void initSeekBarPrefsValueProxy(final Resources res) {
            // The vibration seek bar value is a duration in milliseconds, and a negative value
            // means the system default. Writing the default removes the key, so reads fall back to
            // SettingsValues' default.
            mVibrationSeekBarValueProxy = new ComplexSeekBarPreference.ComplexSeekBarPreferenceValueProxy() {
                @Override
                public int readSeekBarPreferenceValue(String key) {
                    return SettingsValues.readVibrationDuration(mPrefs, res);
                }

                @Override
                public int readSeekBarDefaultPreferenceValue(String key) {
                    return SettingsValues.readDefaultVibrationDuration(res);
                }

                @Override
                public void writeSeekBarValue(String key, int value) {
                    mPrefs.edit().putInt(key, value).apply();
                }

                @Override
                public void writeSeekBarDefaultValue(String key) {
                    mPrefs.edit().remove(key).apply();
                }

                @Override
                public String getSeekBarValueText(int value) {
                    // A value of 30 is formatted with the milliseconds abbreviation string, while
                    // any negative value shows the system default text.
                    return value >= 0 ? res.getString(R.string.abbreviation_unit_milliseconds, value) : res
                            .getString(R.string.system_default);
                }

                @Override
                public void feedBackSeekBarValue(int value) {
                    VibratorUtils.getInstance(getActivity()).vibrate(value);
                }

                @Override
                public boolean readCheckboxValue(String key) {
                    boolean defValue = res.getBoolean(R.bool.config_default_vibration_enabled);
                    return mPrefs.getBoolean(key, defValue);
                }

                @Override
                public void writeCheckBoxValue(String key, boolean value) {
                    mPrefs.edit().putBoolean(key, value).apply();
                }

                @Override
                public void demoEnableSettings(String key, int value) {
                    // The negative system-default value is replaced by 20 so the demo still
                    // produces a vibration.
                    if (value < 0) {
                        value = 20;
                    }
                    VibratorUtils.getInstance(getActivity()).vibrate(value);
                }

                @Override
                public void handleSubPrefOnClickEvent(String prefKey, String seekBarPrefKey) {
                    // Clicking the sub-preference resets the seek bar to its default by deleting
                    // its stored key.
                    writeSeekBarDefaultValue(seekBarPrefKey);
                }
            };

            // The sound seek bar value is a volume step that is scaled to a 0 to 1 playback volume
            // by dividing by the seek bar maximum. Negative values show the system default text.
            mSoundSeekBarValueProxy = new ComplexSeekBarPreference.ComplexSeekBarPreferenceValueProxy() {
                @Override
                public int readSeekBarPreferenceValue(String key) {
                    return SettingsValues.readKeypressSoundVolume(mPrefs, res);
                }

                @Override
                public int readSeekBarDefaultPreferenceValue(String key) {
                    return SettingsValues.readDefaultSoundVolume(res);
                }

                @Override
                public void writeSeekBarValue(String key, int value) {
                    mPrefs.edit().putInt(key, value).apply();
                }

                @Override
                public void writeSeekBarDefaultValue(String key) {
                    mPrefs.edit().remove(key).apply();
                }

                @Override
                public String getSeekBarValueText(int value) {
                    return value >= 0 ? String.valueOf(value) : res.getString(R.string.system_default);
                }

                @Override
                public void feedBackSeekBarValue(int value) {
                    // Float division keeps the fraction: a value of 50 with a maximum of 100 plays
                    // at volume 0.5, where integer division would give 0.
                    KeyPressSoundManager.getInstance().playCustomDemoSound(0, value / (float) mSoundSettingsPrefs.getMaxValue());
                }

                @Override
                public boolean readCheckboxValue(String key) {
                    boolean defValue = res.getBoolean(R.bool.config_default_sound_enabled);
                    return mPrefs.getBoolean(key, defValue);
                }

                @Override
                public void writeCheckBoxValue(String key, boolean value) {
                    mPrefs.edit().putBoolean(key, value).apply();
                }

                @Override
                public void demoEnableSettings(String key, int value) {
                    // -1 stands for the system default volume
                    if (value == -1.0F) {
                        // The int value is compared after promotion to float. With -1 replaced by
                        // 99, the demo plays at 99 divided by the seek bar maximum instead of a
                        // negative volume.
                        value = 99;
                    }
                    KeyPressSoundManager.getInstance().playCustomDemoSound(0, value / (float) mSoundSettingsPrefs.getMaxValue());
                }

                @Override
                public void handleSubPrefOnClickEvent(String prefKey, String seekBarPrefKey) {
                    writeSeekBarDefaultValue(seekBarPrefKey);
                }
            };
        }
    }
}
