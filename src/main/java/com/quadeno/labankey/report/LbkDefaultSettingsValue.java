/*
 * Keeps one shared table of preference keys, each with its default value as text and a
 * SettingsLogger type, and answers three questions about a key: whether a value differs from its
 * default, whether the key may be logged, and which type to log it as. The private constructor of
 * the lazily created singleton fills the table and the exception list once; the query methods only
 * read them afterwards. Keys missing from the table can still be logged and typed when they
 * contain one of a few exception substrings.
 */
package com.quadeno.labankey.report;

import android.text.TextUtils;

import com.quadeno.labankey.report.actionloglib.setting.SettingsLogger;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.util.HashMap;
import java.util.Map;

public class LbkDefaultSettingsValue {

    /**
     * One table entry. Lookups go by the map key, not by name, and the two differ for the theme
     * entry. As an inner class, each instance holds a reference to the enclosing singleton.
     */
    public class DefaultSetting {
        String name;
        String defaultValue;
        /**
         * Returned as-is by getSettingType for registered keys, so it decides how SettingsLogger
         * reads the preference.
         */
        SettingsLogger.SETTING_TYPE type;

        public DefaultSetting(String name, String defaultValue, SettingsLogger.SETTING_TYPE type) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.type = type;
        }
    }

    /**
     * Volatile is needed by the double-checked locking in getInstance, so a thread that reads a
     * non-null INSTANCE also sees the map the constructor filled.
     */
    private static volatile LbkDefaultSettingsValue INSTANCE = null;

    /**
     * Keyed by preference key. It is written only in the constructor and only read by
     * isAChangedSetting, canBeLogged and getSettingType.
     */
    private Map<String, DefaultSetting> mDefaultSettingKeyValue = new HashMap<>();
    /**
     * Holds substrings, not exact keys: canBeLogged accepts any key that contains one of them, so
     * keys built around these names are covered without listing each one.
     */
    private String[] mLogException;

    /**
     * Defaults are stored as strings because isAChangedSetting compares them with String.equals
     * against the new value, so callers must pass the same text form, for example "false" rather
     * than "FALSE", or "-1" for the volume.
     */
    public static final String DEFAULT_SETTINGS_DISPLAY_LANGUAGE = "none_default";

    public static final String DEFAULT_SETTINGS_KEYPRESS_SOUND_VOLUME = "-1";

    public static final String DEFAULT_SETTINGS_KEYBOARD_SUGGESTION_COUNT_IN_STRIP = "-1";

    public static final String DEFAULT_SETTINGS_VIETNAMESE_INPUT_METHOD = "0";

    public static final String DEFAULT_SETTINGS_ENHANCED_TELEX = "false";

    public static final String DEFAULT_SETTINGS_VI_MODERN_STYLE = "false";

    public static final String DEFAULT_SETTINGS_VI_SPELL_CHECK = "true";

    public static final String DEFAULT_SETTINGS_VI_QUICK_PREFIX = "false";

    public static final String DEFAULT_SETTINGS_VI_QUICK_SUFFIX = "false";

    public static final String DEFAULT_SETTINGS_VI_MARK_GESTURE = "false";

    public static final String DEFAULT_SETTINGS_THEME = "laban";

    public static final String DEFAULT_SETTINGS_VIBRATE_ON = "true";

    public static final String DEFAULT_SETTINGS_VIBRATION_DURATION_SETTINGS = "5";

    public static final String DEFAULT_SETTINGS_SOUND_ON = "false";

    public static final String DEFAULT_SETTINGS_KEYBOARD_SOUND = "default";

    public static final String DEFAULT_SETTINGS_POPUP_ON = "true";

    public static final String DEFAULT_SETTINGS_DELETE_HIDE_GESTURE = "true";

    public static final String DEFAULT_SETTINGS_KEYBOARD_PORTRAIT_HEIGHT_ADJUST = "2";

    public static final String DEFAULT_SETTINGS_KEYBOARD_LANDSCAPE_HEIGHT_ADJUST = "2";

    public static final String DEFAULT_SETTINGS_SPLIT_PORTRAIT_ENABLE = "false";

    public static final String DEFAULT_SETTINGS_SPLIT_LANDSCAPE_ENABLE = "false";

    public static final String DEFAULT_SETTINGS_SPLIT_SCALE_LANDSCAPE = "50";

    public static final String DEFAULT_SETTINGS_SPLIT_SCALE_PORTRAIT = "50";

    public static final String  DEFAULT_SETTINGS_NUMBER_KEYPAD_ENABLE = "false";

    public static final String DEFAULT_SETTINGS_SHOW_NUMBER_ROW = "2";

    public static final String DEFAULT_SETTINGS_MORE_HINT_NUMBER_ON_MAIN_KEYBOARD = "true";

    public static final String DEFAULT_SETTINGS_MORE_SYMBOLS_ON_MAIN_KEYBOARD = "false";

    public static final String DEFAULT_SETTINGS_MORE_ACCENTS_ON_NUMBER_ROW = "true";

    public static final String DEFAULT_SETTINGS_ALWAYS_DISPLAY_CAPITAL_LETTERS = "false";

    public static final String  DEFAULT_SETTINGS_NAVIGATION_KEY = "0";

    public static final String DEFAULT_SETTINGS_SHOW_LANGUAGE_SWITCH_KEY = "false";

    public static final String DEFAULT_SETTINGS_SHOW_HIDE_KEYBOARD_KEY = "false";

    public static final String  DEFAULT_SETTINGS_VOICE_MODE = "1";

    public static final String DEFAULT_SETTINGS_ALLOW_SHORTCUT = "false";

    public static final String DEFAULT_SETTINGS_ALLOW_SHORTCUT_WITH_SUGGESTION = "true";

    public static final String DEFAULT_SETTINGS_AUTO_CAP = "true";

    public static final String DEFAULT_SETTINGS_AUTO_CORRECTION_THRESHOLD = "2";

    public static final String DEFAULT_SETTINGS_BIGRAM_PREDICTIONS = "true";

    public static final String DEFAULT_SETTINGS_SHOW_SUGGESTIONS_SETTING = "0";

    public static final String DEFAULT_SETTINGS_DOUBLE_SPACE_ENABLED = "true";

    public static final String DEFAULT_SETTINGS_SMART_SPACE = "false";

    public static final String DEFAULT_SETTINGS_COMPOSING_TEXT_STYLE = "0";

    public static final String DEFAULT_SETTINGS_DISABLE_FULLSCREEN_MODE = "false";

    public static final String  DEFAULT_SETTINGS_KEY_PREVIEW_POPUP_DISMISS_DELAY = "70";

    public static final String  DEFAULT_SETTINGS_KEY_LONGPRESS_TIMEOUT = "400";

    public static final String DEFAULT_SETTINGS_AUTO_MOVE_CURSOR = "false";

    public static final String DEFAULT_SETTINGS_SEND_USAGE_STATISTICS_KEY = "true";
    /**
     * These three are not put in the map. Keys containing the matching preference names are
     * instead handled by substring in mLogException and getSettingType, and by
     * isKeyboardSizeSetting in ReportLogUtils.
     */
    public static final String DEFAULT_SETTINGS_KEY_INCREASE_WIDTH = "0";
    public static final String DEFAULT_SETTINGS_KEY_INCREASE_HEIGHT = "0";
    public static final String DEFAULT_SETTINGS_KEY_TEXT_SIZE = "100";
    public static final String  DEFAULT_GOOGLE_ACCOUNT_CONNECTED = "false";


    /**
     * Each put uses a distinct key; a repeated key would silently replace the earlier entry, and
     * only the last default and type would count.
     */
    private LbkDefaultSettingsValue() {
        // user settings
        mDefaultSettingKeyValue.put("pref_user_settings_language", new DefaultSetting("pref_user_settings_language", DEFAULT_SETTINGS_DISPLAY_LANGUAGE, SettingsLogger.SETTING_TYPE.STRING));
        // INT here only changes what getSettingType reports; isAChangedSetting still compares the
        // text "-1" with the new value as a string.
        mDefaultSettingKeyValue.put("pref_new_keypress_sound_volume", new DefaultSetting("pref_new_keypress_sound_volume", DEFAULT_SETTINGS_KEYPRESS_SOUND_VOLUME, SettingsLogger.SETTING_TYPE.INT));
        mDefaultSettingKeyValue.put("keyboard_suggestions_count_in_strip", new DefaultSetting("keyboard_suggestions_count_in_strip", DEFAULT_SETTINGS_KEYBOARD_SUGGESTION_COUNT_IN_STRIP, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("vietnamese_input_method_id", new DefaultSetting("vietnamese_input_method_id", DEFAULT_SETTINGS_VIETNAMESE_INPUT_METHOD, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("enhanced_telex", new DefaultSetting("enhanced_telex", DEFAULT_SETTINGS_ENHANCED_TELEX, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("vi_modern_style", new DefaultSetting("vi_modern_style", DEFAULT_SETTINGS_VI_MODERN_STYLE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("vi_spell_check", new DefaultSetting("vi_spell_check", DEFAULT_SETTINGS_VI_SPELL_CHECK, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("vi_quick_prefix", new DefaultSetting("vi_quick_prefix", DEFAULT_SETTINGS_VI_QUICK_PREFIX, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("vi_quick_suffix", new DefaultSetting("vi_quick_suffix", DEFAULT_SETTINGS_VI_QUICK_SUFFIX, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("vi_mark_gesture", new DefaultSetting("vi_mark_gesture", DEFAULT_SETTINGS_VI_MARK_GESTURE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        // theme (looked up by the layout pref key, named after the theme setting)
        mDefaultSettingKeyValue.put("pref_keyboard_layout_20140103", new DefaultSetting("pref_key_theme_settings", DEFAULT_SETTINGS_THEME, SettingsLogger.SETTING_TYPE.STRING));
        // vibration & sound
        mDefaultSettingKeyValue.put("vibrate_on", new DefaultSetting("vibrate_on", DEFAULT_SETTINGS_VIBRATE_ON, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_new_vibration_duration_settings", new DefaultSetting("pref_new_vibration_duration_settings", DEFAULT_SETTINGS_VIBRATION_DURATION_SETTINGS, SettingsLogger.SETTING_TYPE.INT));
        mDefaultSettingKeyValue.put("sound_on", new DefaultSetting("sound_on", DEFAULT_SETTINGS_SOUND_ON, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_keyboard_sound", new DefaultSetting("pref_keyboard_sound", DEFAULT_SETTINGS_KEYBOARD_SOUND, SettingsLogger.SETTING_TYPE.STRING));
        // layout settings
        mDefaultSettingKeyValue.put("popup_on", new DefaultSetting("popup_on", DEFAULT_SETTINGS_POPUP_ON, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("delete_hide_gesture", new DefaultSetting("delete_hide_gesture", DEFAULT_SETTINGS_DELETE_HIDE_GESTURE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        // The text "2" is typed STRING while the split scales below are INT; each entry's type is
        // fixed here and is reported no matter how the value looks.
        mDefaultSettingKeyValue.put("keyboard_portrait_height_adjust", new DefaultSetting("keyboard_portrait_height_adjust", DEFAULT_SETTINGS_KEYBOARD_PORTRAIT_HEIGHT_ADJUST, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("keyboard_landscape_height_adjust", new DefaultSetting("keyboard_landscape_height_adjust", DEFAULT_SETTINGS_KEYBOARD_LANDSCAPE_HEIGHT_ADJUST, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("use_split_keyboard_landscape", new DefaultSetting("use_split_keyboard_landscape", DEFAULT_SETTINGS_SPLIT_LANDSCAPE_ENABLE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("use_split_keyboard_portrait", new DefaultSetting("use_split_keyboard_portrait", DEFAULT_SETTINGS_SPLIT_PORTRAIT_ENABLE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("split_keyboard_scale_landscape", new DefaultSetting("split_keyboard_scale_landscape", DEFAULT_SETTINGS_SPLIT_SCALE_LANDSCAPE, SettingsLogger.SETTING_TYPE.INT));
        mDefaultSettingKeyValue.put("split_keyboard_scale_portrait", new DefaultSetting("split_keyboard_scale_portrait", DEFAULT_SETTINGS_SPLIT_SCALE_PORTRAIT, SettingsLogger.SETTING_TYPE.INT));
        mDefaultSettingKeyValue.put("number_keypad_enable", new DefaultSetting("number_keypad_enable", DEFAULT_SETTINGS_NUMBER_KEYPAD_ENABLE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("show_number_row", new DefaultSetting("show_number_row", DEFAULT_SETTINGS_SHOW_NUMBER_ROW, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("more_hint_number_on_main_keyboard", new DefaultSetting("more_hint_number_on_main_keyboard", DEFAULT_SETTINGS_MORE_HINT_NUMBER_ON_MAIN_KEYBOARD, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("more_symbols_on_main_keyboard", new DefaultSetting("more_symbols_on_main_keyboard", DEFAULT_SETTINGS_MORE_SYMBOLS_ON_MAIN_KEYBOARD, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("more_accents_on_number_row", new DefaultSetting("more_accents_on_number_row", DEFAULT_SETTINGS_MORE_ACCENTS_ON_NUMBER_ROW, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_display_capital_letters", new DefaultSetting("pref_display_capital_letters", DEFAULT_SETTINGS_ALWAYS_DISPLAY_CAPITAL_LETTERS, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_navigation_key", new DefaultSetting("pref_navigation_key", DEFAULT_SETTINGS_NAVIGATION_KEY, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("pref_show_language_switch_key_new", new DefaultSetting("pref_show_language_switch_key_new", DEFAULT_SETTINGS_SHOW_LANGUAGE_SWITCH_KEY, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_show_hide_keyboard_key", new DefaultSetting("pref_show_hide_keyboard_key", DEFAULT_SETTINGS_SHOW_HIDE_KEYBOARD_KEY, SettingsLogger.SETTING_TYPE.BOOLEAN));

        // voice
        mDefaultSettingKeyValue.put("voice_mic_mode", new DefaultSetting("voice_mic_mode", DEFAULT_SETTINGS_VOICE_MODE, SettingsLogger.SETTING_TYPE.STRING));
        // text settings
        mDefaultSettingKeyValue.put("pref_allow_the_use_of_shortcut", new DefaultSetting("pref_allow_the_use_of_shortcut", DEFAULT_SETTINGS_ALLOW_SHORTCUT, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_allow_shortcut_with_suggestion", new DefaultSetting("pref_allow_shortcut_with_suggestion", DEFAULT_SETTINGS_ALLOW_SHORTCUT_WITH_SUGGESTION, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("auto_cap", new DefaultSetting("auto_cap", DEFAULT_SETTINGS_AUTO_CAP, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("auto_correction_threshold_v3", new DefaultSetting("auto_correction_threshold_v3", DEFAULT_SETTINGS_AUTO_CORRECTION_THRESHOLD, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("next_word_prediction_force_enable", new DefaultSetting("next_word_prediction_force_enable", DEFAULT_SETTINGS_BIGRAM_PREDICTIONS, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_toolbox_show_suggestions", new DefaultSetting("pref_toolbox_show_suggestions", DEFAULT_SETTINGS_SHOW_SUGGESTIONS_SETTING, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("pref_key_use_double_space_period", new DefaultSetting("pref_key_use_double_space_period", DEFAULT_SETTINGS_DOUBLE_SPACE_ENABLED, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_smart_auto_space", new DefaultSetting("pref_smart_auto_space", DEFAULT_SETTINGS_SMART_SPACE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("composing_text_style", new DefaultSetting("composing_text_style", DEFAULT_SETTINGS_COMPOSING_TEXT_STYLE, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("pref_disable_fullscreen_mode", new DefaultSetting("pref_disable_fullscreen_mode", DEFAULT_SETTINGS_DISABLE_FULLSCREEN_MODE, SettingsLogger.SETTING_TYPE.BOOLEAN));
        mDefaultSettingKeyValue.put("pref_key_preview_popup_dismiss_delay", new DefaultSetting("pref_key_preview_popup_dismiss_delay", DEFAULT_SETTINGS_KEY_PREVIEW_POPUP_DISMISS_DELAY, SettingsLogger.SETTING_TYPE.STRING));
        mDefaultSettingKeyValue.put("pref_key_longpress_timeout", new DefaultSetting("pref_key_longpress_timeout", DEFAULT_SETTINGS_KEY_LONGPRESS_TIMEOUT, SettingsLogger.SETTING_TYPE.INT));
        mDefaultSettingKeyValue.put("auto_move_cursor", new DefaultSetting("auto_move_cursor", DEFAULT_SETTINGS_AUTO_MOVE_CURSOR, SettingsLogger.SETTING_TYPE.BOOLEAN));

        // other
        mDefaultSettingKeyValue.put("pref_send_usage_statistics_key", new DefaultSetting("pref_send_usage_statistics_key", DEFAULT_SETTINGS_SEND_USAGE_STATISTICS_KEY, SettingsLogger.SETTING_TYPE.BOOLEAN));

        // The key comes from the BackupActivity constant, so this entry matches whatever key that
        // activity writes under.
        mDefaultSettingKeyValue.put(BackupActivity.GG_DRIVE_CONNECTED_PREF, new DefaultSetting(BackupActivity.GG_DRIVE_CONNECTED_PREF, DEFAULT_GOOGLE_ACCOUNT_CONNECTED, SettingsLogger.SETTING_TYPE.BOOLEAN));

        // "enabled_subtypes" passes canBeLogged by substring, but getSettingType gives SET only on
        // an exact match; any longer key that merely contains it is loggable with type UNDEFINE.
        mLogException = new String[] { "enabled_subtypes", "pref_increase_key_width", "pref_increase_key_height", "pref_adjust_key_text_size"};

    }

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static LbkDefaultSettingsValue getInstance() {
        if (INSTANCE == null) {
            synchronized (LbkDefaultSettingsValue.class) {
                if (INSTANCE == null)
                    INSTANCE = new LbkDefaultSettingsValue();
            }
        }
        return INSTANCE;
    }

    /**
     * True only when the key is registered, its default is non-empty and the value differs from
     * it. For example, sound_on with "true" gives true and with "false" gives false. An empty or
     * unregistered key gives false. A null value against a registered default gives true, since
     * equals(null) is false.
     */
    public boolean isAChangedSetting(String settingKey, String value) {
        if (!TextUtils.isEmpty(settingKey)) {
            DefaultSetting setting = mDefaultSettingKeyValue.get(settingKey);
            if (setting != null && !TextUtils.isEmpty(setting.defaultValue) && !setting.defaultValue.equals(value)) return true;
        }
        return false;
    }

    /**
     * Exact map membership is checked first, then the substring list. For example, "auto_cap"
     * passes through the map, a key such as "x_pref_increase_key_height" passes by containing an
     * exception entry, and an empty or null key returns false.
     */
    public boolean canBeLogged(String key){
        if (!TextUtils.isEmpty(key)) {
            boolean canBeLogged = mDefaultSettingKeyValue.containsKey(key);
            // The loop runs only for unregistered keys and returns on the first exception
            // substring found.
            if (!canBeLogged){
                for (int i = 0 ; i < mLogException.length ; i ++) {
                    if (key.contains(mLogException[i])) return true;
                }
                return false;
            }
            return canBeLogged;
        }
        return false;
    }

    /**
     * Resolves the type in three steps: the registered type, then the fixed exception names,
     * otherwise UNDEFINE. An empty key, an unknown key and "pref_key_theme_settings" all give
     * UNDEFINE, because only the layout key is in the map.
     */
    public SettingsLogger.SETTING_TYPE getSettingType(String key) {

        // Returning early keeps the contains calls below from running on a null key.
        if (TextUtils.isEmpty(key)) return SettingsLogger.SETTING_TYPE.UNDEFINE;
        else {
            DefaultSetting setting = mDefaultSettingKeyValue.get(key);
            if (setting != null) return setting.type;
            else {
                if ("enabled_subtypes".equals(key)) {
                   return SettingsLogger.SETTING_TYPE.SET;
                } else if (key.contains("pref_increase_key_width") || key.contains("pref_increase_key_height") || key.contains("pref_adjust_key_text_size")) {
                    return SettingsLogger.SETTING_TYPE.INT;
                }
            }
            return SettingsLogger.SETTING_TYPE.UNDEFINE;
        }
    }
}
