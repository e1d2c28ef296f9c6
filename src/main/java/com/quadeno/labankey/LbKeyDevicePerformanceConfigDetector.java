/*
 * Decides which keyboard animations to run from how capable the device is and from user
 * preferences, through one lazily created shared instance. With a context, the device year class
 * is read from default preferences, or computed once and cached there, then mapped to a full,
 * simple or no animation set, while a master keyboard-animation switch is read from preferences.
 * Without a context a fallback instance is built that starts with every animation reported off and
 * is not marked initialized, so a later call with a context replaces it. Each is...Enabled query
 * combines the master switch with its own feature flag.
 */
package com.quadeno.labankey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.device.yearclass.YearClass;

public class LbKeyDevicePerformanceConfigDetector {

    private static final String  TAG               = LbKeyDevicePerformanceConfigDetector.class.getSimpleName();
    public static final int FULL_ANIM_YEAR         = 2012;
    public static final int SIMPLE_ANIM_YEAR       = 2010;

    /**
     * Sentinel stored-year value meaning nothing has been cached yet; the context constructor
     * treats it as a miss and computes the year.
     */
    public static final int DEFAULT_YEAR           = -2;

    private static LbKeyDevicePerformanceConfigDetector INSTANCE = null;
    /**
     * Set only when an instance is built from a real context, so the fallback created through
     * getInstance() stays replaceable.
     */
    private static boolean sIsInitialized = false;

    private static final boolean DEFAULT_ANIM_CONFIG          = true;

    private int     mDeviceYear;
    private boolean mIsKeyboardAnimEnabled;
    private boolean mIsPopupKeyPressAnimEnabled;
    private boolean mIsChangeSuggestionAnimEnabled;
    private boolean mIsMoreKeyPanelAnimEnabled;
    private boolean mIsSubtypeSliderAnimEnabled;
    private boolean mIsDeleteIconAnimEnabled;
    private boolean mIsCorrectionAnimEnabled;

    private String mCurrentThemeName;

    /**
     * True when the current theme name appears in DEFAULT_ENABLE_POPUP_KEY_ANIM; it turns popup
     * key press animation on regardless of the master switch.
     */
    private boolean mIsDefaultEnableKeyPressPopup;
    /**
     * Theme names whose key press popup is always animated; with this array empty,
     * isDefaultEnableKeyPressPopup finds no match for any name.
     */
    private static final String[] DEFAULT_ENABLE_POPUP_KEY_ANIM = new String[0];

    /**
     * Loads the per-feature flags and the theme from the given preferences; with null preferences
     * every flag keeps the Java default of false.
     */
    private LbKeyDevicePerformanceConfigDetector(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null)
            getConfigFromSharePrefs(sharedPreferences);
    }

    /**
     * Fallback used before a context is available; the master switch stays false, so every query
     * except a theme-forced popup returns false.
     */
    private LbKeyDevicePerformanceConfigDetector() {
        setNoAnimConfig();
    }

    private LbKeyDevicePerformanceConfigDetector(Context context) {
        // Optimize by saving year to prefs
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        // The year is cached under detect_device_year so YearClass runs only while nothing is
        // stored; commit() writes synchronously before the constructor continues.
        mDeviceYear = sharedPreferences.getInt("detect_device_year", DEFAULT_YEAR);
        if (mDeviceYear == DEFAULT_YEAR) {
            mDeviceYear = YearClass.get(context.getApplicationContext());
            sharedPreferences.edit().putInt("detect_device_year", mDeviceYear).commit();
        }

        mIsKeyboardAnimEnabled = readAnimBooleanConfig(sharedPreferences,
                "keyboard_animation");

        // Per-feature flags come only from the year on this path, not from preferences. Example: a
        // year of 2011 is at least SIMPLE_ANIM_YEAR but below FULL_ANIM_YEAR, so only popup key
        // press and more-key panel animations are turned on.
        setAnimConfigDependOnYear(mDeviceYear);
    }

    public int getDeviceYear() {
        return mDeviceYear;
    }

    /**
     * Thresholds are checked from the highest down, so 2012 or later gets the full set, and
     * anything below 2010, including any negative year, falls to setNoAnimConfig.
     */
    private void setAnimConfigDependOnYear(int deviceYear) {
        if (deviceYear >= FULL_ANIM_YEAR)
            setFullAnimConfig();
        else if (deviceYear >= SIMPLE_ANIM_YEAR)
            setSimpleAnimConfig();
        else
            setNoAnimConfig();
    }

    private void getConfigFromSharePrefs(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null) {
            mIsPopupKeyPressAnimEnabled = readAnimBooleanConfig(sharedPreferences,
                    "popup_key_pressed_anim");
            mIsChangeSuggestionAnimEnabled = readAnimBooleanConfig(sharedPreferences,
                    "change_suggestion_anim");
            mIsSubtypeSliderAnimEnabled = readAnimBooleanConfig(sharedPreferences,
                    "subtype_slider_anim");
            mIsMoreKeyPanelAnimEnabled = readAnimBooleanConfig(sharedPreferences,
                    "more_key_panel_anim");
            mIsDeleteIconAnimEnabled = readAnimBooleanConfig(sharedPreferences,
                    "delete_icon_anim");

            mCurrentThemeName = readCurrentThemeName(sharedPreferences);
            mIsDefaultEnableKeyPressPopup = isDefaultEnableKeyPressPopup(mCurrentThemeName);
        }
    }

    /**
     * Missing keys and null preferences both yield DEFAULT_ANIM_CONFIG, so each animation is on
     * unless the user has switched it off.
     */
    private boolean readAnimBooleanConfig(SharedPreferences sharedPreferences, String prefKey) {
        return sharedPreferences != null ? sharedPreferences.getBoolean(prefKey, DEFAULT_ANIM_CONFIG)
                : DEFAULT_ANIM_CONFIG;
    }

    /**
     * Falls back to the built-in default theme name when no preferences are given or the key is
     * absent.
     */
    private String readCurrentThemeName(SharedPreferences sharedPreferences) {
        return sharedPreferences != null ? sharedPreferences.getString("pref_keyboard_layout_20140103", "ios7")
                : "ios7";
    }

    /**
     * Returns true only on an exact, case-sensitive match against the list; a null or empty name
     * returns false without scanning.
     */
    private static boolean isDefaultEnableKeyPressPopup(String themeName) {
        if (!TextUtils.isEmpty(themeName)) {
            for (int i = 0; i < DEFAULT_ENABLE_POPUP_KEY_ANIM.length; i++) {
                if (DEFAULT_ENABLE_POPUP_KEY_ANIM[i].equals(themeName))
                    return true;
            }
        }

        return false;
    }

    // Only update keyboard animation config
    public void updateKeyboardAnimConfig(SharedPreferences sp) {
        // Null preferences leave the current master switch unchanged rather than resetting it to
        // the default.
        if (sp != null) {
            mIsKeyboardAnimEnabled = readAnimBooleanConfig(sp, "keyboard_animation");
        }
    }

    /**
     * Unlike updateKeyboardAnimConfig, null preferences are not ignored here: the name falls back
     * to the default theme name.
     */
    public void updateCurrentThemeName(SharedPreferences sp) {
        mCurrentThemeName = readCurrentThemeName(sp);
        mIsDefaultEnableKeyPressPopup = isDefaultEnableKeyPressPopup(mCurrentThemeName);
    }

    public void setCurrentThemeName(String themeName) {
        mCurrentThemeName = themeName;
        mIsDefaultEnableKeyPressPopup = isDefaultEnableKeyPressPopup(mCurrentThemeName);
    }

    /**
     * Returns the shared instance; falls back to a no-animation default object
     * if called before {@link #getDevicePerformanceConfig(Context)} with a context.
     */
    public static LbKeyDevicePerformanceConfigDetector getInstance() {
        // An instance that exists but is not initialized is the fallback, so this logs and builds
        // a fresh fallback on every call until a context-based call succeeds.
        if (INSTANCE == null || !isInitialized()) {
            Log.e(TAG,
                    "getInstance() is called before initialization - Just create default object.");
            getDevicePerformanceConfig(null);
        }
        return INSTANCE;
    }

    /**
     * No-op once a context-based instance exists; a null context creates the fallback without
     * setting sIsInitialized.
     */
    public static void getDevicePerformanceConfig(Context context) {
        if (INSTANCE == null || !isInitialized()) {
            if (context != null) {
                INSTANCE = new LbKeyDevicePerformanceConfigDetector(context);
                sIsInitialized = true;
            } else {
                INSTANCE = new LbKeyDevicePerformanceConfigDetector();
            }
        }
    }

    /**
     * The theme rule wins over the master switch; otherwise both the master switch and this
     * feature's flag must be on.
     */
    public boolean isPopupKeyPressAnimEnabled() {
        return mIsDefaultEnableKeyPressPopup
                || (mIsKeyboardAnimEnabled && mIsPopupKeyPressAnimEnabled);
    }

    public boolean isChangeSuggestionAnimEnabled() {
        return mIsKeyboardAnimEnabled && mIsChangeSuggestionAnimEnabled;
    }

    public boolean isMoreKeyPanelAnimEnabled() {
        return mIsKeyboardAnimEnabled && mIsMoreKeyPanelAnimEnabled;
    }

    public boolean isSubtypeSliderAnimEnabled() {
        return mIsKeyboardAnimEnabled && mIsSubtypeSliderAnimEnabled;
    }

    public boolean isDeleteIconAnimEnabled() {
        return mIsKeyboardAnimEnabled && mIsDeleteIconAnimEnabled;
    }

    public boolean isCorrectionAnimEnabled() {
        return mIsKeyboardAnimEnabled && mIsCorrectionAnimEnabled;
    }

    public static boolean isInitialized() {
        return sIsInitialized;
    }

    @Override
    public String toString() {
        return "LbKeyDevicePerformanceConfigDetector{" + "mIsKeyboardAnimEnabled="
                + mIsKeyboardAnimEnabled + ", mIsPopupKeyPressAnimEnabled="
                + mIsPopupKeyPressAnimEnabled + ", mIsChangeSuggestionAnimEnabled="
                + mIsChangeSuggestionAnimEnabled + ", mIsMoreKeyPanelAnimEnabled="
                + mIsMoreKeyPanelAnimEnabled + ", mIsSubtypeSliderAnimEnabled="
                + mIsSubtypeSliderAnimEnabled + ", mIsDeleteIconAnimEnabled="
                + mIsDeleteIconAnimEnabled + ", mCurrentThemeName='" + mCurrentThemeName + '\''
                + ", mIsDefaultEnableKeyPressPopup=" + mIsDefaultEnableKeyPressPopup + '}';
    }

    public void setNoAnimConfig() {
        mIsDeleteIconAnimEnabled = false;
    }

    /**
     * Turns on popup key press and more-key panel animations and leaves the other flags as they
     * are.
     */
    public void setSimpleAnimConfig() {
        mIsPopupKeyPressAnimEnabled = true;
        mIsMoreKeyPanelAnimEnabled = true;
    }

    /**
     * Turns on every per-feature flag; each still needs the keyboard_animation master switch to
     * take effect.
     */
    public void setFullAnimConfig() {
        mIsPopupKeyPressAnimEnabled = true;
        mIsChangeSuggestionAnimEnabled = true;
        mIsMoreKeyPanelAnimEnabled = true;
        mIsSubtypeSliderAnimEnabled = true;
        mIsDeleteIconAnimEnabled = true;
        mIsCorrectionAnimEnabled = true;
    }

}
