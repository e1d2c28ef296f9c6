/*
 * Resolves keyboard themes: built-in themes are a fixed table of names mapped to style resources
 * and preview drawables, while custom and external themes are built on demand. toKeyboardTheme
 * takes a ThemeId and branches on its packageName. The customization package name loads a saved
 * custom theme from CustomizationDb. An empty name looks up the built-in table. Any other name
 * reads an installed package, or an APK file, and parses its theme mapping with ThemesParser.
 * Every path that finds nothing, or fails, returns getDefault(), which is KEYBOARD_THEMES[0].
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.InputMethodSubtype;
import com.quadeno.inputmethod.labankey.SubtypeManager;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class KeyboardTheme implements SubtypeManager.SubtypeChangedListener {
    private static final String TAG = "KeyboardTheme";

    public static final String DEFAULT_THEME_NAME = "ios7";

    private static final String WOOD_THEME_NAME = "wood";
    private static final String IOS6_THEME_NAME = "ios6";
    private static final String KITKAT_THEME_NAME = "kitkat";
    private static final String SENSE5_THEME_NAME = "sense5";
    private static final String LIGHT_THEME_NAME = "light";
    private static final String ICS_THEME_NAME = "ics";
    private static final String L_THEME_NAME = "l";
    private static final String SILVER_THEME_NAME = "silver";
    private static final String LABAN_THEME_NAME = "laban";
    private static final String IOS8_THEME_NAME = "ios7";
    private static final String WINPHONE_THEME_NAME = "winphone";
    /**
     * Style used by getStyleId for any name not in KEYBOARD_THEMES; it is the same style as the
     * first table entry.
     */
    public static final int DEFAULT_STYLE_ID = R.style.KeyboardTheme_IOS8;


    // Note that the default internal theme should be the first.
    public static String[] DEFAULT_THEME_IDS = {IOS8_THEME_NAME, LABAN_THEME_NAME, SILVER_THEME_NAME, L_THEME_NAME, LIGHT_THEME_NAME};

    /**
     * Preview drawable per theme name, with one entry for each of the 11 names in KEYBOARD_THEMES.
     * It is a public mutable static map, so callers share and can change it.
     */
    public static HashMap<String, Integer> sHashDefaultSnapshot = new HashMap<>();
    static {
        sHashDefaultSnapshot.put(LABAN_THEME_NAME, R.drawable.photo_key_theme_laban);
        sHashDefaultSnapshot.put(SILVER_THEME_NAME, R.drawable.photo_key_theme_silver);
        sHashDefaultSnapshot.put(L_THEME_NAME, R.drawable.photo_key_theme_l);
        sHashDefaultSnapshot.put(LIGHT_THEME_NAME, R.drawable.snapshot_n_light);
        sHashDefaultSnapshot.put(IOS8_THEME_NAME, R.drawable.snapshot_ios10);
        sHashDefaultSnapshot.put(WINPHONE_THEME_NAME, R.drawable.snapshot_ios10_dark);
        sHashDefaultSnapshot.put(ICS_THEME_NAME, R.drawable.photo_key_theme_ics);
        sHashDefaultSnapshot.put(KITKAT_THEME_NAME, R.drawable.photo_key_theme_kitkat);
        sHashDefaultSnapshot.put(SENSE5_THEME_NAME, R.drawable.photo_key_theme_sense5);
        sHashDefaultSnapshot.put(IOS6_THEME_NAME, R.drawable.photo_key_theme_ios6);
        sHashDefaultSnapshot.put(WOOD_THEME_NAME, R.drawable.photo_key_theme_wood);
    }

    /**
     * Table order matters: index 0 is the fallback returned by getDefault, and
     * getIndexOfInternalTheme returns positions in this array. Names are matched exactly and are
     * case-sensitive.
     */
    public static final KeyboardTheme[] KEYBOARD_THEMES = {
            new KeyboardTheme(IOS8_THEME_NAME,      R.style.KeyboardTheme_IOS8,             true),
            new KeyboardTheme(WINPHONE_THEME_NAME,  R.style.KeyboardTheme_Winphone,         false),
            new KeyboardTheme(LABAN_THEME_NAME,     R.style.KeyboardTheme_Laban,            true),
            new KeyboardTheme(SILVER_THEME_NAME,    R.style.KeyboardTheme_Sonyz1,           true),
            new KeyboardTheme(L_THEME_NAME,         R.style.KeyboardTheme_L,                true),
            new KeyboardTheme(LIGHT_THEME_NAME,     R.style.KeyboardTheme_Light,            true),

            new KeyboardTheme(ICS_THEME_NAME,       R.style.KeyboardTheme_IceCreamSandwich, true),
            new KeyboardTheme(KITKAT_THEME_NAME,    R.style.KeyboardTheme_KitKat,           true),
            new KeyboardTheme(SENSE5_THEME_NAME,    R.style.KeyboardTheme_Sense5,           false),
            new KeyboardTheme(IOS6_THEME_NAME,      R.style.KeyboardTheme_IOS6,             true),
            new KeyboardTheme(WOOD_THEME_NAME,      R.style.KeyboardTheme_Wood,             true),
    };

    /**
     * Eight emoji tab icons; callers index them by tab position in the order listed.
     */
    public static final int[] sEmojiTabIcons = new int[]{
            R.drawable.ic_emoji_recents_dark_press,
            R.drawable.ic_emoji_faces_dark_press,
            R.drawable.ic_emoji_food_dark_press,
            R.drawable.ic_emoji_activities_dark_press,
            R.drawable.ic_emoji_travel_dark_press,
            R.drawable.ic_emoji_nature_dark_press,
            R.drawable.ic_emoji_objects_dark_press,
            R.drawable.ic_emoji_emoticons_dark_press
    };

    public final String mThemeName;
    public final int mStyleId;
    /**
     * Per-theme flag fixed at construction; in the table it is false only for winphone and sense5.
     */
    public final boolean mVisualInsets;

    public KeyboardTheme(String themeName, int styleId, boolean visualInsets) {
        mThemeName = themeName;
        mStyleId = styleId;
        mVisualInsets = visualInsets;
    }

    /**
     * Built-in themes report false; subtypes such as ExternalKeyboardTheme can override it.
     */
    public boolean isCustom(){return false;}

    public boolean isSupportedUnicode(){
        return true;
    }

    /**
     * No-op for built-in themes; subtypes may react to subtype changes.
     */
    @Override
    public void onSubtypeChanged(InputMethodSubtype subtype) {}

    /**
     * This overloads rather than overrides equals(Object), so it runs only when the argument's
     * static type is KeyboardTheme; hash-based collections do not use it. Identity is by theme
     * name alone.
     */
    public boolean equals(KeyboardTheme theme) {
        return mThemeName.equals(theme.mThemeName);
    }

    /**
     * Linear scan by exact name. For example, "wood" gives KeyboardTheme_Wood, while an unknown or
     * null name gives DEFAULT_STYLE_ID.
     */
    public static int getStyleId(final String themeName) {
        for (KeyboardTheme theme : KEYBOARD_THEMES) {
            if (theme.mThemeName.equals(themeName)) return theme.mStyleId;
        }
        return DEFAULT_STYLE_ID;
    }

    /**
     * Returns the array position, or -1 if the name is absent. For example, "laban" gives 2,
     * because the table starts ios7, winphone, laban.
     */
    public static int getIndexOfInternalTheme(String themeName) {
        for (int i = 0; i < KEYBOARD_THEMES.length; i++) {
            if (KEYBOARD_THEMES[i].mThemeName.equals(themeName))
                return i;
        }
        return -1;
    }

    public static KeyboardTheme toKeyboardTheme(Context context, ThemeId info) {
        KeyboardTheme theme = getDefault();
        // For custom themes, themeName must hold a decimal database id. A non-numeric value throws
        // NumberFormatException out of this method, because this branch is not inside the try.
        if (CustomizationThemeObject.PKG_CUSTOMIZATION.equals(info.packageName)) {
            final long id = Long.parseLong(info.themeName);
            CustomizationInfo customizationInfo = CustomizationDb.getIntance(context).customThemes.loadById(id);
            // If the id is no longer in the database, the default theme is kept.
            if (customizationInfo != null) {
                theme = new ExternalKeyboardTheme(new CustomizationThemeObject(context, customizationInfo));
            }
        } else if (TextUtils.isEmpty(info.packageName)) {
            // not custom theme, check if internal theme
            for (KeyboardTheme themeObj : KEYBOARD_THEMES) {
                if (TextUtils.equals(themeObj.mThemeName, info.themeName)) {
                    return themeObj;
                }
            }
        } else {
            // external theme, search in external package
            try {
                final PackageManager packageManager = context.getPackageManager();
                Resources resources = null;
                PackageInfo packageInfo = null;
                // With no file path, the theme comes from an installed package: its resources are
                // read through a package context, and its meta-data through PackageManager.
                if (TextUtils.isEmpty(info.filePath)) {
                    final Context packageContext = context.createPackageContext(info.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    resources = packageContext.getResources();
                    packageInfo = packageManager.getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
                } else {
                    // Otherwise the theme comes from an uninstalled APK. Both source dirs are
                    // pointed at the file so that getResourcesForApplication can load resources
                    // from it.
                    packageInfo = packageManager.getPackageArchiveInfo(info.filePath, PackageManager.GET_RECEIVERS);
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    appInfo.sourceDir = info.filePath;
                    appInfo.publicSourceDir = info.filePath;
                    resources = packageManager.getResourcesForApplication(appInfo);
                }

                // If several entries share the requested name, the first match wins. With no
                // match, the default theme is kept.
                if (packageInfo != null && resources != null) {
                    List<ExternalThemeObject> themes = ThemesParser.parseMapping(resources,
                            packageInfo);
                    for (ExternalThemeObject themeObj : themes) {
                        if (TextUtils.equals(themeObj.mThemeName, info.themeName)) {
                            theme = new ExternalKeyboardTheme(themeObj);
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return theme;
    }

    /**
     * KEYBOARD_THEMES[0], the ios7 entry.
     */
    public static KeyboardTheme getDefault() {
        return KEYBOARD_THEMES[0];
    }

    /**
     * ThemeId - contains information of keyboard theme
     */
    public static class ThemeId {
        public String description;
        /**
         * Holds a built-in theme name, a theme name inside an external package, or a numeric
         * custom-theme id, depending on packageName.
         */
        public String themeName;
        public String packageName;
        /**
         * Optional path to an APK. When set, toKeyboardTheme reads the theme from this file
         * instead of from an installed package.
         */
        public String filePath;

        /**
         * Null-safe comparison, so a ThemeId whose packageName is null is not custom.
         */
        public boolean isCustom(){
            return TextUtils.equals(packageName, CustomizationThemeObject.PKG_CUSTOMIZATION);
        }
    }
}
