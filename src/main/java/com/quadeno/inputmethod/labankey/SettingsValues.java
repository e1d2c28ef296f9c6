/*
 * Collects the keyboard's settings into one object: separator and punctuation strings come from
 * resources, and user choices come from the default SharedPreferences, with resource values as
 * fallbacks. getDefaultSettings uses a private constructor that takes everything from resources
 * and reads no preference. The public constructor reads preferences, combines them with the
 * editor's InputAttributes, and derives the visibility, split-keyboard and navigation values;
 * unless it is given an Activity, it publishes itself as the instance getCurrent returns. Most
 * fields are final, and softReload refreshes the few mutable ones (vibration, sound, input method,
 * number row, height adjust) without rebuilding. Query methods combine these fields with
 * InputAttributes and the current subtype, while static helpers read and write theme, sound,
 * locale and emoji preferences directly.
 */
package com.quadeno.inputmethod.labankey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.report.ReportLogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public final class SettingsValues {
    private static final String TAG = SettingsValues.class.getSimpleName();
    // From resources:
    private final int SUGGESTION_VISIBILITY_SHOW_VALUE = R.string.prefs_suggestion_visibility_show_value;
    private final int SUGGESTION_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE = R.string.prefs_suggestion_visibility_show_only_portrait_value;
    private final int SUGGESTION_VISIBILITY_HIDE_VALUE = R.string.prefs_suggestion_visibility_hide_value;
    /**
     * Holds resource IDs, not strings. createSuggestionVisibility compares the stored setting with
     * each resolved string in this order and returns the matching ID, so mSuggestionVisibility is
     * always one of these three IDs and is compared with ==. Instance field initializers run
     * before either constructor body, so the array is filled by the time it is read.
     */
    private final int[] SUGGESTION_VISIBILITY_VALUE_ARRAY = {
            SUGGESTION_VISIBILITY_SHOW_VALUE,
            SUGGESTION_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE,
            SUGGESTION_VISIBILITY_HIDE_VALUE
    };

    /**
     * Public so callers can compare mSubKeyRowVisibility against them; that field holds one of
     * these resource IDs, never a string or an index.
     */
    public final int NUMBER_ROW_VISIBILITY_SHOW_VALUE = R.string.prefs_number_row_visibility_show_value;
    public final int NUMBER_ROW_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE = R.string.prefs_number_row_visibility_show_only_portrait_value;
    public final int NUMBER_ROW_VISIBILITY_HIDE_VALUE = R.string.prefs_number_row_visibility_hide_value;
    /**
     * Searched in order by createNumberRowVisibility; an unmatched string makes that method throw.
     */
    private final int[] NUMBER_ROW_VISIBILITY_VALUE_ARRAY = {
            NUMBER_ROW_VISIBILITY_SHOW_VALUE,
            NUMBER_ROW_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE,
            NUMBER_ROW_VISIBILITY_HIDE_VALUE
    };

    /**
     * Resource IDs of the three accepted pref_navigation_key strings, resolved and compared in
     * setupNavigationValues.
     */
    private final int NAVIGATION_PANEL_VALUE = R.string.navigation_panel_value;
    private final int NAVIGATION_TOP_MAIN_KEYBOARD_VALUE = R.string.navigation_top_main_keyboard_value;
    private final int NAVIGATION_BOTTOM_MAIN_KEYBOARD_VALUE = R.string.navigation_bottom_main_keyboard_value;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final SubtypeManager mSubtypeManager;
    final int[] mAdditionalFeaturesSettingValues = new int[0];

    // Word separators and Symbols
    private final String mWeakSpaceStrippers;
    private final String mWeakSpaceSwappers;
    private final String mPhantomSpacePromotingSymbols;
    private final String mAllowAdvanceSpaceSymbols;
    private final String mNumberSeparatorSymbols;
    private final String mTriggerShowAdvertisementSymbols;
    /**
     * Built in the constructors from mNumberSeparatorSymbols, or empty when that resource is
     * empty; returned unchanged by getByPassAdvanceSpaceRegex.
     */
    private final String mByPassAdvanceSpaceRegex;
    public final SpacingAndPunctuations mSpacingAndPunctuations;
    public final SuggestedWords mSuggestPuncList;
    private final String mSymbolsExcludedFromWordSeparators;
    public final String mWordSeparators;

    // Settings
    private final InputAttributes mInputAttributes;
    public final boolean mAutoCap;
    public boolean mVibrateOn;
    public boolean mSoundOn;
    public final boolean mKeyPreviewPopupOn;
    private final String mVoiceMode;
    public final boolean mEnhancedTelex;
    public final boolean mModernVietnamese;
    public final boolean mVietnameseSpellCheck;
    public final boolean mVietnameseQuickPrefix;
    public final boolean mVietnameseQuickSuffix;
    public final boolean mDeleteHideGestureEnabled;
    public final boolean mToneMarkGestureEnabled;
    /**
     * Index into R.array.auto_correction_threshold_values; it is also compared with the "off"
     * index to derive mAutoCorrectEnabled.
     */
    public final int mAutoCorrectionThresholdRawValue;
    public final boolean mPhraseGestureEnabled;
    public final boolean mBlockPotentiallyOffensive;
    private final String mShowSuggestionsSetting;
    private final boolean mShowsLanguageSwitchKey;
    private final boolean mShowsHideKeyboardKey;
    private final boolean mAutoCorrectEnabled;
    public final boolean mBigramPredictionEnabled;
    public final boolean mTouchProximityEnabled;
    public final boolean mDoubleSpaceEnabled;
    public final boolean mSmartSpaceEnabled;
    public final boolean mDisplayCapitalLetters;
    private final String mNavigationKeySettings;
    /**
     * Parsed from a string preference. useSubKeyRow and useVniMethod treat the value 1 specially
     * when the subtype locale is "vi". It is not final so that softReload can update it.
     */
    public int mVietnameseInputMethod;
    /**
     * Holds one of the NUMBER_ROW_VISIBILITY_* resource IDs; not final so that softReload can
     * update it.
     */
    public int mSubKeyRowVisibility;
    public final boolean mMoreSymbolsOnMainKeyboard;
    public boolean mSplitKeyboardLandscapeEnable;
    public boolean mSplitKeyboardPortraitEnable;
    public boolean mShowingCenterKeysInLandscape;
    /**
     * Width fraction for the split keyboard in each orientation; it is 1 when split is off and is
     * set only in initSplitKeyboard or the default constructor.
     */
    public float mSplitLandscapeScale;
    public boolean mShowingCenterKeysInPortrait;
    public float mSplitPortraitScale;
    public boolean mNumberKeypadEnabled;
    private final boolean sMoreAccentsOnNumberRow;
    public final boolean mMoreHintNumbersOnMainKeyboard;
    public final int mComposingTextStyle;
    public final boolean mIsAllowShortcut;
    public final boolean mAllowShortcutWithSuggestion;
    public final boolean mAutoMoveCursor;

    public final int mKeyLongpressTimeout;
    public final int mKeypressVibrationDuration;     // Vibration duration in millisecond.
    public final float mFxVolume; // 0 to 1 in float, could be -1 if have no need to change.
    public final int mKeyPreviewPopupDismissDelay;

    private static final String PREF_LAST_SHOWN_EMOJI_CATEGORY_ID = "last_shown_emoji_category_id";
    public static final String PREF_EMOJI_RECENT_KEYS = "emoji_recent_keys";
    public static final String PREF_SUBKEY_ROW_EMOJIES = "subkey_row_emojies";

    private static final String PREF_SUPPRESS_LANGUAGE_SWITCH_KEY = "pref_suppress_language_switch_key";

    private static final float BASE_HEIGHT_WITH_NAVI = 48;
    private static final float KEY_NAVIGATION_HEIGHT = 8;
    public static final float NAVIGATION_HEIGHT_PERCENT = 0.16666667f;
    /**
     * Height multipliers used by heightRatio5Row when a fifth row is shown: 1.25 for the number or
     * sub-key row, and the 1.2 below when the navigation row is shown instead.
     */
    public static final float DEFAULT_5ROW_KEYBOARD_HEIGHT_RATIO = 1.25f;
    private static final float DEFAULT_5ROW_NAVIGATION_KEYBOARD_HEIGHT_RATIO = 1.2f;

    // Split keyboard scaling
    private static final float DEFAULT_SCALE_SIZE = 3.2f;
    /**
     * Bounds that computeSplitScale clamps to. A resulting scale below
     * MAX_SCALE_FOR_SPLIT_KEYBOARD_WITH_CENTER_KEYS (0.7) also turns on the center keys in
     * initSplitKeyboard.
     */
    private static final float MAX_SCALE_SIZE = 0.9f;
    private static final float MIN_SCALE_SIZE = 0.4f;
    private static final float MAX_SCALE_FOR_SPLIT_KEYBOARD_WITH_CENTER_KEYS = 0.7f;

    // Marker for Float.MAX_VALUE in the auto correction threshold values
    private static final String FLOAT_MAX_VALUE_MARKER_STRING = "floatMaxValue";

    /**
     * Float.MAX_VALUE when the raw index is out of range, maps to the marker string, or fails to
     * parse.
     */
    public final float mAutoCorrectionThreshold;

    private final boolean mVoiceKeyEnabled;
    private final boolean mVoiceKeyOnMain;

    private static final String PREF_USER_SETTINGS_LANGUAGE_DEFAULT = "en";
    private static final String PREF_USER_SETTINGS_LANGUAGE_VI = "vi";
    private static final String PREF_USER_SETTINGS_LANGUAGE_EN = "en";

    /**
     * Gives resource-only settings; because the private constructor never assigns
     * sCurrentSettings, the result does not become getCurrent().
     */
    public static SettingsValues getDefaultSettings(final Context context) {
        return new SettingsValues(context.getApplicationContext());
    }

    // Default settings, taken from resources instead of the saved preferences.
    private SettingsValues(final Context context) {
        // Only the preference handle and the subtype manager come from the environment. Every
        // setting below is a fixed value or a resource default, and no preference is read or
        // written.
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final Resources res = mContext.getResources();
        mSubtypeManager = SubtypeManager.getInstance(mContext);

        mWeakSpaceStrippers = res.getString(R.string.weak_space_stripping_symbols);
        mWeakSpaceSwappers = res.getString(R.string.weak_space_swapping_symbols);
        mPhantomSpacePromotingSymbols = res.getString(R.string.phantom_space_promoting_symbols);
        mAllowAdvanceSpaceSymbols = res.getString(R.string.allow_advance_space_symbols);
        mNumberSeparatorSymbols = res.getString(R.string.number_separator_symbols);
        mTriggerShowAdvertisementSymbols = res.getString(R.string.trigger_advertisement_symbols);
        // Example: if the separator resource were ".," the pattern would be [\d.,]+[.,]$, which
        // matches a run of digits and separators that ends the text with a separator, such as
        // "1,000.".
        if(!TextUtils.isEmpty(mNumberSeparatorSymbols)) {
            mByPassAdvanceSpaceRegex = "["+ "\\d"+mNumberSeparatorSymbols+"]+["+ mNumberSeparatorSymbols + "]$";
        }else{
            mByPassAdvanceSpaceRegex = "";
        }
        mSpacingAndPunctuations = new SpacingAndPunctuations(res);
        mSuggestPuncList = mSpacingAndPunctuations.mSuggestPuncList;
        mSymbolsExcludedFromWordSeparators = res.getString(R.string.symbols_excluded_from_word_separators);
        mWordSeparators = createWordSeparators(mWeakSpaceStrippers, mWeakSpaceSwappers,
                mSymbolsExcludedFromWordSeparators, res);

        mInputAttributes = new InputAttributes(null, false);
        mAutoCap = true;
        mVibrateOn = res.getBoolean(R.bool.config_default_vibration_enabled);
        mSoundOn = res.getBoolean(R.bool.config_default_sound_enabled);
        mKeyPreviewPopupOn = res.getBoolean(R.bool.config_enable_show_popup_on_keypress_option)
                && res.getBoolean(R.bool.config_default_popup_preview);
        final String voiceModeMain = res.getString(R.string.voice_mode_main);
        final String voiceModeSymbols = res.getString(R.string.voice_mode_symbols);
        final String voiceModeOff = res.getString(R.string.voice_mode_off);
        mVoiceMode = voiceModeSymbols;
        mEnhancedTelex = false;
        mModernVietnamese = false;
        mVietnameseSpellCheck = true;
        mVietnameseQuickPrefix = false;
        mVietnameseQuickSuffix = false;
        mDeleteHideGestureEnabled = true;
        mToneMarkGestureEnabled = false;
        mAutoCorrectionThresholdRawValue = Integer.parseInt(
                res.getString(R.string.auto_correction_threshold_mode_index_aggressive));
        mPhraseGestureEnabled = res.getBoolean(R.bool.config_default_phrase_gesture_enabled);
        mBlockPotentiallyOffensive = res.getBoolean(R.bool.config_block_potentially_offensive);
        mShowSuggestionsSetting = res.getString(R.string.prefs_suggestion_visibility_show_value);
        mShowsLanguageSwitchKey = false;
        mShowsHideKeyboardKey = false;
        mAutoCorrectEnabled = isAutoCorrectEnabled(res, mAutoCorrectionThresholdRawValue);
        mBigramPredictionEnabled = res.getBoolean(R.bool.config_default_next_word_prediction);
        mTouchProximityEnabled = false;
        mDoubleSpaceEnabled = true;
        mSmartSpaceEnabled = false;
        mDisplayCapitalLetters = false;
        mNavigationKeySettings = res.getString(R.string.navigation_keys_default_value);
        mVietnameseInputMethod = Integer.parseInt(res.getString(R.string.vietnamese_method_id_UkTelex));
        // The number row defaults to hidden; createNumberRowVisibility turns the string back into
        // its resource ID.
        mSubKeyRowVisibility = createNumberRowVisibility(res, mContext.getString(NUMBER_ROW_VISIBILITY_HIDE_VALUE));
        mMoreSymbolsOnMainKeyboard = false;
        mSplitKeyboardLandscapeEnable = false;
        mSplitKeyboardPortraitEnable = false;
        mShowingCenterKeysInLandscape = false;
        mSplitLandscapeScale = 1;
        mShowingCenterKeysInPortrait = false;
        mSplitPortraitScale = 1;
        mNumberKeypadEnabled = false;
        sMoreAccentsOnNumberRow = true;
        mMoreHintNumbersOnMainKeyboard = true;
        mComposingTextStyle = Integer.parseInt(
                res.getString(R.string.composing_text_normal));
        mIsAllowShortcut = false;
        mAllowShortcutWithSuggestion = true;
        mAutoMoveCursor = false;
        // -1 marks these as unset in the default instance; the public constructor reads them
        // through the read* helpers, which fall back to resource defaults.
        mKeyLongpressTimeout = -1;
        mKeypressVibrationDuration = -1;
        mFxVolume = -1.0f;
        mKeyPreviewPopupDismissDelay = res.getInteger(
                R.integer.config_key_preview_linger_timeout);
        mAutoCorrectionThreshold = getAutoCorrectionThreshold(res, mAutoCorrectionThresholdRawValue);
        mVoiceKeyEnabled = !mVoiceMode.equals(voiceModeOff);
        mVoiceKeyOnMain = mVoiceMode.equals(voiceModeMain);
        mGestureInputEnabled = true;
        mGestureFloatingPreviewTextEnabled = true;
        mCorrectionEnabled = mAutoCorrectEnabled && !mInputAttributes.mInputTypeNoAutoCorrect;
        mSuggestionVisibility = createSuggestionVisibility(res);
        // Both the portrait and the landscape adjust take the entry at the resource default index
        // of keyboard_adjust_values.
        final int[] keyboadrAdjustValues = res.getIntArray(R.array.keyboard_adjust_values);
        int index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        if(index < 0 || index >= keyboadrAdjustValues.length) {
            index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        }
        mKeyboardPortraitHeightAdjust = keyboadrAdjustValues[index];

        index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        if(index < 0 || index >= keyboadrAdjustValues.length) {
            index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        }
        mKeyboardLandscapeHeightAdjust = keyboadrAdjustValues[index];
        // The default instance keeps -1 for the key-size fields, while the public constructor
        // reads per-theme values.
        mIncreaseKeyWidth = -1;
        mIncreaseKeyHeight = -1;
        mAdjustKeyTextSize = -1;
        // Fixed to the panel layout directly instead of going through setupNavigationValues.
        mNavigationKey = false;
        mNavigationKeyOnTop = false;
    }

    /**
     * Reads every setting from the default SharedPreferences, with resource fallbacks. Order
     * matters: mShowSuggestionsSetting and mNavigationKeySettings must be assigned before
     * createSuggestionVisibility and setupNavigationValues read them. A stored string that matches
     * no configured value makes those calls throw. Integer settings stored as strings go through
     * Integer.parseInt, so a non-numeric stored value throws NumberFormatException during
     * construction.
     */
    public SettingsValues(final InputAttributes inputAttributes, final Context context) {
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final Resources res = mContext.getResources();
        mSubtypeManager = SubtypeManager.getInstance(mContext);

        mWeakSpaceStrippers = res.getString(R.string.weak_space_stripping_symbols);
        mWeakSpaceSwappers = res.getString(R.string.weak_space_swapping_symbols);
        mPhantomSpacePromotingSymbols = res.getString(R.string.phantom_space_promoting_symbols);
        mAllowAdvanceSpaceSymbols = res.getString(R.string.allow_advance_space_symbols);
        mNumberSeparatorSymbols = res.getString(R.string.number_separator_symbols);
        mTriggerShowAdvertisementSymbols = res.getString(R.string.trigger_advertisement_symbols);
        if(!TextUtils.isEmpty(mNumberSeparatorSymbols)) {
            mByPassAdvanceSpaceRegex = "["+ "\\d"+mNumberSeparatorSymbols+"]+["+ mNumberSeparatorSymbols + "]$";
        }else{
            mByPassAdvanceSpaceRegex = "";
        }
        // In debug builds, a character that is both a weak space swapper and a stripper
        // is a configuration error and throws.
        if (LatinImeLogger.sDBG) {
            // Steps by code point rather than by char, so a supplementary character is checked
            // whole instead of as two surrogates.
            for (int i = 0, strippersLength = mWeakSpaceStrippers.length(); i < strippersLength;
                    i = mWeakSpaceStrippers.offsetByCodePoints(i, 1)) {
                final int code = mWeakSpaceStrippers.codePointAt(i);
                if (isWeakSpaceSwapper(code)) {
                    throw new RuntimeException("Char code " + code
                            + " is both a weak space swapper and stripper.");
                }
            }
        }
        mSpacingAndPunctuations = new SpacingAndPunctuations(res);
        mSuggestPuncList = mSpacingAndPunctuations.mSuggestPuncList;
        mSymbolsExcludedFromWordSeparators = res.getString(
                R.string.symbols_excluded_from_word_separators);
        mWordSeparators = createWordSeparators(mWeakSpaceStrippers, mWeakSpaceSwappers,
                mSymbolsExcludedFromWordSeparators, res);

        // A null argument is replaced by attributes built from a null EditorInfo, so
        // mInputAttributes is never null for the query methods.
        if (inputAttributes == null) {
            mInputAttributes = new InputAttributes(null, false);
        } else {
            mInputAttributes = inputAttributes;
        }
        // Get the current auto caps setting.
        mAutoCap = mPrefs.getBoolean(
                "auto_cap", true);
        mVibrateOn = isVibrateOn(mContext, mPrefs, res);
        mSoundOn = mPrefs.getBoolean("sound_on",
                res.getBoolean(R.bool.config_default_sound_enabled));
        mKeyPreviewPopupOn = isKeyPreviewPopupEnabled(mPrefs, res);
        final String voiceModeMain = res.getString(R.string.voice_mode_main);
        final String voiceModeSymbols = res.getString(R.string.voice_mode_symbols);
        final String voiceModeOff = res.getString(R.string.voice_mode_off);
        // mVoiceKeyEnabled and mVoiceKeyOnMain are derived from this string further down: the
        // "off" value disables the voice key, and the "main" value puts it on the main keyboard.
        mVoiceMode = mPrefs.getString("voice_mic_mode", voiceModeSymbols);
        mEnhancedTelex = mPrefs.getBoolean("enhanced_telex", false);
        mModernVietnamese = mPrefs.getBoolean("vi_modern_style", false);
        mVietnameseSpellCheck = mPrefs.getBoolean("vi_spell_check", true);
        mVietnameseQuickPrefix = mPrefs.getBoolean("vi_quick_prefix", false);
        mVietnameseQuickSuffix = mPrefs.getBoolean("vi_quick_suffix", false);
        mDeleteHideGestureEnabled = mPrefs.getBoolean("delete_hide_gesture", true);
        mToneMarkGestureEnabled = mPrefs.getBoolean("vi_mark_gesture", false);
        // Reads the _v3 key as a string and parses it as the threshold index; the aggressive index
        // is the fallback.
        mAutoCorrectionThresholdRawValue = Integer.parseInt(
                mPrefs.getString("auto_correction_threshold_v3",
                                 res.getString(
                                         R.string.auto_correction_threshold_mode_index_aggressive)));
        mPhraseGestureEnabled = SettingsUtils.readPhraseGestureEnabled(mPrefs, res);
        mBlockPotentiallyOffensive = SettingsUtils.readBlockPotentiallyOffensive(mPrefs, res);
        // When the preference is absent, the resource default is used and also written back
        // synchronously with commit, storing "0" if that default is empty, so later constructions
        // find a stored value.
        String showSuggestionsSetting = mPrefs.getString("pref_toolbox_show_suggestions", null);
        if (showSuggestionsSetting == null) {
            showSuggestionsSetting = res.getString(R.string.prefs_suggestion_visibility_show_value);
            mPrefs.edit().putString("pref_toolbox_show_suggestions",
                    TextUtils.isEmpty(showSuggestionsSetting)? "0": showSuggestionsSetting).commit();
        }
        mShowSuggestionsSetting = showSuggestionsSetting;
        // May rewrite preferences through the one-time migration in showsLanguageSwitchKey.
        mShowsLanguageSwitchKey = showsLanguageSwitchKey(mPrefs);
        mShowsHideKeyboardKey = mPrefs.getBoolean("pref_show_hide_keyboard_key", false);
        mAutoCorrectEnabled = isAutoCorrectEnabled(res, mAutoCorrectionThresholdRawValue);
        mBigramPredictionEnabled = isBigramPredictionEnabled(mPrefs, res);
        mTouchProximityEnabled = mPrefs.getBoolean(
                "touch_proximity_correction_enabled", false);
        mDoubleSpaceEnabled = mPrefs.getBoolean("pref_key_use_double_space_period", true);
        mSmartSpaceEnabled = mPrefs.getBoolean("pref_smart_auto_space", false);
        mDisplayCapitalLetters = mPrefs.getBoolean("pref_display_capital_letters", false);
        mNavigationKeySettings = mPrefs.getString("pref_navigation_key",
                res.getString(R.string.navigation_keys_default_value));
        mVietnameseInputMethod = Integer.parseInt(mPrefs
                .getString("vietnamese_input_method_id",
                        res.getString(R.string.vietnamese_method_id_UkTelex)));
        // The stored string must equal one of the NUMBER_ROW_VISIBILITY_* strings, or
        // createNumberRowVisibility throws.
        mSubKeyRowVisibility = createNumberRowVisibility(res,
                mPrefs.getString("show_number_row", context.getString(NUMBER_ROW_VISIBILITY_HIDE_VALUE)));
        mMoreSymbolsOnMainKeyboard = mPrefs.getBoolean("more_symbols_on_main_keyboard", false);
        // Sets all four split-keyboard fields for both orientations from preferences and the
        // display size.
        initSplitKeyboard(mPrefs, res);
        mNumberKeypadEnabled = mPrefs.getBoolean("number_keypad_enable",false);
        sMoreAccentsOnNumberRow = mPrefs.getBoolean("more_accents_on_number_row", true);
        mMoreHintNumbersOnMainKeyboard = mPrefs.getBoolean("more_hint_number_on_main_keyboard", true);
        mComposingTextStyle = Integer.parseInt(mPrefs.getString(
                "composing_text_style",
                res.getString(R.string.composing_text_normal)));
        mIsAllowShortcut = mPrefs.getBoolean("pref_allow_the_use_of_shortcut", false);
        mAllowShortcutWithSuggestion = mPrefs.getBoolean("pref_allow_shortcut_with_suggestion",true);
        mAutoMoveCursor = mPrefs.getBoolean("auto_move_cursor", false);
        mKeyLongpressTimeout = readKeyLongpressTimeout(mPrefs, res);
        mKeypressVibrationDuration = readVibrationDuration(mPrefs, res);
        mFxVolume = readKeypressSoundVolumeInFloat(mPrefs, res);
        mKeyPreviewPopupDismissDelay = getKeyPreviewPopupDismissDelay(mPrefs, res);
        mAutoCorrectionThreshold = getAutoCorrectionThreshold(res, mAutoCorrectionThresholdRawValue);
        mVoiceKeyEnabled = !mVoiceMode.equals(voiceModeOff);
        mVoiceKeyOnMain = mVoiceMode.equals(voiceModeMain);
        // Gesture typing needs both the build flag and the user preference; when the build flag is
        // false the preference is never consulted.
        final boolean gestureInputEnabledByBuildConfig =
                res.getBoolean(R.bool.config_gesture_input_enabled_by_build_config);
        mGestureInputEnabled = gestureInputEnabledByBuildConfig
                && mPrefs.getBoolean("gesture_input", true);
        mGestureFloatingPreviewTextEnabled = mPrefs.getBoolean(
                "pref_gesture_floating_preview_text", true);
        mCorrectionEnabled = mAutoCorrectEnabled && !mInputAttributes.mInputTypeNoAutoCorrect;
        mSuggestionVisibility = createSuggestionVisibility(res);
        // The stored preference is an index, not a height. With a five-entry
        // keyboard_adjust_values, a stored "3" selects the fourth entry, while "7" or "-1" falls
        // back to the default index.
        final int[] keyboadrAdjustValues = res.getIntArray(R.array.keyboard_adjust_values);
        int index = Integer.parseInt(mPrefs.getString("keyboard_portrait_height_adjust",
                res.getString(R.string.keyboard_adjust_default)));
        if(index < 0 || index >= keyboadrAdjustValues.length) {
            index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        }
        mKeyboardPortraitHeightAdjust = keyboadrAdjustValues[index];

        index = Integer.parseInt(mPrefs.getString("keyboard_landscape_height_adjust",
                res.getString(R.string.keyboard_adjust_default)));
        if(index < 0 || index >= keyboadrAdjustValues.length) {
            index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        }
        mKeyboardLandscapeHeightAdjust = keyboadrAdjustValues[index];
        // Key-size preferences are stored per theme by appending the theme name, so for a theme
        // named "abc" the width key is pref_increase_key_widthabc. Switching themes therefore
        // switches to a different set of stored values.
        final String themeName = getThemeId(mContext, mPrefs).themeName;
        final String prefKeyIncreaseWidth = "pref_increase_key_width" + themeName;
        final String prefKeyIncreaseHeight = "pref_increase_key_height" + themeName;
        final String prefKeyAdjustTextSize = "pref_adjust_key_text_size" + themeName;
        mIncreaseKeyWidth = readKeyIncreaseWidth(prefKeyIncreaseWidth, mPrefs, res);
        mIncreaseKeyHeight = readKeyIncreaseHeight(prefKeyIncreaseHeight, mPrefs, res);
        mAdjustKeyTextSize = readKeyTextSize(prefKeyAdjustTextSize, mPrefs, res);

        // Must run after mNavigationKeySettings is assigned; it throws if the stored value is not
        // one of the three navigation strings.
        setupNavigationValues(res);
        // Only a non-Activity context publishes this instance for getCurrent, so settings built
        // for an Activity leave the shared instance unchanged.
        if(!(context instanceof Activity))
            sCurrentSettings = this;
    }

    /**
     * Refreshes only vibration, sound, input method, number row and the two height adjusts. All
     * final settings keep their construction-time values until a new SettingsValues is built.
     */
    public void softReload(final Context context, final SharedPreferences prefs, final Resources res) {
        mVibrateOn = isVibrateOn(context, prefs, res);
        mSoundOn = prefs.getBoolean("sound_on",
                res.getBoolean(R.bool.config_default_sound_enabled));
        mVietnameseInputMethod = Integer.parseInt(prefs.getString("vietnamese_input_method_id", res.getString(R.string.vietnamese_method_id_UkTelex)));
        mSubKeyRowVisibility = createNumberRowVisibility(res,
                mPrefs.getString("show_number_row", context.getString(R.string.prefs_number_row_visibility_hide_value)));
        final int[] keyboardAdjustValues = res.getIntArray(R.array.keyboard_adjust_values);
        int index = Integer.parseInt(prefs.getString("keyboard_portrait_height_adjust",
                res.getString(R.string.keyboard_adjust_default)));
        if(index < 0 || index >= keyboardAdjustValues.length) {
            index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        }
        mKeyboardPortraitHeightAdjust = keyboardAdjustValues[index];

        index = Integer.parseInt(prefs.getString("keyboard_landscape_height_adjust",
                res.getString(R.string.keyboard_adjust_default)));
        if(index < 0 || index >= keyboardAdjustValues.length) {
            index = Integer.parseInt(res.getString(R.string.keyboard_adjust_default));
        }
        mKeyboardLandscapeHeightAdjust = keyboardAdjustValues[index];
    }

    /**
     * For each orientation with split enabled, the stored value is divided by 100 (70 becomes 0.7)
     * and passed with the screen size in inches to computeSplitScale. Center keys are shown when
     * the result is under 0.7. With split disabled the scale is 1 and there are no center keys.
     */
    private void initSplitKeyboard(SharedPreferences prefs, Resources res) {
        mSplitKeyboardLandscapeEnable = prefs.getBoolean("use_split_keyboard_landscape",false);
        mSplitKeyboardPortraitEnable = prefs.getBoolean("use_split_keyboard_portrait",false);
        if(mSplitKeyboardLandscapeEnable){
            float prefScaleValue = ((float) readSplitKeyScale("split_keyboard_scale_landscape",prefs,res))/100f;
            mSplitLandscapeScale = computeSplitScale(getScreenWidthInch(res, true),prefScaleValue);
            mShowingCenterKeysInLandscape = (mSplitLandscapeScale < MAX_SCALE_FOR_SPLIT_KEYBOARD_WITH_CENTER_KEYS);
        } else{
            mShowingCenterKeysInLandscape = false;
            mSplitLandscapeScale = 1;
        }
        if(mSplitKeyboardPortraitEnable){
            float prefScaleValue = ((float) readSplitKeyScale("split_keyboard_scale_portrait",prefs,res))/100f;
            mSplitPortraitScale = computeSplitScale(getScreenWidthInch(res,false),prefScaleValue);
            mShowingCenterKeysInPortrait = (mSplitPortraitScale < MAX_SCALE_FOR_SPLIT_KEYBOARD_WITH_CENTER_KEYS);
        } else {
            mShowingCenterKeysInPortrait = false;
            mSplitPortraitScale = 1;
        }
    }

    /**
     * Uses densityDpi for both axes. Landscape takes the longer side and portrait the shorter,
     * whatever the current orientation is. For 1080 by 1920 pixels at 480 dpi that gives 2.25 and
     * 4.0 inches, so landscape gets 4.0 and portrait 2.25.
     */
    private float getScreenWidthInch(Resources res, boolean landscape) {
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final float widthInch =  (float) metrics.widthPixels / metrics.densityDpi;
        final float heightInch =  (float) metrics.heightPixels / metrics.densityDpi;
        return landscape? Math.max(widthInch,heightInch): Math.min(widthInch,heightInch);
    }

    // Default scale shifted by the user preference (0.5 = no shift), clamped to the allowed range.
    private float computeSplitScale(float screenWidthInch, float prefScaleValue) {
        // Example: on a 4.0 inch side the default is 3.2 / 4.0 = 0.8, and a preference of 0.7 adds
        // 0.2 to give 1.0, which is clamped to 0.9. On an 8 inch side the default is 0.4, and a
        // preference of 0.3 gives 0.2, which is clamped up to 0.4.
        float defaultScale = DEFAULT_SCALE_SIZE / screenWidthInch;
        if(defaultScale > MAX_SCALE_SIZE){
            defaultScale = MAX_SCALE_SIZE;
        }
        float scale = defaultScale + (prefScaleValue - 0.5f);
        if(scale > MAX_SCALE_SIZE){
            scale = MAX_SCALE_SIZE;
        }
        if(scale < MIN_SCALE_SIZE){
            scale = MIN_SCALE_SIZE;
        }
        return scale;
    }

    /**
     * Concatenates the strippers, the swappers and the phantom-space-promoting symbols, then
     * removes every occurrence of each excluded symbol. For example, if "," is excluded, no comma
     * remains even when both the strippers and the swappers contain one.
     */
    private static String createWordSeparators(String weakSpaceStrippers,
            String weakSpaceSwappers, String symbolsExcludedFromWordSeparators, Resources res) {
        String wordSeparators = weakSpaceStrippers + weakSpaceSwappers
                + res.getString(R.string.phantom_space_promoting_symbols);
        for (int i = symbolsExcludedFromWordSeparators.length() - 1; i >= 0; i--) {
            wordSeparators = wordSeparators.replace(symbolsExcludedFromWordSeparators.substring(i, i + 1), "");
        }
        return wordSeparators;
    }

    /**
     * Maps the stored navigation choice: the panel value means no navigation row in the keyboard;
     * top or bottom means a navigation row, with mNavigationKeyOnTop giving its position.
     */
    private void setupNavigationValues(final Resources res) {
        if (mNavigationKeySettings.equals(res.getString(NAVIGATION_PANEL_VALUE))) {
            mNavigationKey = false;
            mNavigationKeyOnTop = false;
        } else if (mNavigationKeySettings.equals(res.getString(NAVIGATION_TOP_MAIN_KEYBOARD_VALUE))) {
            mNavigationKey = true;
            mNavigationKeyOnTop = true;
        } else if (mNavigationKeySettings.equals(res.getString(NAVIGATION_BOTTOM_MAIN_KEYBOARD_VALUE))) {
            mNavigationKey = true;
            mNavigationKeyOnTop = false;
        } else {
            throw new RuntimeException("Setting up navigation keys incorrectly");
        }
    }

    /**
     * Returns the matching resource ID rather than an index. It reads mShowSuggestionsSetting, so
     * it must run after that field is set, and an unknown string throws RuntimeException.
     */
    private int createSuggestionVisibility(final Resources res) {
        final String suggestionVisibilityStr = mShowSuggestionsSetting;
        for (final int visibility : SUGGESTION_VISIBILITY_VALUE_ARRAY) {
            if (suggestionVisibilityStr.equals(res.getString(visibility))) {
                return visibility;
            }
        }
        throw new RuntimeException("Bug: visibility string is not configured correctly");
    }

    /**
     * Show and show-only-portrait both count as enabled whatever the current orientation;
     * isSuggestionStripVisibleInOrientation is the method that checks orientation.
     */
    public boolean isSuggestionsEnabled() {
        return mSuggestionVisibility == SUGGESTION_VISIBILITY_SHOW_VALUE
                || mSuggestionVisibility == SUGGESTION_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE;
    }

    public boolean isSuggestionsDisabled() {
        return !isSuggestionsEnabled();
    }

    /**
     * Same matching as createSuggestionVisibility, but against the number-row string passed in, so
     * both constructors and softReload can share it.
     */
    private int createNumberRowVisibility(final Resources res, final String numberRowVisibilityStr) {
        for (final int visibility : NUMBER_ROW_VISIBILITY_VALUE_ARRAY) {
            if (numberRowVisibilityStr.equals(res.getString(visibility))) {
                return visibility;
            }
        }
        throw new RuntimeException("Bug: visibility string is not configured correctly");
    }

    /**
     * A device without a vibrator always reports vibration as off, whatever the preference says.
     */
    private static boolean isVibrateOn(final Context context,
            final SharedPreferences prefs, final Resources res) {
        final boolean hasVibrator = VibratorUtils.getInstance(context).hasVibrator();
        return hasVibrator && prefs.getBoolean("vibrate_on",
                res.getBoolean(R.bool.config_default_vibration_enabled));
    }

    public boolean isApplicationSpecifiedCompletionsOn() {
        return mInputAttributes.mApplicationSpecifiedCompletionOn;
    }

    /**
     * The strip is requested only if the input attributes allow it. When they do, it is requested
     * either because correction is enabled, even when the user hid the strip, or because the
     * visibility setting shows it in this orientation.
     */
    public boolean isSuggestionsRequested(final int displayOrientation) {
        return mInputAttributes.mIsSettingsSuggestionStripOn
                && (mCorrectionEnabled
                        || isSuggestionStripVisibleInOrientation(displayOrientation));
    }

    public boolean isSuggestionStripVisibleInOrientation(final int displayOrientation) {
        return mSuggestionVisibility == SUGGESTION_VISIBILITY_SHOW_VALUE
                || (mSuggestionVisibility == SUGGESTION_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE
                        && displayOrientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Each check searches the resource string for the given code point with indexOf, so a -1
     * result means the symbol is not in that set.
     */
    public boolean isWordSeparator(final int code) {
        return mWordSeparators.indexOf(code) != -1;
    }

    public boolean isSymbolExcludedFromWordSeparators(final int code) {
        return mSymbolsExcludedFromWordSeparators.indexOf(code) != -1;
    }

    public boolean isWeakSpaceStripper(final int code) {
        return mWeakSpaceStrippers.indexOf(code) != -1;
    }

    public boolean isWeakSpaceSwapper(final int code) {
        return mWeakSpaceSwappers.indexOf(code) != -1;
    }

    /**
     * Code 0 is treated like a listed symbol. In URI fields a listed code is allowed unless it is
     * 46 or 58; elsewhere the field's mShouldInsertSpacesAutomatically decides. A code that is
     * neither 0 nor listed never allows an advance space.
     */
    public boolean allowAdvanceSpace(int code) {
        if(code==0 || mAllowAdvanceSpaceSymbols.indexOf(code) != -1){
            if(mInputAttributes.isURI()){
                return code!=46 && code!=58;
            }else {
                return mInputAttributes.mShouldInsertSpacesAutomatically;
            }
        }else{
            return false;
        }
    }

    public boolean isPhantomSpacePromotingSymbol(final int code) {
        return mPhantomSpacePromotingSymbols.indexOf(code) != -1;
    }

    public boolean shouldInsertSpacesAutomatically() {
        return mInputAttributes.mShouldInsertSpacesAutomatically;
    }

    /**
     * Auto-correction is on for every threshold index except the one the resources mark as off.
     */
    private static boolean isAutoCorrectEnabled(final Resources res,
            final int currentAutoCorrectionSetting) {
        final int autoCorrectionOff = Integer.parseInt(res.getString(
                R.string.auto_correction_threshold_mode_index_off));
        return currentAutoCorrectionSetting != autoCorrectionOff;
    }

    /**
     * When the build hides the popup option, the user preference is ignored and the resource
     * default always applies.
     */
    public static boolean isKeyPreviewPopupEnabled(
            final SharedPreferences prefs, final Resources res) {
        final boolean showPopupOption = res.getBoolean(
                R.bool.config_enable_show_popup_on_keypress_option);
        if (!showPopupOption) {
            return res.getBoolean(R.bool.config_default_popup_preview);
        }
        return prefs.getBoolean("popup_on",
                res.getBoolean(R.bool.config_default_popup_preview));
    }

    /**
     * The delay is stored as a string and parsed, falling back to the linger-timeout resource
     * written as a string.
     */
    public static int getKeyPreviewPopupDismissDelay(
            final SharedPreferences prefs, final Resources res) {
        return Integer.parseInt(prefs.getString("pref_key_preview_popup_dismiss_delay",
                Integer.toString(
                        res.getInteger(R.integer.config_key_preview_linger_timeout))));
    }

    private static boolean isBigramPredictionEnabled(final SharedPreferences prefs,
            final Resources res) {
        return prefs.getBoolean("next_word_prediction_force_enable",
                res.getBoolean(R.bool.config_default_next_word_prediction));
    }

    /**
     * An index outside the array, the marker string, or an unparsable entry all give
     * Float.MAX_VALUE, and only the parse failure is logged. For instance, if entry 1 were "0.5",
     * index 1 would give 0.5f.
     */
    private static float getAutoCorrectionThreshold(Resources res, int currentAutoCorrectionSetting) {
        final String[] autoCorrectionThresholdValues =
                res.getStringArray(R.array.auto_correction_threshold_values);
        float autoCorrectionThreshold = Float.MAX_VALUE;
        if (currentAutoCorrectionSetting >= 0 &&
                currentAutoCorrectionSetting < autoCorrectionThresholdValues.length) {
            try {
                final String val = autoCorrectionThresholdValues[currentAutoCorrectionSetting];
                if (FLOAT_MAX_VALUE_MARKER_STRING.equals(val)) {
                    autoCorrectionThreshold = Float.MAX_VALUE;
                } else {
                    autoCorrectionThreshold = Float.parseFloat(val);
                }
            } catch (NumberFormatException e) {
                // Whenever the threshold settings are correct, never come here.
                autoCorrectionThreshold = Float.MAX_VALUE;
                Log.w(TAG, "Cannot load auto correction threshold setting."
                        + " currentAutoCorrectionSetting: [" + currentAutoCorrectionSetting
                        + "], autoCorrectionThresholdValues: "
                        + Arrays.toString(autoCorrectionThresholdValues));
            }
        }
        return autoCorrectionThreshold;
    }

    // The voice key needs the shortcut IME and is never shown for password fields.
    public boolean isVoiceKeyEnabled(final EditorInfo editorInfo) {
        // A null EditorInfo is treated as input type 0, which is then run through the password
        // check like any other type.
        final boolean shortcutImeEnabled = SubtypeSwitcher.getInstance().isShortcutImeEnabled();
        final int inputType = (null != editorInfo) ? editorInfo.inputType : 0;
        return shortcutImeEnabled
                && mVoiceKeyEnabled
                && !InputTypeUtils.isPasswordInputType(inputType);
    }

    public boolean isVoiceKeyOnMain() {
        return mVoiceKeyOnMain;
    }

    // Migrates the old "suppress" preference to the new "show" preference.
    private static boolean showsLanguageSwitchKey(final SharedPreferences prefs) {
        // One-time migration. Once the old key is removed, later calls skip this block. apply
        // updates the in-memory values at once, so the read below already sees the migrated value.
        // Default is true when neither key exists: the settings hide this option, so the key shows
        // whenever more than one language is enabled (isLanguageSwitchKeyEnabled).
        if (prefs.contains(PREF_SUPPRESS_LANGUAGE_SWITCH_KEY)) {
            final boolean suppressLanguageSwitchKey = prefs.getBoolean(
                    PREF_SUPPRESS_LANGUAGE_SWITCH_KEY, false);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PREF_SUPPRESS_LANGUAGE_SWITCH_KEY);
            editor.putBoolean("pref_show_language_switch_key_new", !suppressLanguageSwitchKey);
            editor.apply();
        }
        return prefs.getBoolean("pref_show_language_switch_key_new", true);
    }

    /**
     * Needs both the stored preference and more than one enabled subtype in this IME.
     */
    public boolean isLanguageSwitchKeyEnabled(final Context context) {
        return mShowsLanguageSwitchKey
                && ImfUtils.hasMultipleEnabledSubtypesInThisIme(context, false);
    }

    /**
     * The context argument is not used; only the stored preference decides.
     */
    public boolean isHideKeyboardEnabled(Context context) {
        return mShowsHideKeyboardKey;
    }

    /**
     * Read from preferences on every call, defaulting to true.
     */
    public static boolean allowSendStatisticsEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_send_usage_statistics_key", true);
    }

    public static boolean isFullscreenModeAllowed(final Resources res) {
        return res.getBoolean(R.bool.config_use_fullscreen_mode);
    }

    /**
     * A negative stored value means unset and falls back to the device default, which can itself
     * be -1.
     */
    public static int readKeypressSoundVolume(final SharedPreferences prefs,
            final Resources res) {
        int volumePercent = prefs.getInt("pref_new_keypress_sound_volume", -1);
        if (volumePercent < 0) {
            volumePercent = readDefaultSoundVolume(res);
        }
        return volumePercent;
    }

    /**
     * Example: 30 becomes 0.3f, while a negative percent stays -1.0f, which mFxVolume treats as no
     * change.
     */
    private static float readKeypressSoundVolumeInFloat(final SharedPreferences prefs,
            final Resources res) {
        final int volumePercent = readKeypressSoundVolume(prefs, res);
        return volumePercent >= 0 ? ((float)volumePercent) / 100.0f : -1.0f;
    }

    /**
     * The device override is a float fraction, so "0.5" becomes 50. The fallback "-1.0f" parses
     * because Float.parseFloat accepts a trailing f, and it yields -1.
     */
    public static int readDefaultSoundVolume(final Resources res) {
        final String defaultVolumeString = ResourceUtils.getDeviceOverrideValue(res,
                R.array.keypress_volumes, "-1.0f");
        final float defaultVolumeFloat = Float.parseFloat(defaultVolumeString);
        return defaultVolumeFloat >= 0.0f ? (int)(defaultVolumeFloat * 100.0f) : -1;
    }

    /**
     * Same negative-means-unset scheme as the sound volume; the stored value is the duration in
     * milliseconds.
     */
    public static int readVibrationDuration(final SharedPreferences prefs, final Resources res) {
        int duration = prefs.getInt("pref_new_vibration_duration_settings", -1);
        if (duration < 0) {
            duration = readDefaultVibrationDuration(res);
        }
        return duration;
    }

    /**
     * The device override string is parsed as an integer; the fallback "-1" means no default
     * duration.
     */
    public static int readDefaultVibrationDuration(final Resources res) {
        final String defaultVibrationDurationString = ResourceUtils.getDeviceOverrideValue(res,
                R.array.keypress_vibration_durations, "-1");
        return Integer.parseInt(defaultVibrationDurationString);
    }

    public boolean isSameInputType(final EditorInfo editorInfo) {
        return mInputAttributes.isSameInputType(editorInfo);
    }

    public String getInputAttributesDebugString() {
        return mInputAttributes.toString();
    }

    /**
     * Composing is on when the attributes enable it or when the field has a null input type.
     */
    public boolean isComposingEnabled() {
        return mInputAttributes.mComposingEnabled
                || mInputAttributes.isTypeNull();
    }

    /**
     * True when the number row is set to show; or when it is set to show-only-portrait and the
     * orientation is portrait; or when the current subtype locale is "vi" and
     * mVietnameseInputMethod is 1, which forces the row whatever the visibility setting.
     */
    public boolean useSubKeyRow(int orientation) {
        return mSubKeyRowVisibility == NUMBER_ROW_VISIBILITY_SHOW_VALUE ||
                (mSubKeyRowVisibility == NUMBER_ROW_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE
                        && orientation == Configuration.ORIENTATION_PORTRAIT) ||
                (mSubtypeManager.getCurrentInputMethodSubtype().getLocale().equals("vi")
                        && mVietnameseInputMethod == 1);
    }

    /**
     * The navigation row is used only when the sub-key row is not, so the two are never shown
     * together.
     */
    public boolean useNavigationKeys(int orientation) {
        return mNavigationKey && !useSubKeyRow(orientation);
    }

    public boolean has5Row(int orientation) {
        return useNavigationKeys(orientation) || useSubKeyRow(orientation);
    }

    /**
     * Example: if the base height were 600 px, a number row would make it 750 px, and a navigation
     * row instead would make it 720 px.
     */
    public float heightRatio5Row(int orientation) {
        return useNavigationKeys(orientation) ? DEFAULT_5ROW_NAVIGATION_KEYBOARD_HEIGHT_RATIO
                : DEFAULT_5ROW_KEYBOARD_HEIGHT_RATIO;
    }

    /**
     * The same condition as the last clause of useSubKeyRow, checked in the opposite order.
     */
    public boolean useVniMethod() {
        return mVietnameseInputMethod == 1 &&
                mSubtypeManager.getCurrentInputMethodSubtype().getLocale().equals("vi");
    }

    public boolean showAccents() {
        return useVniMethod() && sMoreAccentsOnNumberRow;
    }

    /**
     * Same negative-means-unset scheme; any negative stored timeout uses the resource default.
     */
    public static int readKeyLongpressTimeout(final SharedPreferences prefs, final Resources res) {
        int timeout = prefs.getInt("pref_key_longpress_timeout", -1);
        if (timeout < 0) {
            timeout = readDefaultKeyLongpressTimeout(res);
        }
        return timeout;
    }

    public static int readDefaultKeyLongpressTimeout(final Resources res) {
        return res.getInteger(R.integer.config_default_longpress_key_timeout);
    }

    public boolean isInputTypeNull() {
        return mInputAttributes.isTypeNull();
    }

    /**
     * Returns the stored legacy theme name, or the resource default theme name when that key is
     * absent.
     */
    private static String getLegacyThemeName(final Context context, final SharedPreferences prefs) {
        final String defaultValue = context.getString(R.string.config_default_keyboard_theme_name);
        final String themeName;
        if (prefs.contains("pref_keyboard_layout_20140103")) {
            themeName = prefs.getString("pref_keyboard_layout_20140103", defaultValue);
        } else {
            themeName = defaultValue;
        }
        return themeName;
    }

    /**
     * Writes all four theme keys synchronously with commit, so getThemeId sees them at once. Any
     * exception from the report log afterwards is caught and ignored.
     */
    public static void setThemeInfo(Context context, ThemeInfo info) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_keyboard_layout_20140103", info.themeName);
        editor.putString("pref_keyboard_theme_description", info.themeDescription);
        editor.putString("pref_keyboard_theme_pack", info.packageName);
        editor.putString("pref_keyboard_theme_file", info.filePath);
        editor.commit();
        try {
            ReportLogUtils.writeSettingsLog(context, prefs, "pref_keyboard_layout_20140103");
        } catch (Exception e) {}
    }

    /**
     * The null package and file path clear those keys, since putString with null removes a key.
     * The name becomes the default theme with the first layout-mode description. Errors are caught
     * and ignored.
     */
    private static void setDefaultTheme(Context context) {
        try {
            final Resources res = context.getResources();
            final String[] descriptions = res.getStringArray(R.array.keyboard_layout_modes);
            final ThemeInfo ti = new ThemeInfo();
            ti.packageName = null;
            ti.themeName = KeyboardTheme.getDefault().mThemeName;
            ti.themeDescription = descriptions[0];
            setThemeInfo(context, ti);
        } catch (Exception e) {}
    }

    /**
     * Falls back to the default theme only when the selected theme is custom and its name, parsed
     * as a long, equals the id of the given customization; for custom themes the theme name holds
     * that numeric id.
     */
    public static void clearSelectedThemeInfo(Context context, CustomizationInfo info) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final KeyboardTheme.ThemeId id = getThemeId(context, prefs);
        if (id.isCustom() && Long.parseLong(id.themeName) == info.id) {
            setDefaultTheme(context);
        }
    }

    /**
     * A theme counts as set when any of the name, package or file keys holds a non-empty string.
     */
    public static boolean isThemeSet(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String themeName = prefs.getString("pref_keyboard_layout_20140103", null);
        return !TextUtils.isEmpty(themeName) ||
                !TextUtils.isEmpty(prefs.getString("pref_keyboard_theme_pack", null)) ||
                !TextUtils.isEmpty(prefs.getString("pref_keyboard_theme_file", null));
    }

    public static KeyboardTheme getKeyboardTheme(Context context, SharedPreferences prefs) {
        return KeyboardTheme.toKeyboardTheme(context, getThemeId(context, prefs));
    }

    /**
     * Resolves the stored theme in four cases. With no package it is an internal theme, looked up
     * by name, with index 0 as the fallback. A package whose file path no longer exists, or a
     * customization package whose id is missing from CustomizationDb, falls back to the default
     * theme with the package cleared. Otherwise the stored description is used, defaulting to the
     * theme name. None of these fallbacks rewrites the stored preferences.
     */
    public static KeyboardTheme.ThemeId getThemeId(final Context context, final SharedPreferences prefs) {
        final KeyboardTheme.ThemeId id = new KeyboardTheme.ThemeId();
        id.packageName = prefs.getString("pref_keyboard_theme_pack", null);
        id.filePath = prefs.getString("pref_keyboard_theme_file", null);
        id.themeName = getLegacyThemeName(context, prefs);
        if (TextUtils.isEmpty(id.packageName)) {
            final Resources res = context.getResources();
            final String[] descriptions = res.getStringArray(R.array.keyboard_layout_modes);
            int index = KeyboardTheme.getIndexOfInternalTheme(id.themeName);
            if (index == -1) {
                // pick the default theme
                index = 0;
                id.themeName = KeyboardTheme.KEYBOARD_THEMES[index].mThemeName;
            }
            id.description = descriptions[index];
        } else if (!TextUtils.isEmpty(id.filePath) && !(new File(id.filePath).exists())) {
            id.themeName = KeyboardTheme.getDefault().mThemeName;
            id.packageName = null;
        } else if (CustomizationThemeObject.PKG_CUSTOMIZATION.equals(id.packageName)
                && CustomizationDb.getIntance(context).customThemes.loadById(Long.parseLong(id.themeName)) == null) {
            id.themeName = KeyboardTheme.getDefault().mThemeName;
            id.packageName = null;
        } else {
            id.description = prefs.getString("pref_keyboard_theme_description", id.themeName);
        }
        return id;
    }

    /**
     * An external theme's own sound comes first. A custom theme without one gets the resource
     * default rather than the stored preference. Every other case without a theme sound uses
     * pref_keyboard_sound.
     */
    public static String getSound(Context context, KeyboardTheme theme) {
        String sound = null;
        if (theme instanceof ExternalKeyboardTheme) {
            sound = ((ExternalKeyboardTheme) theme).getString("keyboardSound");
            if (theme.isCustom() && TextUtils.isEmpty(sound)) {
                sound = context.getString(R.string.config_default_keyboard_sound_value);
            }
        }

        if (TextUtils.isEmpty(sound)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sound = getCurrentSound(context, prefs);
        }
        return sound;
    }

    public static String getCurrentSound(final Context context, final SharedPreferences prefs) {
        final String defaultValue = context.getString(R.string.config_default_keyboard_sound_value);
        return prefs.getString("pref_keyboard_sound", defaultValue);
    }

    /**
     * Returns null for a null context before prefs is touched. An empty stored language gives
     * Vietnamese through convertToSupportedLocale; otherwise a Locale is built from the stored
     * string as it is.
     */
    public static Locale getCurrentSettingsLocale(final Context context, final SharedPreferences prefs) {
        final String language;
        if (context == null) {
            return null;
        }else{
            language = prefs.getString("pref_user_settings_language","");
        }
        return TextUtils.isEmpty(language) ? convertToSupportedLocale(PREF_USER_SETTINGS_LANGUAGE_VI) : new Locale(language);
    }

    /**
     * An empty, automatic language counts as Vietnamese; otherwise the stored language must be
     * "vi", ignoring case.
     */
    public static boolean isVietnamese(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String language = prefs.getString("pref_user_settings_language","");
        final boolean isAutoLanguage = TextUtils.isEmpty(language);
        if(isAutoLanguage) return true;
        Locale currentSettingsLocale = getCurrentSettingsLocale(context, prefs);
        final String lang = currentSettingsLocale.getLanguage();
        return PREF_USER_SETTINGS_LANGUAGE_VI.equalsIgnoreCase(lang);
    }

    /**
     * Maps any language string containing "vi" to Locale "vi" and everything else to "en", while
     * empty input gives null. For example, "vi_VN" gives vi and "fr" gives en.
     */
    private static Locale convertToSupportedLocale(String languageName) {
        if(TextUtils.isEmpty(languageName)) {
            return null;
        } else {
            if(languageName.contains(PREF_USER_SETTINGS_LANGUAGE_VI)){
                return new Locale(PREF_USER_SETTINGS_LANGUAGE_VI);
            }else {
                return new Locale(PREF_USER_SETTINGS_LANGUAGE_EN);
            }
        }
    }

    /**
     * Positions past the end of the array fall back to the first entry.
     */
    public static String getSoundValue(Resources resources, int position) {
        final String soundValues[] = resources.getStringArray(R.array.key_click_sound_values);
        if(position < soundValues.length){
            return soundValues[position];
        }else{
            return soundValues[0];
        }
    }

    /**
     * Same fallback as getSoundValue, but over key_click_sound_names.
     */
    public static String getSoundName(Resources resources, int position) {
        final String soundValues[] = resources.getStringArray(R.array.key_click_sound_names);
        if(position < soundValues.length){
            return soundValues[position];
        }else{
            return soundValues[0];
        }
    }

    /**
     * Returns the first matching index. An empty or unmatched sound gives 0, the same index
     * getSoundValue falls back to. The context argument is not used.
     */
    public static int getIndexOfSoundValue(Context context, Resources resources, String currentSound) {
        if(!TextUtils.isEmpty(currentSound)) {
            final String soundValues[] = resources.getStringArray(R.array.key_click_sound_values);
            for(int index = 0; index < soundValues.length; index++) {
                if(TextUtils.equals(soundValues[index], currentSound)) {
                    return index;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * apply writes to disk asynchronously, but readLastShownEmojiCategoryId on the same
     * preferences object sees the new value at once.
     */
    public static void writeLastShownEmojiCategoryId(final SharedPreferences prefs, final int categoryId) {
        prefs.edit().putInt(PREF_LAST_SHOWN_EMOJI_CATEGORY_ID, categoryId).apply();
    }

    public static int readLastShownEmojiCategoryId(final SharedPreferences prefs, final int defaultId) {
        return prefs.getInt(PREF_LAST_SHOWN_EMOJI_CATEGORY_ID, defaultId);
    }

    // Navigation Keys
    public boolean mNavigationKey;
    /**
     * Set by setupNavigationValues in the public constructor; true only when the navigation row
     * sits above the main keyboard.
     */
    public boolean mNavigationKeyOnTop;

    // Keyboard height adjust
    public int mKeyboardPortraitHeightAdjust;
    /**
     * Entries of keyboard_adjust_values chosen by stored index in the constructors and in
     * softReload.
     */
    public int mKeyboardLandscapeHeightAdjust;

    /**
     * Reads the orientation from the application resources on every call, so the result follows
     * rotation without a rebuild.
     */
    public int getKeyboardHeightAdjust(){
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return mKeyboardPortraitHeightAdjust;
        }else {
            return mKeyboardLandscapeHeightAdjust;
        }
    }

    // Pressing Key
    public int mIncreaseKeyWidth;
    /**
     * Per-theme values in the public constructor, falling back to resource defaults; -1 in the
     * default-settings instance.
     */
    public int mIncreaseKeyHeight;
    public final int mAdjustKeyTextSize;

    // Gesture
    public final boolean mGestureInputEnabled;
    public final boolean mGestureFloatingPreviewTextEnabled;
    /**
     * Needs a threshold index other than off and input attributes that do not turn off
     * auto-correction.
     */
    public final boolean mCorrectionEnabled;
    private final int mSuggestionVisibility;

    /**
     * The last instance built by the public constructor with a non-Activity context. It is null
     * until then, which is why getScaledKeyboardHeight checks for null.
     */
    private static SettingsValues sCurrentSettings;

    public static SettingsValues getCurrent() {
        return sCurrentSettings;
    }

    /**
     * The key name is per theme (see the constructor), with the same negative-means-unset fallback
     * as the other read helpers.
     */
    public static int readKeyIncreaseWidth(final String prefKeyIncreaseWidth,
            final SharedPreferences prefs, final Resources res) {
        int increaseWidth = prefs.getInt(prefKeyIncreaseWidth, -1);
        if (increaseWidth < 0) {
            increaseWidth = readDefaultKeyIncreaseWidth(res);
        }
        return increaseWidth;
    }

    public static int readDefaultKeyIncreaseWidth(final Resources res) {
        return res.getInteger(R.integer.config_default_key_increase_width);
    }

    public static int readKeyIncreaseHeight(final String prefKeyIncreaseHeight,
            final SharedPreferences prefs, final Resources res) {
        int increaseWidth = prefs.getInt(prefKeyIncreaseHeight, -1);
        if (increaseWidth < 0) {
            increaseWidth = readDefaultKeyIncreaseHeight(res);
        }
        return increaseWidth;
    }

    public static int readDefaultKeyIncreaseHeight(final Resources res) {
        return res.getInteger(R.integer.config_default_key_increase_height);
    }

    public static int readKeyTextSize(final String prefAdjustKeyTextSize,
            final SharedPreferences prefs, final Resources res) {
        int increaseWidth = prefs.getInt(prefAdjustKeyTextSize, -1);
        if (increaseWidth < 0) {
            increaseWidth = readDefaultKeyTextSize(res);
        }
        return increaseWidth;
    }

    public static int readDefaultKeyTextSize(final Resources res) {
        return res.getInteger(R.integer.config_default_key_text_size);
    }

    /**
     * Stored as an integer that initSplitKeyboard divides by 100 before computing the scale.
     */
    public static int readSplitKeyScale(final String prefKeySplitKeyScale,
            final SharedPreferences prefs, final Resources res) {
        int splitKeyScale = prefs.getInt(prefKeySplitKeyScale, -1);
        if (splitKeyScale < 0) {
            splitKeyScale = readDefaultSplitKeyScale(res);
        }
        return splitKeyScale;
    }

    public static int readDefaultSplitKeyScale(final Resources res) {
        return res.getInteger(R.integer.config_default_split_key_scale);
    }

    /**
     * Builds settings for an empty EditorInfo with the given fullscreen flag and runs the public
     * constructor through LocaleUtils.RunInLocale with forceLocale. SubtypeSwitcher is initialized
     * first so that SubtypeSwitcher.getInstance, which isVoiceKeyEnabled calls, is ready. With a
     * non-Activity context the result also becomes getCurrent().
     */
    public static SettingsValues getCurrentSettingsValue(final Context context,final Locale forceLocale,boolean fullscreenMode) {
        final EditorInfo editorInfo = new EditorInfo();
        final InputAttributes inputAttributes = new InputAttributes(editorInfo,fullscreenMode);
        LocaleUtils.RunInLocale<SettingsValues> job = new LocaleUtils.RunInLocale<SettingsValues>() {
            @Override
            protected SettingsValues job(Resources res) {
                return new SettingsValues(inputAttributes, context);
            }
        };
        SubtypeSwitcher.initializeIfNecessary(context);
        return job.runInLocale(context.getResources(), forceLocale);
    }

    /**
     * Overrides the mutable sound flag so a preview keyboard clicks even when the user turned
     * sound off.
     */
    public void enableKeyPressSoundForDemoKeyboard() {
        mSoundOn = true;
    }

    /**
     * Applies the chosen settings language to the application resources and stores its normalized
     * form; the else branch stores the current resource locale instead.
     */
    public static void setupSettingsLanguage(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs != null) {
            final Locale currentLocale = getCurrentSettingsLocale(context, prefs);
            if(currentLocale != null) {
                Configuration newConfig = new Configuration();
                newConfig.locale = currentLocale;
                context.getApplicationContext().getResources().updateConfiguration(newConfig,
                        context.getResources().getDisplayMetrics());

                saveDefaultLocale(prefs, currentLocale);
            } else {
                saveDefaultLocale(prefs, context.getApplicationContext().getResources().getConfiguration().locale);
            }
        }
    }

    // Returns true if the system language differs from the LabanKey settings language,
    // in which case the settings language is applied to the application resources.
    public static boolean setAppLocale(final Context context) {
        Locale systemLocale = context.getResources().getConfiguration().locale;
        if(systemLocale == null) {
            return false;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs != null) {
            final Locale currentLocale = getCurrentSettingsLocale(context, prefs);
            // The check compares display languages, so locales that differ only in country count
            // as equal and leave the resources unchanged.
            if(currentLocale != null && !currentLocale.getDisplayLanguage().equals(systemLocale.getDisplayLanguage())) {
                Configuration newConfig = new Configuration();
                newConfig.locale = currentLocale;
                context.getApplicationContext().getResources().updateConfiguration(newConfig,
                        context.getResources().getDisplayMetrics());

                return true;
            }
        }
        return false;
    }

    /**
     * Normalizes to "vi" or "en" through convertToSupportedLocale before storing, so this path
     * only ever stores one of those two languages.
     */
    private static void saveDefaultLocale(final SharedPreferences prefs, final Locale userDefaultLocale) {
        if(prefs != null && userDefaultLocale != null) {
            String language = userDefaultLocale.getLanguage();
            Locale supportedLocale = convertToSupportedLocale(language);
            if(supportedLocale != null) {
                // this function needs to be saved synchronously.
                prefs.edit().putString("pref_user_settings_language", supportedLocale.getLanguage()).commit();
            }
        }
    }

    public boolean isNumberSeparator(final int code) {
        return mNumberSeparatorSymbols.indexOf(code) != -1;
    }
    /**
     * Also true for code 10, whatever the resource symbols are.
     */
    public boolean isAdvertisementTrigger(final int code) {
        return mTriggerShowAdvertisementSymbols.indexOf(code) != -1 ||
                10 == code;
    }

    public String getByPassAdvanceSpaceRegex() {
        return mByPassAdvanceSpaceRegex;
    }

    public boolean isSupportMultiLine() {
        return mInputAttributes.mSupportMultiLine;
    }

    public boolean isPasswordInput() {
        return this.mInputAttributes.isPasswordInput();
    }

    /**
     * When no current settings exist, it passes 100 as the adjust and skips the five-row ratio.
     * Example: a base of 600 px with a number row becomes 750 (the int *= float step truncates),
     * plus the suggestion strip height when requested.
     */
    public static int getScaledKeyboardHeight(final Context context, boolean includeSuggestionBar) {
        final Resources res = context.getResources();
        final SettingsValues settings = SettingsValues.getCurrent();
        int height = ResourceUtils.getDefaultKeyboardHeight(res, settings != null ? settings.getKeyboardHeightAdjust() : 100);
        final int orientation = res.getConfiguration().orientation;
        if(settings != null && settings.has5Row(orientation)) {
            final float ratio = settings.heightRatio5Row(orientation);
            height *= ratio;
        }

        if (includeSuggestionBar) {
            int heightSuggestionBar = res.getDimensionPixelSize(R.dimen.suggestions_strip_height);
            height += heightSuggestionBar;
        }
        return height;
    }

    /**
     * Falls back to the "vi" constant only when the context is null.
     */
    public static String getDefaultLabanKeyUserSettingLanguage(final Context context) {
        return context != null ? context.getString(R.string.default_user_setting_language) : PREF_USER_SETTINGS_LANGUAGE_VI;
    }
}
