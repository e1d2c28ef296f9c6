/*
 * Provides the keyboard-layout settings screen: an activity that hosts a preference fragment, plus
 * a demo keyboard preview the user can show or hide with a checkbox. The fragment links seek-bar
 * and list preferences to value proxies that read and write the default SharedPreferences through
 * SettingsValues. Every preference change calls the activity's size listener, which waits 200 ms
 * after the last change and then re-renders the demo with freshly read settings. Sub-screens open
 * as new fragment instances that share the same two listeners. Each instance reports its root key
 * to mPrefScreenListener, which hides the demo and remembers the key so the preview can pick its
 * theme.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.quadeno.customviews.CustomListPreference;
import com.quadeno.inputmethod.labankey.DemoKeyboard;
import com.quadeno.inputmethod.labankey.ResetSettingsDialog;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.SubtypeSwitcher;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.report.ReportLogUtils;
import com.quadeno.labankey.settings.ui.custom.KeySizeChoiceListPreference;
import com.quadeno.labankey.settings.ui.custom.SimpleCheckboxPreference;
import com.quadeno.labankey.settings.ui.custom.seekbar.ComplexSeekBarPreference;
import com.quadeno.labankey.settings.ui.custom.seekbar.LbKeySeekBarPreference;
import com.quadeno.labankey.settings.ui.custom.seekbar.SimpleSeekBarPreference;

public class KeyboardLayoutSettingsActivity extends TransitionActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        View.OnClickListener {

    /**
     * Built once at the end of onCreate and reused by both the show path and the reload path,
     * which render it into mKeyboardViewFrame.
     */
    private DemoKeyboard mDemoKeyboard;
    /**
     * Its checked state is flipped by hand wherever code hides the demo, so the box keeps matching
     * the frame's visibility.
     */
    private CheckBox mShowHideDemoKeyboardBtn;
    private SharedPreferences mPrefs;
    /**
     * Settings snapshot for the current subtype locale. Only reloadChangeSettingsKeyboard
     * refreshes it, so showDemoKeyboard renders with whatever snapshot was taken last.
     */
    private SettingsValues mCurrentSettings;
    /**
     * The visibility of this frame is the only record of whether the demo is showing;
     * isShowingDemoKeyboard and hideDemoKeyboard both test it.
     */
    private FrameLayout mKeyboardViewFrame;
    /**
     * Passed to every fragment instance, sub-screens included, so a change on any screen reaches
     * handleDemoKeyboardSettingsChange.
     */
    private KeyboardLayoutSettingsFragment.KeyboardSizeSettingsChangeListener mLayoutSettingsChangeListener;
    private boolean mIsTablet;
    /**
     * Posted through mHandler so that a burst of preference changes produces a single reload.
     */
    private Runnable mReloadRunnable;
    /**
     * Debounce window. Example: three changes 50 ms apart each cancel the pending runnable and
     * post it again, so a single reload runs 200 ms after the last change, 300 ms after the first.
     */
    private static final int RELOAD_DEMO_KEYBOARD_THRESHOLD_IN_MILIS = 200;
    /**
     * Bound to the main looper, so the delayed reload touches views on the UI thread.
     */
    private Handler mHandler;


    /**
     * Shared by all fragment instances. The base class stores the root key, and showDemoKeyboard
     * and reloadChangeSettingsKeyboard read that stored key to decide the theme.
     */
    private KeyboardLayoutSettingsFragment.OnPreferenceScreenChangedListener mPrefScreenListener
            = new KeyboardLayoutSettingsFragment.OnPreferenceScreenChangedListener() {
        @Override
        void onPreferenceScreenChanged(String rootKey) {
            // Stores the key before hiding, so the next show already sees the new screen.
            super.onPreferenceScreenChanged(rootKey);
            // Moving to another screen closes an open preview. The toggle unchecks the box, which
            // was checked while the demo was visible.
            if (isShowingDemoKeyboard()) {
                hideDemoKeyboard();
                mShowHideDemoKeyboardBtn.toggle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_layout);
        setTitle(R.string.settings_keyboard_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(toolbar);
        }

        // Must run before SubtypeSwitcher.getInstance() is used to read the locale a few lines
        // below.
        SubtypeSwitcher.initializeIfNecessary(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mShowHideDemoKeyboardBtn = (CheckBox) findViewById(R.id.showHideDemoKeyboardBtn);
        mKeyboardViewFrame = (FrameLayout) findViewById(R.id.keyboard_view_demo);
        mCurrentSettings = SettingsValues.getCurrentSettingsValue(this,
                SubtypeSwitcher.getInstance().getCurrentSubtypeLocale(), false);
        mShowHideDemoKeyboardBtn.setOnClickListener(this);
        //create keyboard layout settings changed listener
        mLayoutSettingsChangeListener = new KeyboardLayoutSettingsFragment.KeyboardSizeSettingsChangeListener() {
            @Override
            public void onKeyboardSizeSettingsChange() {
                handleDemoKeyboardSettingsChange();
            }
        };

        // Read before any fragment is created because it goes into the fragment constructor. There
        // it decides which XML resource the split-keyboard screen inflates.
        mIsTablet = LabanKeyUtils.isTablet(this);
        // The runnable is created before the handler, and both exist before any fragment can call
        // the listener.
        createReloadRunnable();
        mHandler = new Handler(Looper.getMainLooper());
        // When the activity is recreated, the fragment manager restores its fragments itself, so
        // no transaction is issued. Restored instances come through the no-argument constructor
        // and carry no listeners.
        if (savedInstanceState == null) {
            // Display the fragment as the main content.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(KeyboardLayoutSettingsFragment.TAG);
            if (fragment == null) {
                fragment = new KeyboardLayoutSettingsFragment(mLayoutSettingsChangeListener, mPrefScreenListener, mIsTablet);
            }

            // The tag lets onBackPressed find this root fragment again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, KeyboardLayoutSettingsFragment.TAG)
                    .commit();
        }

        //create demo keyboard
        mDemoKeyboard = new DemoKeyboard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A preview laid out for the old configuration is closed rather than resized. The checkbox is
     * flipped back so it matches.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isShowingDemoKeyboard()) {
            // Revert to original image and hide keyboard
            mShowHideDemoKeyboardBtn.toggle();
            hideDemoKeyboard();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean consumed = true;
        switch (itemId) {
            // Up navigation goes through onBackPressed, so the fragment still reports its screen
            // before the back stack is popped.
            case android.R.id.home:
                setTitle(R.string.settings_keyboard_layout);
                this.onBackPressed();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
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
    public void onBackPressed() {
        // Looks up the fragment by the root tag. Sub-screens are tagged with their screen key
        // instead, in onPreferenceStartScreen.
        KeyboardLayoutSettingsFragment fragment = (KeyboardLayoutSettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(KeyboardLayoutSettingsFragment.TAG);
        if (fragment != null) {
            // Reports the fragment's screen key to the shared listener, which hides the demo and
            // records that key.
            fragment.onBackPressed();
        }
        super.onBackPressed();
        // Set after the pop because sub-screen fragments replace the title in onCreatePreferences.
        setTitle(R.string.settings_keyboard_layout);
    }

    /**
     * One class serves both the top-level list and every sub-screen. The rootKey given to
     * onCreatePreferences selects the XML resource and the title.
     */
    public static class KeyboardLayoutSettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Used only for the top-level instance; sub-screen instances are tagged with their
         * PreferenceScreen key.
         */
        public static final String TAG = "KeyboardLayoutSettingsFragment.TAG";

        private PreferenceScreen mKeyboardSizePrefsScreen;
        private PreferenceScreen mKeyboardExtraRowPrefsScreen;
        private SimpleSeekBarPreference mKeyLongPressTimeoutPrefs;
        private SimpleSeekBarPreference mIncreaseKeyHeightPrefs;
        private SimpleSeekBarPreference mIncreaseKeyWidthPrefs;
        private SimpleSeekBarPreference mIncreaseKeyTextSizePrefs;
        private ComplexSeekBarPreference mSplitKeyboardLandScapePrefs;
        private ComplexSeekBarPreference mSplitKeyboardPortraitPrefs;
        //add more separate keyboard row
        private CustomListPreference mShowSubKeyRowListPrefs;
        private SimpleCheckboxPreference mAddSmallNumberOnTopKey;

        private CustomListPreference mVoicePrefs;
        private SharedPreferences mPrefs;
        private String mShowNumberRowValue;

        //normal settings
        private ResetSettingsDialog mResetKeyboardSizeSettings;
        private KeySizeChoiceListPreference mKeyboardSizePortraitChoiceListPrefs;
        private KeySizeChoiceListPreference mKeyboardSizeLandscapeChoiceListPrefs;

        /**
         * These proxies are built once per instance in onViewCreated and handed to the seek-bar
         * preferences. Each one maps a preference key to a SettingsValues read and to
         * SharedPreferences writes.
         */
        private LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy mKeyTextSizeValueProxy;
        private LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy mIncreaseKeyWidthValueProxy;
        private LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy mIncreaseKeyHeightValueProxy;
        /**
         * A single instance serves both the landscape and the portrait split preferences; the key
         * argument tells them apart.
         */
        private ComplexSeekBarPreference.ComplexSeekBarPreferenceValueProxy mSplitKeyboardValueProxy;
        private KeyboardSizeSettingsChangeListener mListener;
        private OnPreferenceScreenChangedListener mPreferenceScreenChangedListener;

        //listener
        private Preference.OnPreferenceChangeListener mResetPreferenceOnChangeListener;

        /**
         * Stays false for instances made through the no-argument constructor. Such instances also
         * have null listeners, so the null-checked notifications do nothing.
         */
        private boolean mIsTablet;

        /**
         * Used by the framework when it restores the fragment.
         */
        public KeyboardLayoutSettingsFragment() {
        }

        /**
         * Used by the activity for the root screen and for each sub-screen. It passes the same
         * listeners and tablet flag every time.
         */
        public KeyboardLayoutSettingsFragment(KeyboardSizeSettingsChangeListener listener, OnPreferenceScreenChangedListener prefScreenListener, boolean isTablet) {
            mListener = listener;
            mPreferenceScreenChangedListener = prefScreenListener;
            mIsTablet = isTablet;
        }

        /**
         * PreferenceFragmentCompat's onCreate calls onCreatePreferences, so the hierarchy already
         * exists when findPreference runs here. mPrefs is set after that call, but the proxies
         * read the field only when they are invoked.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mKeyboardSizePrefsScreen = (PreferenceScreen) findPreference("pref_keyboard_size_settings");
            mKeyboardExtraRowPrefsScreen = (PreferenceScreen) findPreference("pref_keyboard_size_settings");
            mShowNumberRowValue = getString(R.string.prefs_number_row_visibility_show_value);
            if (mKeyboardSizePrefsScreen != null) {
                // Hides the size screen entry and registers this fragment as its click listener.
                mKeyboardSizePrefsScreen.setVisible(false);
                mKeyboardSizePrefsScreen.setOnPreferenceClickListener(this);
            }
            if (mKeyboardExtraRowPrefsScreen != null) {
                mKeyboardExtraRowPrefsScreen.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // Example: on a phone with rootKey "pref_split_keyboard_settings", this test fails
            // because mIsTablet is false, and the second branch inflates the advance XML instead.
            // On a tablet the same key inflates the main XML rooted at that screen.
            if (rootKey == null || rootKey.equals("pref_keyboard_size_settings")
                    || (mIsTablet && "pref_split_keyboard_settings".equals(rootKey))) {
                setPreferencesFromResource(R.xml.keyboard_layout_settings_prefs, rootKey);
                if ("pref_keyboard_size_settings".equals(rootKey)) {
                    getActivity().setTitle(R.string.settings_keyboard_layout_keyboard_size);
                    // The note is shown only for a custom theme. On this screen the demo swaps a
                    // custom theme for the default one, so the preview would differ from the
                    // user's keyboard.
                    findPreference("pref_customtheme_size_setting_note").setVisible(SettingsValues
                            .getKeyboardTheme(getActivity(), PreferenceManager.getDefaultSharedPreferences
                                    (getActivity())).isCustom());
                } else if ("pref_split_keyboard_settings".equals(rootKey)) {
                    getActivity().setTitle(R.string.split_keyboard_settings_title);
                }
            } else if (rootKey.equals("pref_split_keyboard_settings")) {
                setPreferencesFromResource(R.xml.keyboard_layout_settings_advance_prefs, rootKey);
                getActivity().setTitle(R.string.split_keyboard_settings_title);
            } else if (rootKey.equals("pref_subkey_row")) {
                setPreferencesFromResource(R.xml.keyboard_layout_settings_prefs, rootKey);
                getActivity().setTitle(R.string.sub_key_row);
            }
            // These lookups run against whatever hierarchy was inflated. The null checks cover
            // sub-screens that do not contain these entries.
            PreferenceScreen splitKeyboard = (PreferenceScreen) findPreference("pref_split_keyboard_settings");
            if (splitKeyboard != null) {
                splitKeyboard.setVisible(false);
            }

            SimpleCheckboxPreference languageSwitchKey = (SimpleCheckboxPreference) findPreference("pref_show_language_switch_key_new");
            if (languageSwitchKey != null) {
                languageSwitchKey.setVisible(false);
            }
            SimpleCheckboxPreference hideKey = (SimpleCheckboxPreference) findPreference("pref_show_hide_keyboard_key");
            if (hideKey != null) {
                hideKey.setVisible(false);
            }
            SimpleCheckboxPreference displayCapture = (SimpleCheckboxPreference) findPreference("pref_display_capital_letters");
            if (displayCapture != null) {
                displayCapture.setVisible(false);
            }

            SimpleCheckboxPreference numKeypad = (SimpleCheckboxPreference) findPreference("number_keypad_enable");
            if (numKeypad != null) {
                numKeypad.setVisible(false);
            }
            SimpleCheckboxPreference disableFullScreen = (SimpleCheckboxPreference) findPreference("ic_settings_disable_full_screen");
            if (disableFullScreen != null) {
                disableFullScreen.setVisible(false);
            }

            // Reports the root key, which is null for the top-level screen, so the activity hides
            // the demo and stores the key.
            if (mPreferenceScreenChangedListener != null)
                mPreferenceScreenChangedListener.onPreferenceScreenChanged(rootKey);
            // This first call runs before onViewCreated has built the split proxy, so the split
            // preferences receive a null proxy here. The call in onViewCreated then gives them the
            // real one. The long-press proxy is created anew on each call.
            setupAdvanceSetting();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            RecyclerView listView = getListView();
            if (listView != null) {
                // setPadding takes pixels, so these are raw pixel values and are not density
                // scaled.
                listView.setPadding(4, 4, 4, 0);
            }
            getView().setBackgroundColor(getResources().getColor(R.color.new_background_color));

            Resources res = getResources();
            // The proxies must exist before setupAdvanceSetting and setupNormalSettings hand them
            // to the preferences; reversing the order would pass null.
            initSplitKeyboardValueProxy(res);
            initKeyboardSizeValueProxy(res);
            setupAdvanceSetting();
            setupNormalSettings();
            setDivider(null);
            setDividerHeight(0);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Re-reads the stored values so that changes made elsewhere show on return.
            // notifyKeyboardSizeChange then schedules a demo reload.
            updateSeekBarValue();
            updateKeyboardSizeValue();
            if (mShowSubKeyRowListPrefs != null)
                mShowSubKeyRowListPrefs.updatePreferenceValue();
            updateAddMoreNumberOnTopKeyState();
            notifyKeyboardSizeChange("");
            // Registered in onResume and removed in onPause, so only the resumed fragment reacts
            // to preference writes.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Empty or null keys are ignored entirely, so they trigger neither a demo reload nor a
            // log.
            if (!TextUtils.isEmpty(key)) {
                // The checkbox key and the scale key both feed one combined preference, so a
                // change to either refreshes it.
                if (key.equals("use_split_keyboard_landscape") ||
                        key.equals("split_keyboard_scale_landscape")) {
                    if (mSplitKeyboardLandScapePrefs != null)
                        mSplitKeyboardLandScapePrefs.updateSettingsValue();
                } else if (key.equals("use_split_keyboard_portrait") ||
                        key.equals("split_keyboard_scale_portrait")) {
                    if (mSplitKeyboardPortraitPrefs != null)
                        mSplitKeyboardPortraitPrefs.updateSettingsValue();
                } else if (key.equals("show_number_row")) {
                    updateAddMoreNumberOnTopKeyState();
                }

                // Runs for every non-empty key, not only size keys, so any change on these screens
                // reloads the demo after the debounce.
                notifyKeyboardSizeChange(key);
                try {
                    ReportLogUtils.writeSettingsLog(getContext(), mPrefs, key);
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning false leaves the click unconsumed, so the preference library continues its
            // own handling.
            String key = preference.getKey();
            if (TextUtils.isEmpty(key)) return false;
            return false;
        }

        /**
         * Called from the activity before the back stack pops. It passes this fragment's own
         * screen key.
         */
        void onBackPressed() {
            if (mPreferenceScreenChangedListener != null)
                mPreferenceScreenChangedListener.onPreferenceScreenChanged(getPreferenceScreen().getKey());
        }

        private void notifyKeyboardSizeChange(String key) {
            if (mListener != null) {
                mListener.onKeyboardSizeSettingsChange();
            }
        }

        /**
         * The preference lookups must come first, because the proxy setup and the reset listener
         * use the fields they fill.
         */
        private void setupNormalSettings() {
            getNormalSettingsPrefs();
            setupNormalSeekBarProxy();
            setupResetKeySizeSettings();
            getKeySizeChoiceListSettings();
        }

        private void getKeySizeChoiceListSettings() {
            mKeyboardSizePortraitChoiceListPrefs = (KeySizeChoiceListPreference) findPreference("keyboard_portrait_height_adjust");
            mKeyboardSizeLandscapeChoiceListPrefs = (KeySizeChoiceListPreference) findPreference("keyboard_landscape_height_adjust");
        }

        /**
         * Once the reset dialog commits a change, every key-size preference re-reads its stored
         * value so it shows the reset result. Returning true lets the change be saved.
         */
        private void setupResetKeySizeSettings() {
            if (mResetPreferenceOnChangeListener == null) {
                mResetPreferenceOnChangeListener = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (mIncreaseKeyHeightPrefs != null)
                            mIncreaseKeyHeightPrefs.updateSettingsValue();
                        if (mIncreaseKeyWidthPrefs != null)
                            mIncreaseKeyWidthPrefs.updateSettingsValue();
                        if (mIncreaseKeyTextSizePrefs != null)
                            mIncreaseKeyTextSizePrefs.updateSettingsValue();

                        if (mKeyboardSizePortraitChoiceListPrefs != null)
                            mKeyboardSizePortraitChoiceListPrefs.updateSettingValue();
                        if (mKeyboardSizeLandscapeChoiceListPrefs != null)
                            mKeyboardSizeLandscapeChoiceListPrefs.updateSettingValue();
                        return true;
                    }
                };
            }
            if (mResetKeyboardSizeSettings != null) {
                mResetKeyboardSizeSettings.setOnPreferenceChangeListener(mResetPreferenceOnChangeListener);
            }
        }

        /**
         * Called from both onCreatePreferences and onViewCreated. It re-runs the lookups each time
         * because the hierarchy may have changed.
         */
        private void setupAdvanceSetting() {
            getAdvanceSettingsPrefs();
            setupAdvanceSeekBarProxy();
            setupVoiceMode();
        }

        private void getNormalSettingsPrefs() {
            mIncreaseKeyHeightPrefs = (SimpleSeekBarPreference) findPreference("pref_increase_key_height");
            mIncreaseKeyWidthPrefs = (SimpleSeekBarPreference) findPreference("pref_increase_key_width");
            mIncreaseKeyTextSizePrefs = (SimpleSeekBarPreference) findPreference("pref_adjust_key_text_size");
            mShowSubKeyRowListPrefs = (CustomListPreference) findPreference("show_number_row");
            mAddSmallNumberOnTopKey = (SimpleCheckboxPreference) findPreference("more_hint_number_on_main_keyboard");
            mResetKeyboardSizeSettings = (ResetSettingsDialog) findPreference("pref_reset_all_settings_key_size");
        }

        private void getAdvanceSettingsPrefs() {
            mKeyLongPressTimeoutPrefs = (SimpleSeekBarPreference) findPreference("pref_key_longpress_timeout");
            mSplitKeyboardLandScapePrefs = (ComplexSeekBarPreference) findPreference("use_split_keyboard_landscape");
            mSplitKeyboardPortraitPrefs = (ComplexSeekBarPreference) findPreference("use_split_keyboard_portrait");
            mVoicePrefs = (CustomListPreference) findPreference("voice_mic_mode");
        }

        /**
         * Each preference refreshes its displayed value from storage. The null checks cover
         * screens where a preference is absent.
         */
        private void updateSeekBarValue() {
            if (mKeyLongPressTimeoutPrefs != null) {
                mKeyLongPressTimeoutPrefs.updateSettingsValue();
            }
            if (mSplitKeyboardLandScapePrefs != null) {
                mSplitKeyboardLandScapePrefs.updateSettingsValue();
            }
            if (mSplitKeyboardPortraitPrefs != null) {
                mSplitKeyboardPortraitPrefs.updateSettingsValue();
            }
            if (mIncreaseKeyHeightPrefs != null) {
                mIncreaseKeyHeightPrefs.updateSettingsValue();
            }
            if (mIncreaseKeyWidthPrefs != null) {
                mIncreaseKeyWidthPrefs.updateSettingsValue();
            }
            if (mIncreaseKeyTextSizePrefs != null) {
                mIncreaseKeyTextSizePrefs.updateSettingsValue();
            }
        }

        /**
         * Each setup passes a field proxy, so it must run after initKeyboardSizeValueProxy.
         */
        private void setupNormalSeekBarProxy() {
            if (mIncreaseKeyHeightPrefs != null) {
                setupIncreaseKeyHeightPreference();
            }
            if (mIncreaseKeyWidthPrefs != null) {
                setupIncreaseKeyWidthPreference();
            }
            if (mIncreaseKeyTextSizePrefs != null) {
                setupIncreaseTextSizePreference();
            }

        }

        /**
         * Refreshes the two height choice lists from storage.
         */
        private void updateKeyboardSizeValue() {
            if (mKeyboardSizePortraitChoiceListPrefs != null) {
                mKeyboardSizePortraitChoiceListPrefs.updateSettingValue();
            }
            if (mKeyboardSizeLandscapeChoiceListPrefs != null) {
                mKeyboardSizeLandscapeChoiceListPrefs.updateSettingValue();
            }
        }

        private void updateAddMoreNumberOnTopKeyState() {
        }

        private void setupIncreaseKeyHeightPreference() {
            mIncreaseKeyHeightPrefs.setValueProxy(mIncreaseKeyHeightValueProxy);
        }

        private void setupIncreaseKeyWidthPreference() {
            mIncreaseKeyWidthPrefs.setValueProxy(mIncreaseKeyWidthValueProxy);
        }

        private void setupIncreaseTextSizePreference() {
            mIncreaseKeyTextSizePrefs.setValueProxy(mKeyTextSizeValueProxy);
        }

        /**
         * Fetches the resources once and shares them with the long-press proxy.
         */
        private void setupAdvanceSeekBarProxy() {
            Resources res = getResources();
            if (mKeyLongPressTimeoutPrefs != null) {
                setUpLongPressTimeOutPreference(res);
            }
            if (mSplitKeyboardLandScapePrefs != null) {
                setupLandScapeSplitKeyboardPreference();
            }
            if (mSplitKeyboardPortraitPrefs != null) {
                setupPortraitSplitKeyboardPreference();
            }
        }

        private void setupVoiceMode() {

        }

        /**
         * Reading and defaults go through SettingsValues. Resetting removes the key rather than
         * writing the default number. Example: a value of 300 is shown through the milliseconds
         * unit string filled with "300".
         */
        private void setUpLongPressTimeOutPreference(final Resources res) {
            mKeyLongPressTimeoutPrefs.setValueProxy(new LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy() {
                @Override
                public int readSeekBarPreferenceValue(String key) {
                    return SettingsValues.readKeyLongpressTimeout(mPrefs, res);
                }

                @Override
                public int readSeekBarDefaultPreferenceValue(String key) {
                    return SettingsValues.readDefaultKeyLongpressTimeout(res);
                }

                // Stores the value under the key the preference passes in, with apply() writing
                // asynchronously.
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
                    return res.getString(R.string.abbreviation_unit_milliseconds,
                            String.valueOf(value));
                }

                @Override
                public void feedBackSeekBarValue(int resId) {

                }
            });
        }

        /**
         * Built only once per fragment. It keeps the checkbox state and the scale for each
         * orientation under separate keys.
         */
        private void initSplitKeyboardValueProxy(final Resources res) {
            if (mSplitKeyboardValueProxy == null)
                mSplitKeyboardValueProxy = new ComplexSeekBarPreference.ComplexSeekBarPreferenceValueProxy() {
                    @Override
                    public void handleSubPrefOnClickEvent(String prefKey, String seekBarKey) {
                        writeSeekBarDefaultValue(seekBarKey);
                    }

                    @Override
                    public boolean readCheckboxValue(String key) {
                        // A missing checkbox key reads as false, so split mode starts off until it
                        // is written.
                        return mPrefs.getBoolean(key, false);
                    }

                    @Override
                    public void writeCheckBoxValue(String key, boolean state) {
                        mPrefs.edit().putBoolean(key, state).apply();
                    }

                    @Override
                    public void demoEnableSettings(String key, int orient) {
                    }

                    @Override
                    public int readSeekBarPreferenceValue(String key) {
                        return SettingsValues.readSplitKeyScale(key, mPrefs, res);
                    }

                    @Override
                    public int readSeekBarDefaultPreferenceValue(String key) {
                        return SettingsValues.readDefaultSplitKeyScale(res);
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
                        return res.getString(R.string.split_key_scale_percent, String.valueOf(value));
                    }

                    @Override
                    public void feedBackSeekBarValue(int resId) {

                    }
                };
        }

        /**
         * All three proxies follow one pattern and differ only in the SettingsValues read methods
         * and the label string. Height and width share the same percent label.
         */
        private void initKeyboardSizeValueProxy(final Resources res) {

            // Each proxy is created only when absent, so repeated onViewCreated calls keep the
            // existing instances.
            if (mIncreaseKeyHeightValueProxy == null) {
                mIncreaseKeyHeightValueProxy = new LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy() {
                    @Override
                    public int readSeekBarPreferenceValue(String key) {
                        return SettingsValues.readKeyIncreaseHeight(key, mPrefs, res);
                    }

                    @Override
                    public int readSeekBarDefaultPreferenceValue(String key) {
                        return SettingsValues.readDefaultKeyIncreaseHeight(res);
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
                        return res.getString(R.string.increase_key_size_percent, String.valueOf(value));
                    }

                    @Override
                    public void feedBackSeekBarValue(int resId) {

                    }
                };
            }

            if (mIncreaseKeyWidthValueProxy == null) {
                mIncreaseKeyWidthValueProxy = new LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy() {
                    @Override
                    public int readSeekBarPreferenceValue(String key) {
                        return SettingsValues.readKeyIncreaseWidth(key, mPrefs, res);
                    }

                    @Override
                    public int readSeekBarDefaultPreferenceValue(String key) {
                        return SettingsValues.readDefaultKeyIncreaseWidth(res);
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
                        return res.getString(R.string.increase_key_size_percent, String.valueOf(value));
                    }

                    @Override
                    public void feedBackSeekBarValue(int resId) {

                    }
                };
            }

            if (mKeyTextSizeValueProxy == null) {
                mKeyTextSizeValueProxy = new LbKeySeekBarPreference.LbKeySeekBarPreferenceValueProxy() {
                    @Override
                    public int readSeekBarPreferenceValue(String key) {
                        // The key is passed through to SettingsValues, so one proxy can serve any
                        // text-size key.
                        return SettingsValues.readKeyTextSize(key, mPrefs, res);
                    }

                    @Override
                    public int readSeekBarDefaultPreferenceValue(String key) {
                        return SettingsValues.readDefaultKeyTextSize(res);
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
                        return res.getString(R.string.adjust_key_text_size_percent, String.valueOf(value));
                    }

                    @Override
                    public void feedBackSeekBarValue(int resId) {

                    }
                };
            }
        }

        /**
         * Any exception from setValueProxy is swallowed, so the split preference is simply left
         * without a proxy.
         */
        private void setupLandScapeSplitKeyboardPreference() {
            try {
                mSplitKeyboardLandScapePrefs.setValueProxy(mSplitKeyboardValueProxy);
            } catch (Exception ignored) {
            }

        }

        private void setupPortraitSplitKeyboardPreference() {
            try {
                mSplitKeyboardPortraitPrefs.setValueProxy(mSplitKeyboardValueProxy);
            } catch (Exception ignored) {
            }
        }


        /**
         * Implemented by the activity to schedule the debounced demo reload.
         */
        public interface KeyboardSizeSettingsChangeListener {
            void onKeyboardSizeSettingsChange();
        }

        /**
         * The base class only records the last root key. The activity's subclass adds hiding the
         * demo on top of that.
         */
        public static class OnPreferenceScreenChangedListener {
            String rootKey;

            void onPreferenceScreenChanged(String rootKey) {
                this.rootKey = rootKey;
            }
        }
    }

    /**
     * The sub-screen fragment replaces the shown screen. It is tagged and back-stacked with the
     * screen key, so back pops only this screen. ARG_PREFERENCE_ROOT becomes
     * the rootKey passed to the new fragment's onCreatePreferences. Returning true tells the
     * preference library the navigation is handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The new instance gets the same listeners as the root, so changes made on a sub-screen
        // still reload the demo.
        KeyboardLayoutSettingsFragment fragment = new KeyboardLayoutSettingsFragment(mLayoutSettingsChangeListener, mPrefScreenListener, mIsTablet);
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        fragment.setArguments(args);

        fragmentTransaction.replace(R.id.fragment_container, fragment,
                preferenceScreen.getKey());
        fragmentTransaction.addToBackStack(preferenceScreen.getKey());
        fragmentTransaction.commit();
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Runs after the framework has already toggled the checkbox. handleDemoKeyboard decides
        // from the frame's visibility, not from the checked state.
        if (id == R.id.showHideDemoKeyboardBtn) {
            handleDemoKeyboard();
        }
    }


    /**
     * Toggles the demo; the frame's visibility decides between hide and show.
     */
    private void handleDemoKeyboard() {
        if (isShowingDemoKeyboard()) {
            hideDemoKeyboard();
        } else {
            showDemoKeyboard();
        }
    }

    private void showDemoKeyboard() {
        // The guard keeps a second show from restarting the animation and rebuilding the view.
        if (!isShowingDemoKeyboard()) {
            mKeyboardViewFrame.setVisibility(View.VISIBLE);
            mKeyboardViewFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_top));
            KeyboardTheme theme = SettingsValues.getKeyboardTheme(this, mPrefs);

            // On the size screen a custom theme is replaced by the default one; this matches the
            // note shown in onCreatePreferences.
            if (theme.isCustom() &&
                    "pref_keyboard_size_settings".equals(mPrefScreenListener.rootKey)) {
                theme = KeyboardTheme.getDefault();
            }

            mDemoKeyboard.showDemoKeyboardView(this, mKeyboardViewFrame, mCurrentSettings, theme);
            mDemoKeyboard.setSound(this, SettingsValues.getSound(this, theme));
        }
    }

    /**
     * Re-reads the settings snapshot and renders it without checking whether the frame is visible.
     * It makes the same theme choice as showDemoKeyboard.
     */
    private void reloadChangeSettingsKeyboard() {
        mCurrentSettings = SettingsValues.getCurrentSettingsValue(this,
                SubtypeSwitcher.getInstance().getCurrentSubtypeLocale(), false);

        KeyboardTheme theme = SettingsValues.getKeyboardTheme(this, mPrefs);
        if (theme.isCustom() &&
                "pref_keyboard_size_settings".equals(mPrefScreenListener.rootKey)) {
            theme = KeyboardTheme.getDefault();
        }

        mDemoKeyboard.showDemoKeyboardView(this, mKeyboardViewFrame, mCurrentSettings, theme);
        mDemoKeyboard.setSound(this, SettingsValues.getSound(this, theme));
    }

    private boolean isShowingDemoKeyboard() {
        return mKeyboardViewFrame != null && mKeyboardViewFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The exit animation is set before the frame becomes GONE so it can run as the frame
     * disappears.
     */
    private void hideDemoKeyboard() {
        if (mKeyboardViewFrame != null && mKeyboardViewFrame.getVisibility() == View.VISIBLE) {
            mKeyboardViewFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.out_to_bottom));
            mKeyboardViewFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Debounces reloads. Removing the pending runnable before posting it again means only the
     * newest request survives the 200 ms window. With no handler, it reloads at once.
     */
    private void handleDemoKeyboardSettingsChange() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mReloadRunnable);
            mHandler.postDelayed(mReloadRunnable, RELOAD_DEMO_KEYBOARD_THRESHOLD_IN_MILIS);
        } else {
            reloadChangeSettingsKeyboard();
        }
    }

    /**
     * A single runnable instance is kept so removeCallbacks can cancel the pending post.
     */
    private void createReloadRunnable() {
        mReloadRunnable = new Runnable() {
            @Override
            public void run() {
                reloadChangeSettingsKeyboard();
            }
        };
    }
}
