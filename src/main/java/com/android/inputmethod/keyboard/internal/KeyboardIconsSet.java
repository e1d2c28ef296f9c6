/*
 * Maps icon names, theme attribute ids and integer icon ids to one another, and builds the
 * keyboard's icon drawables on first use. A static block numbers each name by its position in a
 * flat name/attribute table. It fills a name-to-id map, an id-to-name array and an attribute-to-id
 * map. Per instance, loadIcons records each icon's resource id from a keyboard TypedArray.
 * applyExternalIcons can place drawables from an external theme directly in the cache, where they
 * take precedence over resource ids. The getters load and cache drawables lazily, falling back
 * from more-key, on-key and pressed variants to their base icons.
 */
package com.android.inputmethod.keyboard.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseIntArray;

import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;

import java.util.HashMap;

/**
 * Loads icons that the keyboard uses for keys such as Tab, Shift, Enter, Delete,
 * language switch, settings, etc.
 */
public final class KeyboardIconsSet {
    private static final String TAG = KeyboardIconsSet.class.getSimpleName();

    private static final int ATTR_UNDEFINED = 0;
    public static final int ICON_UNDEFINED = 0;
    public static final String PREFIX_ICON = "!icon/";

    /**
     * Filled only for pairs whose attribute is not ATTR_UNDEFINED, so loadIcons never asks the
     * TypedArray for attribute 0.
     */
    private static final SparseIntArray ATTR_ID_TO_ICON_ID = new SparseIntArray();

    // Icon name to icon id map.
    private static final HashMap<String, Integer> sNameToIdsMap = CollectionUtils.newHashMap();

    /**
     * Name/attribute pairs whose position is the icon id: "undefined" must stay first so that id 0
     * equals ICON_UNDEFINED, and reordering changes every id. An attribute may be listed only
     * once: "emoji_key_on_key" has none of its own and borrows the "emoji_key" icon.
     */
    private static final Object[] NAMES_AND_ATTR_IDS = {
        "undefined", ATTR_UNDEFINED,
        "shift_key", R.styleable.Keyboard_iconShiftKey,
        "delete_key", R.styleable.Keyboard_iconDeleteKey,
        "delete_key_pressed", R.styleable.Keyboard_iconDeleteKeyPressed,
        "settings_key", R.styleable.Keyboard_iconSettingsKey,
        "settings_key_pressed", R.styleable.Keyboard_iconSettingsKeyPressed,
        "settings_more_key", R.styleable.Keyboard_iconSettingsMoreKey,
        "settings_more_key_pressed", R.styleable.Keyboard_iconSettingsMoreKeyPressed,
        "navigation_key", R.styleable.Keyboard_iconNavigationPanel,
        "navigation_key_pressed", R.styleable.Keyboard_iconNavigationPanelPressed,
        "emoji_key", R.styleable.Keyboard_iconEmojiKey,
        "emoji_key_pressed", R.styleable.Keyboard_iconEmojiKeyPressed,
        "emoji_more_key", R.styleable.Keyboard_iconEmojiMoreKey,
        "emoji_more_key_pressed", R.styleable.Keyboard_iconEmojiMoreKeyPressed,
        "emoji_key_on_key", ATTR_UNDEFINED,
        "emoji_hint", R.styleable.Keyboard_iconEmojiHint,
        "space_key", R.styleable.Keyboard_iconSpaceKey,
        "enter_key", R.styleable.Keyboard_iconEnterKey,
        "go_key", R.styleable.Keyboard_iconGoKey,
        "send_key", R.styleable.Keyboard_iconSendKey,
        "next_key", R.styleable.Keyboard_iconNextKey,
        "done_key", R.styleable.Keyboard_iconDoneKey,
        "previous_key", R.styleable.Keyboard_iconPreviousKey,
        "search_key", R.styleable.Keyboard_iconSearchKey,
        "tab_key", R.styleable.Keyboard_iconTabKey,
        "shortcut_key_on_key", R.styleable.Keyboard_iconShortcutKeyOnKey,
        "shortcut_key", R.styleable.Keyboard_iconShortcutKey,
        "shortcut_key_pressed", R.styleable.Keyboard_iconShortcutKeyPressed,
        "shortcut_for_label", R.styleable.Keyboard_iconShortcutForLabel,
        "shortcut_smile", R.styleable.Keyboard_iconShortcutSmile,
        "space_key_for_number_layout", R.styleable.Keyboard_iconSpaceKeyForNumberLayout,
        "shift_key_shifted", R.styleable.Keyboard_iconShiftKeyShifted,
        "shift_key_shifted_lock", R.styleable.Keyboard_iconShiftKeyShiftedLock,
        "shortcut_key_disabled", R.styleable.Keyboard_iconShortcutKeyDisabled,
        "tab_key_preview", R.styleable.Keyboard_iconTabKeyPreview,
        "language_switch_key", R.styleable.Keyboard_iconLanguageSwitchKey,
        "zwnj_key", R.styleable.Keyboard_iconZwnjKey,
        "zwj_key", R.styleable.Keyboard_iconZwjKey,
        "navigation_up", R.styleable.Keyboard_iconNavigationUp,
        "navigation_down", R.styleable.Keyboard_iconNavigationDown,
        "navigation_left", R.styleable.Keyboard_iconNavigationLeft,
        "navigation_right", R.styleable.Keyboard_iconNavigationRight,
        "navigation_up_on_main_above", R.styleable.Keyboard_iconNavigationUpOnMainAbove,
        "navigation_down_on_main_above", R.styleable.Keyboard_iconNavigationDownOnMainAbove,
        "navigation_left_on_main_above", R.styleable.Keyboard_iconNavigationLeftOnMainAbove,
        "navigation_right_on_main_above", R.styleable.Keyboard_iconNavigationRightOnMainAbove,
        "navigation_up_on_main_below", R.styleable.Keyboard_iconNavigationUpOnMainBelow,
        "navigation_down_on_main_below", R.styleable.Keyboard_iconNavigationDownOnMainBelow,
        "navigation_left_on_main_below", R.styleable.Keyboard_iconNavigationLeftOnMainBelow,
        "navigation_right_on_main_below", R.styleable.Keyboard_iconNavigationRightOnMainBelow,
        "hide_keyboard_key", R.styleable.Keyboard_iconHideKeyboardKey
    };

    /**
     * Two table slots per icon, so the integer division gives the icon count.
     */
    private static int NUM_ICONS = NAMES_AND_ATTR_IDS.length / 2;
    private static final String[] ICON_NAMES = new String[NUM_ICONS];
    static {
        // Ids count up from 0 in step with the pair index: the pair at slots 4 and 5
        // ("delete_key") gets id 2.
        int iconId = ICON_UNDEFINED;
        for (int i = 0; i < NAMES_AND_ATTR_IDS.length; i += 2, iconId++) {
            final String name = (String)NAMES_AND_ATTR_IDS[i];
            final int attrId = (Integer)NAMES_AND_ATTR_IDS[i + 1];
            // Entries without an attribute still get a name and an id, so they can be looked up
            // and themed externally, but loadIcons never sets their resource id.
            if (attrId != ATTR_UNDEFINED) {
                ATTR_ID_TO_ICON_ID.put(attrId, iconId);
            }
            // A duplicate name would overwrite this entry with the later id, while both ids keep
            // their own ICON_NAMES slot.
            sNameToIdsMap.put(name, iconId);
            ICON_NAMES[iconId] = name;
        }
    }

    /**
     * These initializers sit after the static block, so getIconId finds the map already filled;
     * moved above it, getIconId would throw during class loading.
     */
    private static final int DELETE_ICON_ID = getIconId("delete_key");
    private static final int SETTINGS_ICON_ID = getIconId("settings_key");
    private static final int SETTINGS_MORE_ICON_ID = getIconId("settings_more_key");
    private static final int NAVIGATION_ICON_ID = getIconId("navigation_key");
    private static final int EMOJI_ICON_ID = getIconId("emoji_key");
    private static final int EMOJI_MORE_ICON_ID = getIconId("emoji_more_key");
    private static final int EMOJI_ON_KEY_ICON_ID = getIconId("emoji_key_on_key");
    private static final int VOICE_ICON_POPUP_ID = getIconId("shortcut_key");

    private static final int DELETE_ICON_PRESSED_ID = getIconId("delete_key_pressed");
    private static final int SETTINGS_ICON_PRESSED_ID = getIconId("settings_key_pressed");
    private static final int SETTINGS_MORE_ICON_PRESSED_ID = getIconId("settings_more_key_pressed");
    private static final int NAVIGATION_ICON_PRESSED_ID = getIconId("navigation_key_pressed");
    private static final int EMOJI_ICON_PRESSED_ID = getIconId("emoji_key_pressed");
    private static final int EMOJI_MORE_ICON_PRESSED_ID = getIconId("emoji_more_key_pressed");
    private static final int VOICE_ICON_PRESSED_ID = getIconId("shortcut_key_pressed");

    /**
     * Indexed by icon id. mIcons caches drawables, whether loaded or external, and mIconResourceId
     * holds resource ids from loadIcons, with 0 meaning none.
     */
    private final Drawable[] mIcons = new Drawable[NUM_ICONS];
    private final int[] mIconResourceId = new int[NUM_ICONS];


    /**
     * Load keyboard icons from attributes.
     *
     * @param keyboardAttrs the keyboard attributes.
     */
    public void loadIcons(final TypedArray keyboardAttrs) {
        // Walks only attributes that have an icon; a missing attribute yields resource id 0, which
        // leaves the icon without a resource to load.
        final int size = ATTR_ID_TO_ICON_ID.size();
        for (int index = 0; index < size; index++) {
            final int attrId = ATTR_ID_TO_ICON_ID.keyAt(index);
            try {
                final int iconResourceId = keyboardAttrs.getResourceId(
                        attrId, 0);
                // Maps the attribute back to its icon id to fill the right slot; mIcons is not
                // touched, so a drawable cached earlier still wins over the new resource id.
                final Integer iconId = ATTR_ID_TO_ICON_ID.get(attrId);
                mIconResourceId[iconId] = iconResourceId;
            } catch (Resources.NotFoundException e) {
                // The failed icon keeps whatever resource id it had before.
                Log.w(TAG, "Drawable resource for icon attribute #" + attrId + " not found: " + e);
            }
        }
    }

    /**
     * Asks the theme for a drawable under every icon name, including "undefined", and stores each
     * one found straight into the cache. getIconDrawableInner therefore returns it ahead of any
     * resource id, and these drawables do not pass through setDefaultBounds.
     */
    public void applyExternalIcons(ExternalKeyboardTheme externalKeyboardTheme) {
        for (int i = 0; i < ICON_NAMES.length; i++) {
            String name = ICON_NAMES[i];
            Drawable drawable = externalKeyboardTheme.getDrawable(name);

            // fallback to a related icon ("emoji_key", "shortcut_key" or "shift_key_shifted"), when key not found
            if (drawable == null) {
                // Only three names have a fallback. The map-then-array lookup just yields the base
                // name, so "emoji_key_on_key" falls back to the theme's "emoji_key" drawable.
                switch (name) {
                    case "emoji_key_on_key":
                        name = ICON_NAMES[sNameToIdsMap.get("emoji_key")];
                        drawable = externalKeyboardTheme.getDrawable(name);
                        break;
                    case "shortcut_key_on_key":
                        name = ICON_NAMES[sNameToIdsMap.get("shortcut_key")];
                        drawable = externalKeyboardTheme.getDrawable(name);
                        break;
                    case "shift_key_shifted_lock":
                        name = ICON_NAMES[sNameToIdsMap.get("shift_key_shifted")];
                        drawable = externalKeyboardTheme.getDrawable(name);
                        break;
                }
            }

            // drawable should not apply to mIconResourceId, avoid clear it by set to 0
            if (drawable != null) {
                mIcons[i] = drawable;
            }
        }
    }

    private static boolean isValidIconId(final int iconId) {
        // Valid ids run from 0 to the number of names minus one.
        return iconId >= 0 && iconId < ICON_NAMES.length;
    }

    public static String getIconName(final int iconId) {
        // Never throws, so the getters below can use it to build their error messages.
        return isValidIconId(iconId) ? ICON_NAMES[iconId] : "unknown<" + iconId + ">";
    }

    /**
     * Throws rather than returning ICON_UNDEFINED, so a misspelled name fails at once.
     */
    public static int getIconId(final String name) {
        final Integer iconId = sNameToIdsMap.get(name);
        if (iconId == null)
            throw new RuntimeException("unknown icon name: " + name);
        return iconId;
    }

    /**
     * No range check here, so an id outside 0 to ICON_NAMES.length - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean hasIconDrawable(final int iconId) {
        // Icon may have either drawable and resource id
        return mIcons[iconId] != null || mIconResourceId[iconId] != 0;
    }

    /**
     * A cached drawable wins. Otherwise a resource id is loaded once, given its intrinsic size as
     * bounds and cached. With neither, the result is null.
     */
    private Drawable getIconDrawableInner(final Context context, final int iconId) {
        final Drawable icon;
        if (mIcons[iconId] != null) {
            icon = mIcons[iconId];
        } else if (mIconResourceId[iconId] != 0) {
            icon = setDefaultBounds(context.getResources().getDrawable(mIconResourceId[iconId]));
            // Later calls return this same Drawable object, so bounds or state a caller sets on it
            // are shared by every user of the icon.
            mIcons[iconId] = icon;
        } else {
            icon = null;
        }
        return icon;
    }

    public Drawable getIconDrawable(final Context context, final int iconId) {
        if (!isValidIconId(iconId))
            throw new RuntimeException("unknown icon id: " + getIconName(iconId));

        Drawable icon = getIconDrawableInner(context, iconId);
        if (icon == null) {
            // Falls back only when the icon itself has nothing: the settings more-key uses the
            // settings icon, and the emoji more-key and on-key icons use the emoji icon. The
            // fallback is not chained further and may still be null.
            if (iconId == SETTINGS_MORE_ICON_ID) {
                return getIconDrawableInner(context, SETTINGS_ICON_ID);
            } else if (iconId == EMOJI_MORE_ICON_ID || iconId == EMOJI_ON_KEY_ICON_ID) {
                return getIconDrawableInner(context, EMOJI_ICON_ID);
            }
        }

        return icon;
    }

    /**
     * Returns the pressed variant for the seven ids that have one; otherwise it returns the normal
     * icon from getIconDrawable.
     */
    public Drawable getIconDrawablePressed(final Context context, final int iconId) {
        if (!isValidIconId(iconId))
            throw new RuntimeException("unknown icon id: " + getIconName(iconId));

        Drawable icon = null;

        if (iconId == DELETE_ICON_ID) {
            icon = getIconDrawableInner(context, DELETE_ICON_PRESSED_ID);
        } else if (iconId == SETTINGS_ICON_ID) {
            icon = getIconDrawableInner(context, SETTINGS_ICON_PRESSED_ID);
        } else if (iconId == NAVIGATION_ICON_ID) {
            icon = getIconDrawableInner(context, NAVIGATION_ICON_PRESSED_ID);
        } else if (iconId == EMOJI_ICON_ID) {
            icon = getIconDrawableInner(context, EMOJI_ICON_PRESSED_ID);
        } else if (iconId == VOICE_ICON_POPUP_ID) {
            icon = getIconDrawableInner(context, VOICE_ICON_PRESSED_ID);
        } else if (iconId == SETTINGS_MORE_ICON_ID) {
            // For a settings more-key without its own pressed icon, this recurses as the settings
            // key. That gives settings_key_pressed, or failing that the settings icon, rather than
            // the more-key's own normal icon.
            icon = getIconDrawableInner(context, SETTINGS_MORE_ICON_PRESSED_ID);
            if (icon == null) {
                return getIconDrawablePressed(context, SETTINGS_ICON_ID);
            }
        } else if (iconId == EMOJI_MORE_ICON_ID) {
            icon = getIconDrawableInner(context, EMOJI_MORE_ICON_PRESSED_ID);
            if (icon == null) {
                return getIconDrawablePressed(context, EMOJI_ICON_ID);
            }
        }

        // Ids without a pressed variant, and pressed lookups that found nothing, end up with the
        // normal icon and its fallbacks.
        if (icon == null) {
            icon = getIconDrawable(context, iconId);
        }
        return icon;
    }

    private static Drawable setDefaultBounds(final Drawable icon) {
        if (icon != null) {
            // Anchors the icon at the origin with its own intrinsic width and height; a null
            // drawable passes through unchanged.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        return icon;
    }
}
