/*
 * Adapts an ExternalThemeObject to KeyboardTheme. Each lookup of drawables, numbers, colours,
 * dimensions, fractions, flags and strings is passed to the object, and the caller's default, null
 * or an empty summary stands in when mThemeObj is null. External typefaces are used only on Jelly
 * Bean or later, and after a subtype change only for locales starting with "vi" or "en". Two such
 * themes are equal when both the names and the theme objects match. isCustom reports whether the
 * object is a CustomizationThemeObject.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.quadeno.inputmethod.labankey.InputMethodSubtype;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;

public class ExternalKeyboardTheme extends KeyboardTheme {
    private final ExternalThemeObject mThemeObj;
    /**
     * Before any subtype change, only the API level decides, so any locale gets external typefaces
     * on Jelly Bean or later.
     */
    private boolean mShouldUseExternalTypeface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public ExternalKeyboardTheme(ExternalThemeObject themeObj) {
        super(themeObj.mThemeName, themeObj.mParentStyleId, true);
        mThemeObj = themeObj;
    }

    public String getSummary() {
        // Gives an empty string rather than null when there is no summary.
        return mThemeObj == null || mThemeObj.mThemeSummary == null ? "" : mThemeObj.mThemeSummary;
    }

    public Drawable getDrawable(String key) {
        return mThemeObj != null ? mThemeObj.getDrawable(key) : null;
    }

    public Drawable getDrawableNotCaching(String key) {
        return mThemeObj != null ? mThemeObj.getDrawableNotCaching(key) : null;
    }

    public int getInteger(final String key, final int defaultValue) {
        return mThemeObj != null ? mThemeObj.getInteger(key, defaultValue) : defaultValue;
    }

    public int getColor(final String key, final int defaultColor) {
        return mThemeObj != null ? mThemeObj.getColor(key, defaultColor) : defaultColor;
    }

    public int getAnimatorId(final String key, int defaultAnimator) {
        return mThemeObj != null ? mThemeObj.getAnimatorId(key, defaultAnimator) : defaultAnimator;
    }

    public int getDimensionPixelOffset(final String key, int defaultDimen) {
        return mThemeObj != null ? mThemeObj.getDimensionPixelOffset(key, defaultDimen) : defaultDimen;
    }

    public float getDimension(final String key, float defaultDimen) {
        return mThemeObj != null ? mThemeObj.getDimension(key, defaultDimen) : defaultDimen;
    }

    public float getFraction(final String key, float defaultValue) {
        return mThemeObj != null ? mThemeObj.getFraction(key, defaultValue) : defaultValue;
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return mThemeObj != null ? mThemeObj.getBoolean(key, defaultValue) : defaultValue;
    }

    public String getString(String key) {
        return mThemeObj != null ? mThemeObj.getString(key) : null;
    }

    public Typeface getTypeface(String fontFamily) {
        // Returns null while external typefaces are turned off.
        return mShouldUseExternalTypeface ? mThemeObj.getTypeface(fontFamily) : null;
    }

    @Override
    public boolean isCustom() {
        return mThemeObj instanceof CustomizationThemeObject;
    }

    @Override
    public void onSubtypeChanged(InputMethodSubtype subtype) {
        // External typefaces are only used for Vietnamese and English subtypes
        final String locale = subtype.getLocale().toLowerCase();
        // Example: locale "en_US" becomes "en_us" and enables external typefaces on API 16 or
        // later, while "ja_JP" disables them.
        mShouldUseExternalTypeface = (locale.startsWith("vi") || locale.startsWith("en"))
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public boolean equals(KeyboardTheme theme) {
        if (theme instanceof ExternalKeyboardTheme) {
            // Other KeyboardTheme kinds never compare equal. For this class, both the theme name
            // and the wrapped object must match.
            return mThemeName.equals(theme.mThemeName) && mThemeObj.equals(((ExternalKeyboardTheme) theme).mThemeObj);
        }
        return false;
    }

    @Override
    public boolean isSupportedUnicode() {
        return mThemeObj.isSupportedUnicode();
    }

    public ExternalThemeObject getThemeObj() {
        return mThemeObj;
    }
}
