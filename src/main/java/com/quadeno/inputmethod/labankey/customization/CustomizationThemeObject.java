/*
 * Supplies keyboard theme attributes (drawables, colors, integers and strings) from a user-built
 * CustomizationInfo, overriding selected attribute names and passing every other name to
 * ExternalThemeObject. The constructor copies the info and builds the key, subtype slider and
 * popup key backgrounds at once; the keyboard background is built on its first request and then
 * reused. Icons are found through static name-to-resource maps, and each is mutated and tinted
 * with a color chosen by the map it came from. Colors come from the key, function key, space key,
 * suggestion and popup fields, some with their alpha scaled down.
 */
package com.quadeno.inputmethod.labankey.customization;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.quadeno.inputmethod.drawable.CropInsideBitmapDrawable;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;
import com.quadeno.inputmethod.labankey.themestore.utils.BitmapUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provide style for keyboard based on customization info
 */
public class CustomizationThemeObject extends ExternalThemeObject {
    public static String PKG_CUSTOMIZATION = "com.quadeno.inputmethod.labankey.baseCustomization";
    /**
     * Read once from the system display metrics when the class loads; toPx multiplies by it.
     */
    static float sDensity = Resources.getSystem().getDisplayMetrics().density;
    /**
     * TRANSPARENT_ALPHA is passed as the shadow radius of pressed key states, so pressed keys get
     * no shadow; POPUP_BG_PRESS_ALPHA is the alpha above which genPressedColor darkens a color.
     */
    final static int TRANSPARENT_ALPHA = 0, POPUP_BG_PRESS_ALPHA = 225;
    final private Context mContext;
    /**
     * keyBg, subTypeBg and popupKeyBg are built in loadCustomization; keyBoardBg stays null until
     * prepareBg succeeds.
     */
    private Drawable keyBg, keyBoardBg, subTypeBg, popupKeyBg;

    /**
     * A private copy made in loadCustomization, so later changes to the caller's object do not
     * reach this theme.
     */
    private CustomizationInfo customizationInfo;
    /**
     * Attribute names of key icons that are tinted through filterFuncIcon, with the function key
     * color or else the key text color.
     */
    static HashMap<String, Integer> sNameToIdsMap = new HashMap<>();

    static {
        sNameToIdsMap.put("shift_key", R.drawable.sym_keyboard_shift_customized);
        sNameToIdsMap.put("shift_key_shifted", R.drawable.sym_keyboard_shift_shifted_customized);
        sNameToIdsMap.put("shift_key_shifted_lock", R.drawable.sym_keyboard_shift_locked_customized);
        sNameToIdsMap.put("delete_key", R.drawable.sym_keyboard_delete_ios8);
        sNameToIdsMap.put("emoji_hint", R.drawable.sym_keyboard_emoji_hint_white);
        sNameToIdsMap.put("emoji_key_on_key", R.drawable.sym_keyboard_smiley_white);
        sNameToIdsMap.put("enter_key", R.drawable.sym_keyboard_return_laban);
        sNameToIdsMap.put("search_key", R.drawable.sym_keyboard_search_laban);
        sNameToIdsMap.put("tab_key", R.drawable.sym_keyboard_tab_dark);
        sNameToIdsMap.put("shortcut_for_label", R.drawable.sym_keyboard_label_mic_laban);
        sNameToIdsMap.put("shortcut_key_on_key", R.drawable.sym_keyboard_label_mic_laban);
        sNameToIdsMap.put("shortcut_smile", R.drawable.sym_keyboard_label_smile);
        sNameToIdsMap.put("space_key_for_number_layout", R.drawable.sym_keyboard_space_lxx_dark);
        sNameToIdsMap.put("shortcut_key_disabled", R.drawable.sym_keyboard_voice_off_holo);
        sNameToIdsMap.put("tab_key_preview", R.drawable.sym_keyboard_feedback_tab_dark);
        sNameToIdsMap.put("language_switch_key", R.drawable.sym_keyboard_language_switch_dark);
        sNameToIdsMap.put("zwnj_key", R.drawable.sym_keyboard_zwnj_holo);
        sNameToIdsMap.put("zwj_key", R.drawable.sym_keyboard_zwj_holo);
        sNameToIdsMap.put("hide_keyboard_key", R.drawable.sym_hide_keyboard_ios);
        //Navigation below or above.
        sNameToIdsMap.put("navigation_up_on_main_below", R.drawable.icon_navigation_up_light);
        sNameToIdsMap.put("navigation_down_on_main_below", R.drawable.icon_navigation_down_light);
        sNameToIdsMap.put("navigation_left_on_main_below", R.drawable.icon_navigation_left_light);
        sNameToIdsMap.put("navigation_right_on_main_below", R.drawable.icon_navigation_right_light);
    }

    /**
     * Navigation icons for the above position, tinted with the plain key text color; this map is
     * checked first in getDrawableNotCaching.
     */
    static HashMap<String, Integer> sNameToIdsMapPopupNavAbove = new HashMap<>();

    static {
        //Navigation below or above.
        sNameToIdsMapPopupNavAbove.put("navigation_up_on_main_above", R.drawable.icon_navigation_up_light);
        sNameToIdsMapPopupNavAbove.put("navigation_down_on_main_above", R.drawable.icon_navigation_down_light);
        sNameToIdsMapPopupNavAbove.put("navigation_left_on_main_above", R.drawable.icon_navigation_left_light);
        sNameToIdsMapPopupNavAbove.put("navigation_right_on_main_above", R.drawable.icon_navigation_right_light);
    }

    /**
     * Popup panel icons, tinted with the popup text color.
     */
    static HashMap<String, Integer> sNameToIdsMapPopup = new HashMap<>();

    static {
        sNameToIdsMapPopup.put("navigation_key", R.drawable.sym_keyboard_navigation_panel_white);
        sNameToIdsMapPopup.put("emoji_key", R.drawable.sym_keyboard_smiley_white);
        sNameToIdsMapPopup.put("shortcut_key", R.drawable.sym_keyboard_voice_laban);
        sNameToIdsMapPopup.put("settings_key", R.drawable.sym_keyboard_settings_white);
    }

    /**
     * Pressed variants reuse the same images as sNameToIdsMapPopup but are tinted with the popup
     * background color, which inverts them against the pressed popup key fill.
     */
    static HashMap<String, Integer> sNameToIdsMapPopupPressed = new HashMap<>();

    static {
        sNameToIdsMapPopupPressed.put("navigation_key_pressed", R.drawable.sym_keyboard_navigation_panel_white);
        sNameToIdsMapPopupPressed.put("emoji_key_pressed", R.drawable.sym_keyboard_smiley_white);
        sNameToIdsMapPopupPressed.put("shortcut_key_pressed", R.drawable.sym_keyboard_voice_laban);
        sNameToIdsMapPopupPressed.put("settings_key_pressed", R.drawable.sym_keyboard_settings_white);
    }

    /**
     * Emoji category tab icons, wrapped in a two-color state drawable rather than tinted once.
     */
    static HashMap<String, Integer> sNameToIdsMapEmojiCats = new HashMap<>();

    static {
        sNameToIdsMapEmojiCats.put("iconEmojiRecentsTab_v2", R.drawable.ic_emoji_recents_dark_press);
        sNameToIdsMapEmojiCats.put("iconEmojiCategory1Tab_v2", R.drawable.ic_emoji_faces_dark_press);
        sNameToIdsMapEmojiCats.put("iconEmojiCategory2Tab_v2", R.drawable.ic_emoji_food_dark_press);
        sNameToIdsMapEmojiCats.put("iconEmojiCategory3Tab_v2", R.drawable.ic_emoji_activities_dark_press);
        sNameToIdsMapEmojiCats.put("iconEmojiCategory4Tab_v2", R.drawable.ic_emoji_travel_dark_press);
        sNameToIdsMapEmojiCats.put("iconEmojiCategory5Tab_v2", R.drawable.ic_emoji_nature_dark_press);
        sNameToIdsMapEmojiCats.put("iconEmojiCategory6Tab_v2", R.drawable.ic_emoji_objects_dark_press);
        sNameToIdsMapEmojiCats.put("iconEmojiCategory7Tab_v2", R.drawable.ic_emoji_emoticons_dark_press);
    }

    /**
     * Converts dp to pixels with the system density; for example, at density 2.0, toPx(4) gives 8
     * px.
     */
    static float toPx(float dp) {
        return dp * sDensity;
    }

    public CustomizationThemeObject(Context context, CustomizationInfo customizationInfo) {
        // The theme is registered under a fixed name and base style with an empty list; all
        // customized values come from the overrides below.
        super("Custom", R.style.KeyboardTheme_CustomizationBase, new ArrayList<>(), context.getResources(), "com.quadeno.inputmethod.labankey.base", 172);
        this.mContext = context;
        // Runs after mContext is assigned, because the button drawables it builds go through
        // CustomizationFactory with mContext.
        loadCustomization(customizationInfo);

    }

    /**
     * Builds the shared backgrounds from a fresh copy of the info; keyBoardBg is left alone here
     * and built lazily by prepareBg.
     */
    void loadCustomization(CustomizationInfo customizationInfo) {
        this.customizationInfo = new CustomizationInfo(customizationInfo);
        keyBg = createButtonDrawable(this.customizationInfo);

        final GradientDrawable shadow = new GradientDrawable();
        // The subtype slider background is a rounded rectangle with a 4 dp corner radius, filled
        // with the popup background color.
        shadow.setCornerRadius(toPx(4));
        shadow.setColor(this.customizationInfo.popupBgColor);
        subTypeBg = shadow;

        // Has only a pressed state, so an unpressed popup key draws no background; pressed keys
        // are filled with the popup text color and their text switches to popupBgColor in
        // getColor.
        final StateListDrawable popupKeyBg = new StateListDrawable();
        final GradientDrawable buttonShape = new GradientDrawable();
        buttonShape.setColor(this.customizationInfo.popupTxtColor);
        buttonShape.setCornerRadius(toPx(3));
        popupKeyBg.addState(new int[]{android.R.attr.state_pressed}, buttonShape);
        this.popupKeyBg = popupKeyBg;
    }

    /**
     * @return the ID of the current customization.
     */
    public long getCustomizationId() {
        return customizationInfo.id;
    }

    @Override
    public int getInteger(String attrName, int defaultValue) {
        // r only forwards the default to the superclass; the overridden cases ignore it.
        final int r = defaultValue;
        final int val;
        switch (attrName) {
            case "keyTextSizeMultiplier":
                // keyTxtSize is offset by 50, so a stored size of 50 gives a multiplier of 100 and
                // 30 gives 80.
                val = customizationInfo.keyTxtSize + 50;
                break;
            case "decreaseKeyHorizontalGapPercentage":
            case "decreaseKeyVerticalGapPercentage":
                // Reset value
                val = 100;
                break;
            default:
                val = super.getInteger(attrName, r);
                break;
        }
        return val;
    }

    @Override
    public String getString(String attrName) {
        final String val;
        switch (attrName) {
            case "keyboardSound":
                return customizationInfo.sound;
            case "keyboardBackgroundAnimation":
                return customizationInfo.effect;
            case "keyFont":
                return customizationInfo.keyTxtFont;
            case "keyPopupHintLetter":
                // Disable this feature.
                val = "";
                break;
            default:
                val = super.getString(attrName);
                break;
        }
        return val;
    }

    /**
     * A customized space key uses its own text color; otherwise the icon follows the function key
     * rules.
     */
    private Drawable filterSpaceIcon(Drawable src) {
        if (customizationInfo.customizeSpaceKey) {
            src.setColorFilter(customizationInfo.spaceKeyTxtColor, PorterDuff.Mode.SRC_IN);
        } else {
            src = filterFuncIcon(src);
        }
        return src;
    }

    /**
     * SRC_IN keeps the icon's shape and alpha but replaces its color with the function key color
     * when function keys are customized, else with the key text color.
     */
    private Drawable filterFuncIcon(Drawable src) {
        if (customizationInfo.customizeFuncKey)
            src.setColorFilter(customizationInfo.funcKeyTxtColor, PorterDuff.Mode.SRC_IN);
        else
            src.setColorFilter(customizationInfo.keyTxtColor, PorterDuff.Mode.SRC_IN);
        return src;
    }

    /**
     * Applies one tint color to an already mutated drawable and returns the same instance.
     */
    private Drawable filterIcon(Drawable src, int color) {
        src.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return src;
    }

    @Override
    public Drawable getDrawableNotCaching(String attrName) {
        final Drawable val;
        switch (attrName) {
            case "keyBackground":
                val = keyBg;
                break;
            case "keyboardBackground":
            case "emojiBackground":
                // prepareBg may leave keyBoardBg null when there is no URI and the color is 0, or
                // when the image file is not found; this method then returns null.
                prepareBg();
                val = keyBoardBg;
                break;
            case "subtypeSliderBackground":
                val = subTypeBg;
                break;
            case "moreKeysKeyBackground":
            case "moreSuggestionsKeyBackground":
                val = popupKeyBg;
                break;
            case "moreKeysBackground":
            case "moreSuggestionsBackground":
                // MULTIPLY blends the popup background color with the panel image, keeping its
                // shading.
                Drawable d = mContext.getResources().getDrawable(R.drawable.keyboard_popup_panel_background_sonyz1).mutate();
                d.setColorFilter(customizationInfo.popupBgColor, PorterDuff.Mode.MULTIPLY);
                val = d;
                break;
            case "emojiDeleteIcon": {
                Drawable src = mResources.getDrawable(R.drawable.sym_keyboard_delete_ios8).mutate();
                // Emoji panel icons follow the suggestion strip colors, not the key colors.
                val = filterIcon(src, customizationInfo.suggestionTxtColor);
                break;
            }
            case "emojiAlphabetIcon": {
                Drawable src = mResources.getDrawable(R.drawable.ic_toolbar_abc).mutate();
                val = filterIcon(src, customizationInfo.suggestionTxtColor);
                break;
            }
            case "keyPreviewBackground": {
                Drawable d1 = mContext.getResources().getDrawable(R.drawable.keyboard_key_feedback_customize_base).mutate();
                d1.setColorFilter(customizationInfo.popupBgColor, PorterDuff.Mode.MULTIPLY);
                val = d1;
                break;
            }
            case "spaceLeftArrowIcon": {
                // The space key arrows follow the space key color when customized, else the
                // function key chain.
                Drawable src = mResources.getDrawable(R.drawable.icon_arrow_left_laban).mutate();
                val = filterSpaceIcon(src);
                break;
            }
            case "spaceRightArrowIcon": {
                Drawable src = mResources.getDrawable(R.drawable.icon_arrow_right_laban).mutate();
                val = filterSpaceIcon(src);
                break;
            }
            case "suggestionsStripBackground":
            case "emojiCategoryIndicatorBackground":
            case "emojiCategoryIndicatorDrawable": {
                // A new ColorDrawable is created on every call, all using the suggestion
                // background color.
                val = new ColorDrawable(customizationInfo.suggestionBgColor);
                break;
            }
            case "suggestionEmojiIcon": {
                Drawable src = mResources.getDrawable(R.drawable.ic_open_emoji).mutate();
                val = filterIcon(src, customizationInfo.suggestionTxtColor);
                break;
            }

            case "suggestionBarToolbarIcon": {
                Drawable src = mResources.getDrawable(R.drawable.ic_open_toolbox).mutate();
                val = filterIcon(src, customizationInfo.suggestionTxtColor);
                break;
            }
            default:
                // The maps are checked in this order and the first map holding the name wins; a
                // name found in none of them goes to the superclass.
                if (sNameToIdsMapPopupNavAbove.containsKey(attrName)) {
                    int idDrawable = sNameToIdsMapPopupNavAbove.get(attrName);
                    Drawable src = mResources.getDrawable(idDrawable).mutate();
                    val = filterIcon(src, customizationInfo.keyTxtColor);
                    break;
                }
                if (sNameToIdsMap.containsKey(attrName)) {
                    int idDrawable = sNameToIdsMap.get(attrName);
                    Drawable src = mResources.getDrawable(idDrawable).mutate();
                    val = filterFuncIcon(src);
                    break;
                }
                if (sNameToIdsMapPopup.containsKey(attrName)) {
                    int idDrawable = sNameToIdsMapPopup.get(attrName);
                    Drawable src = mResources.getDrawable(idDrawable).mutate();
                    val = filterIcon(src, customizationInfo.popupTxtColor);
                    break;
                }
                if (sNameToIdsMapPopupPressed.containsKey(attrName)) {
                    int idDrawable = sNameToIdsMapPopupPressed.get(attrName);
                    Drawable src = mResources.getDrawable(idDrawable).mutate();
                    val = filterIcon(src, customizationInfo.popupBgColor);
                    break;
                }
                if (sNameToIdsMapEmojiCats.containsKey(attrName)) {
                    int idDrawable = sNameToIdsMapEmojiCats.get(attrName);
                    // Not mutated, because it is wrapped with two colors: the suggestion text
                    // color at two fifths of its alpha and at full alpha; for an opaque color that
                    // is 2 * 255 / 5 = 102 and 255.
                    Drawable normalIcon = mResources.getDrawable(idDrawable);
                    val = new CustomizationFactory.ColorStateDrawable(normalIcon,
                            Colors.makeAlpha(customizationInfo.suggestionTxtColor, 2 * Color.alpha(customizationInfo.suggestionTxtColor) / 5),
                            customizationInfo.suggestionTxtColor
                    );
                    break;
                }
                val = super.getDrawableNotCaching(attrName);
                break;
        }
        return val;
    }

    @Override
    public int getColor(String attrName, int defaultValue) {
        final int r = defaultValue;
        final int val;
        switch (attrName) {
            case "keyTextColor":
            case "keyPressedTextColor":
                val = customizationInfo.keyTxtColor;
                break;
            case "spacebarTextColor":
            case "spacebarTextShadowColor":
                // Space key colors are used only when the space key is customized; otherwise
                // execution continues into the function key cases.
                if (customizationInfo.customizeSpaceKey) {
                    val = customizationInfo.spaceKeyTxtColor;
                    break;
                }
                // Falls through to the function key color.
            case "keyTextDarkColor":
            case "keyTextDarkShadowColor":
            case "keyTextActionColor":
            case "keyShiftedLetterHintActivatedColor":
                // Without customized function keys these names use the dimmed key text color
                // below, not the full one.
                if (customizationInfo.customizeFuncKey) {
                    val = customizationInfo.funcKeyTxtColor;
                    break;
                }
                // Falls through to the dimmed key text color.
            case "keyHintLetterColor":
                // Key text color at three quarters of its alpha.
                val = Colors.makeAlpha(customizationInfo.keyTxtColor, 3 * Color.alpha(customizationInfo.keyTxtColor) >> 2);
                break;
            case "keyTextInactivatedColor":
            case "keyShiftedLetterHintInactivatedColor":
                int c;
                if (customizationInfo.customizeFuncKey)
                    c = customizationInfo.funcKeyTxtColor;
                else
                    c = customizationInfo.keyTxtColor;
                // Inactive text keeps one third of its alpha; an opaque color becomes 255 / 3 =
                // 85.
                val = Colors.makeAlpha(c, Color.alpha(c) / 3);
                break;
            case "suggestionColorSuggested":
            case "suggestionColorAutoCorrect":
            case "suggestionColorTypedWord":
            case "suggestionColorValidTypedWord":
                val = customizationInfo.suggestionTxtColor;
                break;
            case "keyPreviewTextColor":
            case "moreKeysKeyTextColor":
            case "moreSuggestionsKeyTextColor":
                val = customizationInfo.popupTxtColor;
                break;
            case "moreSuggestionsKeyPressedTextColor":
            case "moreKeysKeyPressedTextColor":
                // Matches popupKeyBg, whose pressed fill is the popup text color, so pressed text
                // takes the popup background color.
                val = customizationInfo.popupBgColor;
                break;
            case "subtypeSliderTextColor":
                val = customizationInfo.popupTxtColor;
                break;
            default:
                val = super.getColor(attrName, r);
                break;

        }
        return val;
    }

    /**
     * Builds keyBoardBg at most once per successful load; the null check makes later calls return
     * quickly, and a failed load is retried on the next request.
     */
    private void prepareBg() {
        if (keyBoardBg == null) {
            if (!TextUtils.isEmpty(customizationInfo.keyboardBgUri)) {
                try {
                    final Uri uri = Uri.parse(customizationInfo.keyboardBgUri);
                    if ("pattern".equals(uri.getScheme())) {
                        final int id = Integer.parseInt(uri.getHost());
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) mContext.getResources().getDrawable(id >= Colors.PATTERNS.length ? Colors.PATTERNS[0] : Colors.PATTERNS[id]);
                        // The pattern bitmap is tiled in both directions to fill the whole
                        // keyboard.
                        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                        bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
                        keyBoardBg = bitmapDrawable;
                    } else {
                        // The image is decoded for a square target the size of the screen width.
                        int size = Resources.getSystem().getDisplayMetrics().widthPixels;
                        final Bitmap bitmap = BitmapUtils.decodeBitmapFromUri(mContext, Uri.parse(customizationInfo.keyboardBgUri), size, size);
                        final Drawable bitmapDrawable;
                        // A positive overlay amount darkens the picture with black whose alpha is
                        // set to bgOverlayAmount through Colors.makeAlpha; zero or less uses the
                        // bitmap as is.
                        if (customizationInfo.bgOverlayAmount > 0) {
                            bitmapDrawable = new CropInsideBitmapDrawable(bitmap).overlay(
                                    Colors.makeAlpha(0xFF000000, customizationInfo.bgOverlayAmount));
                        } else {
                            bitmapDrawable = new BitmapDrawable(bitmap);
                        }

                        keyBoardBg = bitmapDrawable;
                    }
                } catch (FileNotFoundException e) {
                    // On a missing file the error is only printed and keyBoardBg stays null.
                    e.printStackTrace();
                }
            } else if (customizationInfo.keyboardBgColor != 0) {
                keyBoardBg = new ColorDrawable(customizationInfo.keyboardBgColor);
            }
        }
    }

    private Drawable createButtonDrawable(int color, float padding, float radius, int strokeColor, float strokeSize, float shadowRadius) {
        // Padding, radius and stroke size are converted from dp to px, while the shadow radius is
        // passed unchanged; note that the factory takes stroke size before stroke color.
        return CustomizationFactory.createButtonDrawable(mContext, color, toPx(padding), toPx(radius), toPx(strokeSize), strokeColor, shadowRadius);
    }

    // Padding shrinks as the key size grows.
    private float getKeyPaddingInDp() {
        // For example, a key size of 12 gives (20 - 12) / 4 = 2 dp, a size of 20 gives 0, and
        // larger sizes give negative padding.
        return (20 - customizationInfo.keySize) / 4.0f;

    }

    /**
     * StateListDrawable picks the first state set the key's state matches, so each pressed set is
     * added before its unpressed partner and the empty catch-all set goes last.
     */
    private Drawable createButtonDrawable(CustomizationInfo info) {
        final float paddingInDp = getKeyPaddingInDp();
        final int radiusInDp = info.keyRadius;
        float strokeSizeInDp = info.keyStrokeSize / 2f;
        ButtonBgStateListDrawable d = new ButtonBgStateListDrawable();
        d.setPadding((int) toPx(paddingInDp));
        if (customizationInfo.customizeFuncKey) {
            strokeSizeInDp = info.keyStrokeSize / 2f;
            final Drawable normal = createButtonDrawable(info.funcKeyBgColor, paddingInDp, radiusInDp, info.funcKeyStrokeColor, strokeSizeInDp, customizationInfo.keyShadowRadius);
            // The background color is compared against the key color only when there is no
            // background image; with an image it is 0.
            Drawable pressed = createButtonDrawable(genPressedColor(TextUtils.isEmpty(info.keyboardBgUri) ? info.keyboardBgColor : 0, info.funcKeyBgColor),
                    paddingInDp, radiusInDp, info.funcKeyStrokeColor,
                    strokeSizeInDp, TRANSPARENT_ALPHA);
            // Function keys are told apart by the checkable, single, selected and active states;
            // without customized function keys they fall to the general pressed and default
            // entries.
            d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_checkable, android.R.attr.state_checked}, pressed);
            d.addState(new int[]{android.R.attr.state_checkable, android.R.attr.state_checked}, normal);
            d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_checkable}, pressed);
            d.addState(new int[]{android.R.attr.state_checkable}, normal);
            d.addState(new int[]{android.R.attr.state_single, android.R.attr.state_pressed}, pressed);
            d.addState(new int[]{android.R.attr.state_single}, normal);
            d.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed}, pressed);
            d.addState(new int[]{android.R.attr.state_selected}, normal);
            d.addState(new int[]{android.R.attr.state_active, android.R.attr.state_pressed}, pressed);
            d.addState(new int[]{android.R.attr.state_active}, normal);
            // When only function keys are customized, the space key (expanded state) takes the
            // function key look too.
            if (!customizationInfo.customizeSpaceKey) {
                d.addState(new int[]{android.R.attr.state_expanded, android.R.attr.state_pressed}, pressed);
                d.addState(new int[]{android.R.attr.state_expanded}, normal);
            }
        }
        if (customizationInfo.customizeSpaceKey) {
            strokeSizeInDp = info.keyStrokeSize / 2f;
            // These space key entries come after the function key block, so expanded is matched
            // here only when the function key block did not already add it.
            d.addState(new int[]{android.R.attr.state_expanded, android.R.attr.state_pressed},
                    createButtonDrawable(genPressedColor(TextUtils.isEmpty(info.keyboardBgUri) ? info.keyboardBgColor : 0,
                                    info.spaceKeyBgColor), paddingInDp, radiusInDp, info.spaceKeyStrokeColor,
                            strokeSizeInDp, TRANSPARENT_ALPHA));
            d.addState(new int[]{android.R.attr.state_expanded},
                    createButtonDrawable(info.spaceKeyBgColor, paddingInDp,
                            radiusInDp, info.spaceKeyStrokeColor, strokeSizeInDp,
                            customizationInfo.keyShadowRadius));
        }
        // Any pressed key not matched by a more specific set above gets the normal key pressed
        // color, drawn without shadow.
        d.addState(new int[]{android.R.attr.state_pressed}, createButtonDrawable(genPressedColor(TextUtils.isEmpty(info.keyboardBgUri) ? info.keyboardBgColor : 0, info.keyBgColor),
                paddingInDp, radiusInDp, info.keyStrokeColor, strokeSizeInDp, TRANSPARENT_ALPHA));

        // Keys in the empty state are drawn fully transparent.
        d.addState(new int[]{android.R.attr.state_empty}, new ColorDrawable(0));
        // An empty state set matches every state, so it is the default look and must remain the
        // final entry.
        d.addState(new int[0], createButtonDrawable(info.keyBgColor, paddingInDp,
                radiusInDp, info.keyStrokeColor, strokeSizeInDp,
                customizationInfo.keyShadowRadius));
        return d;
    }

    // Derives the pressed color from the original color, darkening it when it matches the
    // keyboard background or is nearly opaque.
    private int genPressedColor(int bgColor, int originalColor) {
        int alpha = Color.alpha(originalColor);
        float lightness = Colors.lightnessOfColor(originalColor);
        // Darkens by 0.2 lightness, clamped to 0 to 1, when the key color equals the keyboard
        // background color or its alpha is above 225.
        if (bgColor == originalColor || alpha > POPUP_BG_PRESS_ALPHA) {
            lightness = Math.max(0, Math.min(1, lightness - 0.2f));
        }
        // Pressed colors become more opaque: an alpha of 100 becomes 175, and an opaque white
        // stays at 255 while its lightness drops from 1.0 to 0.8.
        alpha = Math.min(255, alpha + 75);
        originalColor = Colors.colorAtLightness(originalColor, lightness);
        originalColor = Colors.makeAlpha(originalColor, alpha);
        return originalColor;
    }

    @Override
    public boolean equals(ExternalThemeObject obj) {
        return obj instanceof CustomizationThemeObject && this.customizationInfo.equals(((CustomizationThemeObject) obj).customizationInfo);
    }

    @Override
    public boolean isSupportedUnicode() {
        // Whether Unicode text is supported depends only on the chosen key font, as reported by
        // Fonts.
        return Fonts.isUnicodeSupported(customizationInfo.keyTxtFont);
    }
}
