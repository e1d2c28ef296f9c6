/*
 * Wraps one keyboard theme held in another package's resources: a list of name/type/value style
 * items from ThemesParser, plus that package's Resources and package name. Each typed getter finds
 * an item by style name and checks its declared type. It then resolves the item's value to a
 * resource id in the theme package with getIdentifier and returns that resource, or the caller's
 * default when any step fails. Drawables go through a small access-ordered cache, so repeated
 * lookups skip resource loading. The constructor resolves the snapshot name and summary once, so
 * mItems and mResources must be complete before construction.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.animation.Animator;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.themestore.utils.ThemesParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExternalThemeObject {

    /**
     * Upper bound on cached drawables: once a put makes the map hold 51 entries, the least
     * recently accessed entry is dropped.
     */
    private static final int CACHE_MAX_SIZE = 50;

    /**
     * Style item names looked up in mItems; each must match the name written in the theme
     * package's style list exactly, since getItem compares with equals.
     */
    public static final String SPACEBAR_LED_ICON = "autoCorrectionSpacebarLedIcon";
    public static final String SPACEBAR_LED_ENABLED = "autoCorrectionSpacebarLedEnabled";
    public static final String KEYBOARD_SOUND = "keyboardSound";

    public static final String THEME_SUMMARY = "themeSummary";
    public static final String THEME_SNAPSHOT = "snapshot";
    public static final String THEME_BACKGROUND = "keyboardBackground";
    public static final String THEME_BACKGROUND_5ROW = "keyboardBackground5";
    public static final String THEME_BACKGROUND_ANIMATION = "keyboardBackgroundAnimation";
    public static final String THEME_BACKGROUND_ANIMATION_PARAMS = "keyboardBackgroundAnimationParams";

    public static final String KEY_PREVIEW_OFFSET = "keyPreviewOffset";
    public static final String KEY_PREVIEW_BACKGROUND = "keyPreviewBackground";
    public static final String KEY_PREVIEW_TEXT_COLOR = "keyPreviewTextColor";

    public static final String KEY_PREVIEW_SHOW_UP_ANIMATOR = "exKeyPreviewShowUpAnimator";
    public static final String KEY_PREVIEW_DISMISS_ANIMATOR = "exKeyPreviewDismissAnimator";

    public static final String MORE_KEYS_KEY_BACKGROUND = "moreKeysKeyBackground";
    public static final String MORE_KEYS_BACKGROUND = "moreKeysBackground";
    public static final String MORE_KEYS_KEY_TEXT_COLOR_PRESSED = "moreKeysKeyPressedTextColor";
    public static final String MORE_KEYS_KEY_TEXT_COLOR = "moreKeysKeyTextColor";

    public static final String KEY_BACKGROUND = "keyBackground";
    public static final String KEY_FONT = "keyFont";
    public static final String KEY_TYPEFACE = "keyTypeface";
    public static final String KEY_EXTERNAL_FONT = "keyExternalFont";
    public static final String KEY_TEXT_COLOR = "keyTextColor";
    public static final String KEY_TEXT_ACTION_COLOR = "keyTextActionColor";
    public static final String KEY_TEXT_COLOR_PRESSED = "keyPressedTextColor";
    public static final String KEY_TEXT_INACTIVATED_COLOR = "keyTextInactivatedColor";
    public static final String KEY_TEXT_DARK_COLOR = "keyTextDarkColor";
    public static final String KEY_TEXT_SHADOW_COLOR = "keyTextShadowColor";
    public static final String KEY_TEXT_DARK_SHADOW_COLOR = "keyTextDarkShadowColor";
    public static final String KEY_TEXT_SHADOW_RADIUS = "keyTextShadowRadius";
    public static final String KEY_SHIFTED_LETTER_HINT_ACTIVATED_COLOR = "keyShiftedLetterHintActivatedColor";
    public static final String KEY_SHIFTED_LETTER_HINT_INACTIVATED_COLOR = "keyShiftedLetterHintInactivatedColor";
    public static final String KEY_HINT_LETTER_COLOR = "keyHintLetterColor";
    public static final String KEY_HINT_LABEL_COLOR = "keyHintLabelColor";
    public static final String KEY_HINT_LABEL_RATIO = "keyHintLabelRatio";
    public static final String KEY_HINT_LETTER_PADDING = "keyHintLetterPadding";
    public static final String KEY_HINT_LETTER_PADDING_TOP = "keyHintLetterPaddingTop";
    public static final String KEY_POPUP_HINT_LETTER = "keyPopupHintLetter";

    public static final String KEY_LETTER_RATIO = "keyLetterRatio";

    public static final String KEY_TEXT_SIZE_MULTIPLIER = "keyTextSizeMultiplier";
    public static final String KEY_DECREASE_VERTICAL_GAP = "decreaseKeyVerticalGapPercentage";
    public static final String KEY_DECREASE_HORIZONTAL_GAP = "decreaseKeyHorizontalGapPercentage";

    public static final String SPACEBAR_TEXT_COLOR = "spacebarTextColor";
    public static final String SPACEBAR_TEXT_SHADOW_COLOR = "spacebarTextShadowColor";
    public static final String SPACEBAR_TEXT_RATIO = "spacebarTextRatio";
    public static final String SPACE_LEFT_ARROW_ICON = "spaceLeftArrowIcon";
    public static final String SPACE_RIGHT_ARROW_ICON = "spaceRightArrowIcon";

    public static final String SUGGESTIONS_STRIP_BACKGROUND = "suggestionsStripBackground";
    public static final String SUGGESTIONBAR_EMOJI_ICON = "suggestionEmojiIcon";
    public static final String SUGGESTIONBAR_TOOLBAR_ICON = "suggestionBarToolbarIcon";
    public static final String SUGGESTIONS_BUTTON_BACKGROUND = "suggestionButtonBackground";

    public static final String MORE_SUGGESTIONS_KEY_BACKGROUND = "moreSuggestionsKeyBackground";
    public static final String MORE_SUGGESTIONS_BACKGROUND = "moreSuggestionsBackground";
    public static final String MORE_SUGGESTIONS_KEY_TEXT_COLOR = "moreSuggestionsKeyTextColor";
    public static final String MORE_SUGGESTIONS_KEY_TEXT_COLOR_PRESSED = "moreSuggestionsKeyPressedTextColor";

    public static final String SUGGESTION_COLOR_SUGGESTED = "suggestionColorSuggested";
    public static final String SUGGESTION_COLOR_AUTO_CORRECT = "suggestionColorAutoCorrect";
    public static final String SUGGESTION_COLOR_VALID_TYPED_WORD = "suggestionColorValidTypedWord";
    public static final String SUGGESTION_COLOR_TYPED_WORD = "suggestionColorTypedWord";

    public static final String EMOJI_CATEGORY_PAGE_INDICATOR_COLOR = "emojiCategoryPageIndicatorColor";
    public static final String EMOJI_CATEGORY_PAGE_INDICATOR_BG_COLOR = "emojiCategoryPageIndicatorBackground";
    public static final String EMOJI_TEXT_COLOR = "keyEmojiTextColor";
    public static final String EMOJI_BACKGROUND = "emojiBackground";
    public static final String EMOJI_DELETE_ICON = "emojiDeleteIcon";
    public static final String EMOJI_ALPHABET_ICON = "emojiAlphabetIcon";
    public static final String EMOJI_CATEGORY_INDICATOR_BG = "emojiCategoryIndicatorBackground";
    public static final String EMOJI_CATEGORY_INDICATOR_SELECTED = "emojiCategoryIndicatorDrawable";

    public static final String GSPOT_DIMMING_DRAWABLE = "gspotDimmingDrawable";

    public static final String SUBTYPE_SLIDER_BACKGROUND = "subtypeSliderBackground";
    public static final String SUBTYPE_SLIDER_TEXT_COLOR = "subtypeSliderTextColor";

    /**
     * Eight style names for emoji tab icons: the recents tab first, then categories 1 to 7.
     */
    public static final String[] EMOJI_CATEGORY_TABS = new String[]{
            "iconEmojiRecentsTab_v2",
            "iconEmojiCategory1Tab_v2",
            "iconEmojiCategory2Tab_v2",
            "iconEmojiCategory3Tab_v2",
            "iconEmojiCategory4Tab_v2",
            "iconEmojiCategory5Tab_v2",
            "iconEmojiCategory6Tab_v2",
            "iconEmojiCategory7Tab_v2"
    };

    /**
     * Maps style name to loaded drawable. Only non-null drawables are stored, so a style with no
     * drawable is looked up again on every call.
     */
    private LinkedHashMap<String, Drawable> mDrawableCache;
    public final int mParentStyleId;
    public final String mThemeName;
    /**
     * Parsed style items, searched linearly by getItem; when two items share a name, the first one
     * in the list wins.
     */
    public final List<ThemesParser.StyleItem> mItems;
    /**
     * Resources of the theme package, used for every identifier lookup and value load below.
     */
    public final Resources mResources;
    public final String mPackageName;
    public final String mSnapshotName;
    public final int mVersionCode;
    public final String mThemeSummary;

    public ExternalThemeObject(String themeName, int parentStyleId,
                               List<ThemesParser.StyleItem> items, Resources resources,
                               String packageName, int versionCode) {
        mParentStyleId = parentStyleId;
        mThemeName = themeName;
        mItems = items;
        mResources = resources;
        mPackageName = packageName;
        mVersionCode = versionCode;
        // The third argument, true, orders entries by access, so both get and put move an entry to
        // the end and removeEldestEntry trims the least recently used one.
        mDrawableCache = new LinkedHashMap<String, Drawable>(CACHE_MAX_SIZE, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
                return size() > CACHE_MAX_SIZE;
            }
        };
        // The snapshot value is kept raw, not resolved through getIdentifier; it is null when the
        // theme has no snapshot item.
        ThemesParser.StyleItem styleItem = getItem(THEME_SNAPSHOT);
        mSnapshotName = styleItem != null ? styleItem.value : null;
        // getString yields null unless a "string" typed item resolves, so themes without a summary
        // leave this null.
        mThemeSummary = getString(THEME_SUMMARY);
    }

    /**
     * Reads the whole asset into a byte array sized by available() and decodes it with the
     * platform default charset. Any IOException yields the empty string instead of propagating.
     */
    public String getStringFromAsset(String assetName) {
        String stringValue = "";
        try {
            InputStream reader = mResources.getAssets().open(assetName);
            int size = reader.available();
            byte[] buffer = new byte[size];
            reader.read(buffer);
            reader.close();
            stringValue = new String(buffer);
        } catch (IOException ignore) {/*do nothing*/}

        return stringValue;
    }

    /**
     * The key must name a "string" item whose text is an asset path in the theme package; the font
     * is loaded from that path. Returns null when the key is absent, the text is empty, or loading
     * throws.
     */
    public Typeface getTypeface(String typefaceKey) {
        try {
            String assetName = getString(typefaceKey);
            if (!TextUtils.isEmpty(assetName)) {
                return Typeface.createFromAsset(mResources.getAssets(), assetName);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Cache first. On a miss the drawable is loaded through getDrawableNotCaching and stored only
     * if non-null. On a hit the cached instance is returned, so two getDrawable(KEY_BACKGROUND)
     * calls share one Drawable object, while getDrawableNotCaching loads from resources again each
     * time.
     */
    public Drawable getDrawable(String styleName) {
        Drawable drawable;
        if (!mDrawableCache.containsKey(styleName)) {
            drawable = getDrawableNotCaching(styleName);
            if (drawable != null) {
                mDrawableCache.put(styleName, drawable);
            }
        } else {
            drawable = mDrawableCache.get(styleName);
        }
        return drawable;
    }

    /**
     * Returns null unless the item exists, is typed "drawable" and names a drawable in
     * mPackageName; getIdentifier returns 0 for an unknown name, which is what the id check
     * catches.
     */
    public Drawable getDrawableNotCaching(String styleName) {
        ThemesParser.StyleItem styleItem = getItem(styleName);
        if (styleItem != null && styleItem.type.equals("drawable")) {
            int id = mResources.getIdentifier(styleItem.value, "drawable", mPackageName);
            if (id != 0) {
                return mResources.getDrawable(id);
            }
        }
        return null;
    }

    /**
     * A missing item, a type other than "integer", or an unknown resource name all fall back to
     * defaultValue.
     */
    public int getInteger(String styleName, int defaultValue) {
        ThemesParser.StyleItem styleItem = getItem(styleName);
        if (styleItem != null && styleItem.type.equals("integer")) {
            int id = mResources.getIdentifier(styleItem.value, "integer", mPackageName);
            if (id != 0) {
                return mResources.getInteger(id);
            }
        }
        return defaultValue;
    }

    /**
     * The same lookup for a "color" item. A caller's default such as 0xFF000000 comes back
     * unchanged when the theme does not define the key.
     */
    public int getColor(String styleName, int defaultValue) {
        ThemesParser.StyleItem styleItem = getItem(styleName);
        if (styleItem != null && styleItem.type.equals("color")) {
            int id = mResources.getIdentifier(styleItem.value, "color", mPackageName);
            if (id != 0) {
                return mResources.getColor(id);
            }
        }
        return defaultValue;
    }

    /**
     * Unlike the other getters, this returns a resource id, not a loaded value. The item must be
     * typed "item", and its value is resolved as an "anim" resource, so the id is only meaningful
     * against mResources.
     */
    public int getAnimatorId(String styleKey, int defaultValue) {
        ThemesParser.StyleItem styleItem = getItem(styleKey);
        if (styleItem != null && styleItem.type.equals("item")) {
            int id = mResources.getIdentifier(styleItem.value, "anim", mPackageName);
            if (id != 0) {
                return id;
            }
        }
        return defaultValue;
    }

    public Animator loadAnimator(int id) {
        return null;
    }

    /**
     * Reads a "dimen" item as whole pixels through getDimensionPixelOffset, which truncates;
     * getDimension below reads the same item type as a float.
     */
    public int getDimensionPixelOffset(String styleName, int defaultValue) {
        ThemesParser.StyleItem styleItem = getItem(styleName);
        if (styleItem != null && styleItem.type.equals("dimen")) {
            int id = mResources.getIdentifier(styleItem.value, "dimen", mPackageName);
            if (id != 0) {
                return mResources.getDimensionPixelOffset(id);
            }
        }
        return defaultValue;
    }

    public float getDimension(String styleName, float defaultValue) {
        ThemesParser.StyleItem styleItem = getItem(styleName);
        if (styleItem != null && styleItem.type.equals("dimen")) {
            int id = mResources.getIdentifier(styleItem.value, "dimen", mPackageName);
            if (id != 0) {
                return mResources.getDimension(id);
            }
        }
        return defaultValue;
    }

    /**
     * Base and parent base are both 1, so a value of 50% and a value of 50%p both come back as
     * 0.5f.
     */
    public float getFraction(String styleKey, float defaultValue) {
        ThemesParser.StyleItem styleItem = getItem(styleKey);
        if (styleItem != null && styleItem.type.equals("fraction")) {
            int id = mResources.getIdentifier(styleItem.value, "fraction", mPackageName);
            if (id != 0) {
                return mResources.getFraction(id, 1, 1);
            }
        }
        return defaultValue;
    }

    /**
     * A "bool" item resolved in the theme package; every failure path returns defaultValue.
     */
    public boolean getBoolean(String styleKey, boolean defaultValue) {
        ThemesParser.StyleItem styleItem = getItem(styleKey);
        if (styleItem != null && styleItem.type.equals("bool")) {
            int id = mResources.getIdentifier(styleItem.value, "bool", mPackageName);
            if (id != 0) {
                return mResources.getBoolean(id);
            }
        }
        return defaultValue;
    }

    /**
     * Returns null rather than a default when unresolved; the constructor and getTypeface treat
     * that null as "not defined".
     */
    public String getString(String styleName) {
        ThemesParser.StyleItem styleItem = getItem(styleName);
        if (styleItem != null && styleItem.type.equals("string")) {
            int id = mResources.getIdentifier(styleItem.value, "string", mPackageName);
            if (id != 0) {
                return mResources.getString(id);
            }
        }
        return null;
    }

    /**
     * Linear scan with exact, case-sensitive equals. A null styleName never matches, because
     * equals(null) is false, so the result is null.
     */
    public ThemesParser.StyleItem getItem(String styleName) {
        for (ThemesParser.StyleItem item : mItems) {
            if (item.name.equals(styleName)) {
                return item;
            }
        }
        return null;
    }

    public boolean isSupportedUnicode() {
        return true;
    }

    /**
     * Theme identity is the package name, theme name and version code together, so the same theme
     * at a new version compares unequal.
     */
    public boolean equals(ExternalThemeObject theme) {
        return mPackageName.equals(theme.mPackageName)
               && mThemeName.equals(theme.mThemeName) && mVersionCode == theme.mVersionCode;
    }
}
