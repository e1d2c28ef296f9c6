/*
 * Holds one user-built keyboard look (background, sound, touch effect, suggestion strip, popup and
 * key styling) and moves it between public fields, a JSON object and a Parcel. toJson writes the
 * fields into a root object with suggestion, popup and key children. parse reads that shape back
 * and passes sizes, overlay, sound, effect and font through a Translator chosen by PLATFORM, so
 * that data in another platform's units can be rescaled and renamed. Parceling reuses the JSON
 * path: writeToParcel stores the id and then toJson's text, and CREATOR reads them back in that
 * order and calls parse. toTheme wraps the id and snapshot into a ThemeInfo.
 */
package com.quadeno.inputmethod.labankey.customization;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationInfo implements Parcelable {

    // JSON tag
    private static final String CUSTOMIZATION_VERSION = "version";
    /**
     * BACKGROUND_COLOR, TEXT_COLOR and STROKE_COLOR are reused as keys inside several nested
     * objects (root, suggestion, popup, key, function key, space key), so the same tag means a
     * different colour depending on which object holds it.
     */
    private static final String BACKGROUND_COLOR = "bgColor";
    private static final String BACKGROUND_URI = "bgUri";
    private static final String BACKGROUND_OVERLAY = "bgOverlay";
    private static final String SOUND = "sound";
    private static final String EFFECT = "fancy";
    private static final String SNAPSHOT = "snapshot";
    private static final String SUGGESTION = "suggestion";
    private static final String POPUP = "popup";
    private static final String TEXT_COLOR = "textColor";
    private static final String KEY = "key";
    private static final String FUNCTION_KEY = "funcKey";
    private static final String SPACE_KEY = "spaceKey";
    private static final String RADIUS = "radius";
    private static final String SIZE = "size";
    private static final String SHADOW_SIZE = "shadowSize";
    private static final String STROKE_SIZE = "strokeSize";
    private static final String FONT = "font";
    private static final String TEXT_SIZE = "textSize";
    private static final String STROKE_COLOR = "strokeColor";

    /**
     * Written under the version tag by toJson, but parse never reads it, so changing it alters
     * only the output.
     */
    private static final int VERSION = 1;

    // data
    public long id;
    /* General */
    public String keyboardBgUri;
    /**
     * Colours here and below are packed ARGB ints in the 0xAARRGGBB form used by setDefault; parse
     * copies them to and from JSON unchanged on every platform.
     */
    public int keyboardBgColor;
    /**
     * Kept only alongside a non-empty keyboardBgUri: toJson omits it otherwise, and parse reads it
     * only when a background URI is present. iOS input is rescaled by 255/100 in IOSTranslator.
     */
    public int bgOverlayAmount;
    public String sound;
    public String effect;

    /**
     * Becomes ThemeInfo.snapshotName in toTheme and is serialized only when non-empty.
     */
    public String snapshotUri;
    /**
     * Passed to ThemeInfo, but it is not in the JSON, not copied by copyFrom and not compared by
     * equals, so a Parcel round trip resets it to 0.
     */
    public long lastModified;

    /* Suggestion */
    public int suggestionBgColor;
    public int suggestionTxtColor;

    public int popupBgColor; // show popup key
    public int popupTxtColor;

    /* key */
    public int keyBgColor;
    public int keyTxtColor;
    public int keyStrokeColor;
    /**
     * Radius, size, stroke, shadow and text size hold local units; iOS JSON reaches them only
     * after IOSTranslator has rescaled it.
     */
    public int keyRadius;
    public int keySize;
    public int keyShadowRadius;
    public int keyStrokeSize;
    public String keyTxtFont;
    public int keyTxtSize;
    /**
     * Gates the function-key block: toJson writes the funcKey colours only when this is true, and
     * parse sets it from whether a funcKey object exists. The colour fields can still hold old
     * values while it is false, and equals compares them regardless.
     */
    public boolean customizeFuncKey = false;
    public int funcKeyBgColor;
    public int funcKeyTxtColor;
    public int funcKeyStrokeColor;

    /**
     * Same gating as customizeFuncKey, applied to the space-key colours.
     */
    public boolean customizeSpaceKey = false;
    public int spaceKeyBgColor;
    public int spaceKeyTxtColor;
    public int spaceKeyStrokeColor;

    public CustomizationInfo() {

    }

    /**
     * Delegates to copyFrom, so it copies the same field set, leaves lastModified at 0 and throws
     * NullPointerException on a null argument.
     */
    public CustomizationInfo(CustomizationInfo cusInfo) {
        // copy all data
        copyFrom(cusInfo);
    }

    /**
     * Fills the fields a fresh design needs and returns this for chaining. It leaves id, overlay,
     * shadow, font, snapshot, lastModified and the function and space key settings untouched; on a
     * new instance those are 0, null or false.
     */
    public CustomizationInfo setDefault(Context context) {
        // An empty URI makes toJson skip both the background URI and its overlay.
        keyboardBgUri = "";

        keyboardBgColor = 0xFF2196F3;
        keyTxtColor = 0xFFFFFFFF;
        keySize = 10;

        keyBgColor = 0x32FFFFFF;
        keyTxtSize = 50;
        keyRadius = 4;
        keyStrokeColor = 0xFFFFFFFF;
        keyStrokeSize = 0;

        popupBgColor = 0xFF4F93E4;
        suggestionBgColor = 0x32607D8B;
        suggestionTxtColor = 0xFFFFFFFF;
        popupTxtColor = 0xFFFFFFFF;

        // "Off" is the same value that IOSTranslator.effect falls back to for unknown effects.
        effect = "Off";
        // Reads the sound currently selected in the app's default SharedPreferences, so this
        // default depends on the caller's Context and saved settings.
        sound = SettingsValues.getCurrentSound(context, PreferenceManager.getDefaultSharedPreferences(context));

        return this;
    }

    /**
     * Builds a ThemeInfo that points back to this customization. The theme name is the decimal id,
     * so two customizations with the same id yield themes with the same name.
     */
    public ThemeInfo toTheme() {
        ThemeInfo thInfo = new ThemeInfo();
        thInfo.packageName = CustomizationThemeObject.PKG_CUSTOMIZATION;
        thInfo.themeName = String.valueOf(id);
        thInfo.themeDescription = "Custom";
        thInfo.snapshotName = snapshotUri;
        thInfo.versionCode = 172;
        thInfo.lastModified = lastModified;

        return thInfo;
    }

    /**
     * Copies id, snapshotUri and every styling field from cusInfo into this and returns this;
     * lastModified is not copied. Strings are shared references, which String's immutability makes
     * harmless.
     */
    protected CustomizationInfo copyFrom(CustomizationInfo cusInfo) {

        id = cusInfo.id;
        keyboardBgUri = cusInfo.keyboardBgUri;
        keyboardBgColor = cusInfo.keyboardBgColor;
        bgOverlayAmount = cusInfo.bgOverlayAmount;
        sound = cusInfo.sound;
        effect = cusInfo.effect;

        snapshotUri = cusInfo.snapshotUri;

        keySize = cusInfo.keySize;
        keyRadius = cusInfo.keyRadius;
        keyShadowRadius = cusInfo.keyShadowRadius;
        keyStrokeSize = cusInfo.keyStrokeSize;
        keyTxtFont = cusInfo.keyTxtFont;
        keyTxtSize = cusInfo.keyTxtSize;
        keyBgColor = cusInfo.keyBgColor;
        keyTxtColor = cusInfo.keyTxtColor;
        keyStrokeColor = cusInfo.keyStrokeColor;

        customizeFuncKey = cusInfo.customizeFuncKey;
        funcKeyBgColor = cusInfo.funcKeyBgColor;
        funcKeyTxtColor = cusInfo.funcKeyTxtColor;
        funcKeyStrokeColor = cusInfo.funcKeyStrokeColor;

        customizeSpaceKey = cusInfo.customizeSpaceKey;
        spaceKeyBgColor = cusInfo.spaceKeyBgColor;
        spaceKeyTxtColor = cusInfo.spaceKeyTxtColor;
        spaceKeyStrokeColor = cusInfo.spaceKeyStrokeColor;

        suggestionBgColor = cusInfo.suggestionBgColor;
        suggestionTxtColor = cusInfo.suggestionTxtColor;
        popupBgColor = cusInfo.popupBgColor;
        popupTxtColor = cusInfo.popupTxtColor;

        return this;
    }

    /**
     * Returns true only if every listed field matches; strings go through TextUtils.equals, so two
     * nulls count as equal. bgOverlayAmount, snapshotUri and lastModified are not compared.
     * Because the parameter type is CustomizationInfo rather than Object, this overloads
     * Object.equals, so calls through an Object reference, including those made by collections,
     * use identity instead.
     */
    public boolean equals(CustomizationInfo cusInfo) {

        return id == cusInfo.id
                && TextUtils.equals(keyboardBgUri, cusInfo.keyboardBgUri)
                && keyboardBgColor == cusInfo.keyboardBgColor
                && TextUtils.equals(sound, cusInfo.sound)
                && TextUtils.equals(effect, cusInfo.effect)

                && suggestionBgColor == cusInfo.suggestionBgColor
                && suggestionTxtColor == cusInfo.suggestionTxtColor
                && popupBgColor == cusInfo.popupBgColor
                && popupTxtColor == cusInfo.popupTxtColor

                && keySize == cusInfo.keySize
                && keyRadius == cusInfo.keyRadius
                && keyShadowRadius == cusInfo.keyShadowRadius
                && keyStrokeSize == cusInfo.keyStrokeSize
                && TextUtils.equals(keyTxtFont, cusInfo.keyTxtFont)
                && keyTxtSize == cusInfo.keyTxtSize
                && keyBgColor == cusInfo.keyBgColor
                && keyTxtColor == cusInfo.keyTxtColor
                && keyStrokeColor == cusInfo.keyStrokeColor

                && customizeFuncKey == cusInfo.customizeFuncKey
                && funcKeyBgColor == cusInfo.funcKeyBgColor
                && funcKeyTxtColor == cusInfo.funcKeyTxtColor
                && funcKeyStrokeColor == cusInfo.funcKeyStrokeColor

                && customizeSpaceKey == cusInfo.customizeSpaceKey
                && spaceKeyBgColor == cusInfo.spaceKeyBgColor
                && spaceKeyTxtColor == cusInfo.spaceKeyTxtColor
                && spaceKeyStrokeColor == cusInfo.spaceKeyStrokeColor;
    }

    /**
     * Builds a new JSONObject: general settings at the root, then suggestion, popup and key
     * sub-objects, with function and space key objects nested inside key only when their customize
     * flags are set. id and lastModified are not written. Any failure is caught and printed, and
     * the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(CUSTOMIZATION_VERSION, VERSION);
            json.put(BACKGROUND_COLOR, keyboardBgColor);
            // The overlay is written only together with an image URI; parse mirrors this by
            // reading the overlay only when the URI is present.
            if (!TextUtils.isEmpty(keyboardBgUri)) {
                json.put(BACKGROUND_URI, keyboardBgUri);
                json.put(BACKGROUND_OVERLAY, bgOverlayAmount);
            }
            if (!TextUtils.isEmpty(sound)) {
                json.put(SOUND, sound);
            }
            if (!TextUtils.isEmpty(effect)) {
                json.put(EFFECT, effect);
            }
            if (!TextUtils.isEmpty(snapshotUri)) {
                json.put(SNAPSHOT, snapshotUri);
            }

            // Suggestion and popup objects are always written, while parse treats both as
            // optional, so JSON without them leaves those colours at their current values.
            JSONObject suggestionjson = new JSONObject();
            suggestionjson.put(BACKGROUND_COLOR, suggestionBgColor);
            suggestionjson.put(TEXT_COLOR, suggestionTxtColor);
            json.put(SUGGESTION, suggestionjson);

            JSONObject popup = new JSONObject();
            popup.put(BACKGROUND_COLOR, popupBgColor);
            popup.put(TEXT_COLOR, popupTxtColor);
            json.put(POPUP, popup);

            JSONObject keyjson = new JSONObject();
            keyjson.put(RADIUS, keyRadius);
            keyjson.put(SIZE, keySize);
            keyjson.put(SHADOW_SIZE, keyShadowRadius);
            keyjson.put(STROKE_SIZE, keyStrokeSize);
            // An empty font, such as one IOSTranslator could not map, is left out rather than
            // stored as an empty string.
            if (!TextUtils.isEmpty(keyTxtFont)) {
                keyjson.put(FONT, keyTxtFont);
            }
            keyjson.put(TEXT_SIZE, keyTxtSize);
            keyjson.put(BACKGROUND_COLOR, keyBgColor);
            keyjson.put(TEXT_COLOR, keyTxtColor);
            keyjson.put(STROKE_COLOR, keyStrokeColor);

            if (customizeFuncKey) {
                JSONObject funkeyjson = new JSONObject();
                funkeyjson.put(BACKGROUND_COLOR, funcKeyBgColor);
                funkeyjson.put(TEXT_COLOR, funcKeyTxtColor);
                funkeyjson.put(STROKE_COLOR, funcKeyStrokeColor);

                keyjson.put(FUNCTION_KEY, funkeyjson);
            }

            if (customizeSpaceKey) {
                JSONObject spaceKey = new JSONObject();
                spaceKey.put(BACKGROUND_COLOR, spaceKeyBgColor);
                spaceKey.put(TEXT_COLOR, spaceKeyTxtColor);
                spaceKey.put(STROKE_COLOR, spaceKeyStrokeColor);

                keyjson.put(SPACE_KEY, spaceKey);
            }

            json.put(KEY, keyjson);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * Uses the Android translator, whose methods return their input unchanged, so this reads back
     * the values toJson writes.
     */
    public void parse(JSONObject json) throws JSONException {
        parse(json, PLATFORM.ANDROID);
    }

    /**
     * Fills this object from json, routing sizes, overlay, sound, effect and font through the
     * platform's translator and copying colours as they are. The root bgColor and the key object's
     * radius, size, strokeSize, textSize, bgColor, textColor, strokeColor and shadowSize are
     * required; everything else is optional and keeps its current value when missing. Any
     * exception is caught and printed. Fields assigned before the failure keep their new values
     * and later ones stay untouched, so the declared JSONException never leaves this method.
     */
    public void parse(JSONObject json, PLATFORM platform) throws JSONException {
        try {
            Translator translator = platform.getTranslator();

            keyboardBgColor = json.getInt(BACKGROUND_COLOR);
            if (json.has(BACKGROUND_URI)) {
                keyboardBgUri = json.getString(BACKGROUND_URI);
                // BACKGROUND_OVERLAY becomes required once BACKGROUND_URI exists. Without it,
                // getInt throws after keyboardBgUri has already been set, and the rest of parsing
                // is skipped.
                bgOverlayAmount = translator.backgroundOverlay(json.getInt(BACKGROUND_OVERLAY)); // alpha
            }

            if (json.has(SNAPSHOT)) {
                snapshotUri = json.getString(SNAPSHOT);
            }

            if (json.has(SOUND)) {
                // With IOSTranslator, a sound name missing from its table becomes null here, and
                // toJson later omits it.
                sound = translator.sound(json.getString(SOUND));
            }
            if (json.has(EFFECT)) {
                effect = translator.effect(json.getString(EFFECT));
            }

            if (json.has(SUGGESTION)) {
                JSONObject suggestionjson = json.getJSONObject(SUGGESTION);
                suggestionBgColor = suggestionjson.getInt(BACKGROUND_COLOR);
                suggestionTxtColor = suggestionjson.getInt(TEXT_COLOR);
            }
            if (json.has(POPUP)) {
                JSONObject popup = json.getJSONObject(POPUP);
                popupBgColor = popup.getInt(BACKGROUND_COLOR);
                popupTxtColor = popup.getInt(TEXT_COLOR);
            }

            // From here on, a missing key object or missing required key field aborts the
            // remaining parse, including the function and space key sections.
            JSONObject keyjson = json.getJSONObject(KEY);
            keyRadius = translator.cornerRadius(keyjson.getInt(RADIUS));
            keySize = translator.keySize(keyjson.getInt(SIZE));
            keyStrokeSize = translator.strokeSize(keyjson.getInt(STROKE_SIZE));
            if (keyjson.has(FONT)) {
                keyTxtFont = translator.font(keyjson.getString(FONT));
            }
            keyTxtSize = translator.textSize(keyjson.getInt(TEXT_SIZE));
            keyBgColor = keyjson.getInt(BACKGROUND_COLOR);
            keyTxtColor = keyjson.getInt(TEXT_COLOR);
            keyStrokeColor = keyjson.getInt(STROKE_COLOR);
            // Shadow is read last among the key fields, so a missing shadowSize still leaves the
            // preceding key values set.
            keyShadowRadius = translator.shadowRadius(keyjson.getInt(SHADOW_SIZE));

            // The function-key block is accepted either nested in key, as toJson writes it, or at
            // the root; when both exist, the nested one wins. The flag is set only after all three
            // colours are read, so a partial block leaves it at its old value.
            if (keyjson.has(FUNCTION_KEY) || json.has(FUNCTION_KEY)) {
                JSONObject funcjson = (keyjson.has(FUNCTION_KEY))
                        ? keyjson.getJSONObject(FUNCTION_KEY) : json.getJSONObject(FUNCTION_KEY);
                funcKeyBgColor = funcjson.getInt(BACKGROUND_COLOR);
                funcKeyTxtColor = funcjson.getInt(TEXT_COLOR);
                funcKeyStrokeColor = funcjson.getInt(STROKE_COLOR);

                customizeFuncKey = true;
            } else {
                customizeFuncKey = false;
            }

            // Same lookup rule as the function-key block, applied to the space key.
            if (keyjson.has(SPACE_KEY) || json.has(SPACE_KEY)) {
                JSONObject funcjson = (keyjson.has(SPACE_KEY))
                        ? keyjson.getJSONObject(SPACE_KEY) : json.getJSONObject(SPACE_KEY);
                spaceKeyBgColor = funcjson.getInt(BACKGROUND_COLOR);
                spaceKeyTxtColor = funcjson.getInt(TEXT_COLOR);
                spaceKeyStrokeColor = funcjson.getInt(STROKE_COLOR);

                customizeSpaceKey = true;
            } else {
                customizeSpaceKey = false;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * No file descriptors are parcelled, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id first and the JSON text second, and createFromParcel must read them in that order.
     * Because the JSON path is reused, anything toJson omits, such as lastModified, does not
     * survive parcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(toJson().toString());
    }

    /**
     * Rebuilds an instance by reading the id and then parsing the JSON with the Android
     * translator. If the text is not valid JSON, the error is printed and an instance holding only
     * the id and default fields is returned rather than null.
     */
    public static final Parcelable.Creator<CustomizationInfo> CREATOR
            = new Parcelable.Creator<CustomizationInfo>() {
        @Override
        public CustomizationInfo createFromParcel(Parcel in) {
            CustomizationInfo cusInfo = new CustomizationInfo();
            try {
                cusInfo.id = in.readLong();
                cusInfo.parse(new JSONObject(in.readString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return cusInfo;
        }

        @Override
        public CustomizationInfo[] newArray(int size) {
            return new CustomizationInfo[size];
        }
    };

    /**
     * Base translator used for Android data; each method returns its argument unchanged.
     * Subclasses override single conversions, and because the methods are package-private, the
     * overrides must live in this package.
     */
    public static class Translator {
        /**
         * Shared mutable static switch that IOSTranslator's numeric conversions read to decide
         * whether to log each incoming value; its effect and sound conversions log regardless of
         * it.
         */
        static boolean LOG = true;

        int backgroundOverlay(int overlay) {
            return overlay;
        }

        int keySize(int size) {
            return size;
        }

        int strokeSize(int stroke) {
            return stroke;
        }

        int cornerRadius(int radius) {
            return radius;
        }

        int shadowRadius(int radius) {
            return radius;
        }

        int textSize(int textSize) {
            return textSize;
        }

        String effect(String effect) {
            return effect;
        }

        String sound(String sound) {
            return sound;
        }

        String font(String font) {
            return font;
        }

    }

    /**
     * Converts iOS-side JSON into this app's units and names. Numeric values are treated as 0–100
     * scales, stretched to local ranges and rounded up, and effect, sound and font names are
     * looked up in the static tables below.
     */
    public static class IOSTranslator extends Translator {
        /**
         * The three tables are built once in the static initializer and only read afterwards. A
         * name absent from a table yields null from get, and each conversion handles that
         * differently.
         */
        static final HashMap<String, String> sEffectMap;
        static final HashMap<String, String> sSoundMap;
        static final HashMap<String, String> sFontMap;

        static {
            sEffectMap = new HashMap<>();
            // Several iOS names share one local value. effect() falls back to "Off" for unmatched
            // names, so entries mapped to "Off" behave the same as missing ones.
            sEffectMap.put("none", "Off");
            sEffectMap.put("ripple", "ripple");
            sEffectMap.put("bubbleup", "bubble up");
            sEffectMap.put("firework", "fireworks");
            sEffectMap.put("fireworks", "fireworks");
            sEffectMap.put("heart", "heart");
            sEffectMap.put("petal", "petal");
            sEffectMap.put("flash", "flash");

            // haven't mapped
            sEffectMap.put("firefly", "Off");
            sEffectMap.put("circuit", "Off");

            // Values are local sound identifiers; unlike effect and font, sound() has no fallback
            // for names missing from this table.
            sSoundMap = new HashMap<>();
            sSoundMap.put("tock", "tock");
            sSoundMap.put("ios", "ip");
            sSoundMap.put("android", "android");
            sSoundMap.put("bubble", "bubble");
            sSoundMap.put("drop", "water2");
            sSoundMap.put("htc", "htc");
            sSoundMap.put("laptop", "laptop");
            sSoundMap.put("menu", "menu");
            sSoundMap.put("opp", "opp");
            sSoundMap.put("sam", "sam");
            sSoundMap.put("sony", "sony");
            sSoundMap.put("waterdrop", "water");
            sSoundMap.put("wood", "wood");
            sSoundMap.put("wp7", "wp");

            // TODO: haven't resolve compatible font android yet
            sFontMap = new HashMap<>();
            sFontMap.put("AmericanTypewriter", "fonts/roboto_slab.ttf");
            sFontMap.put("AmericanTypewriter-Bold", "fonts/college_block.otf");
            sFontMap.put("AmericanTypewriter-Condensed", "fonts/cour.ttf");
            sFontMap.put("AmericanTypewriter-CondensedBold", "fonts/college_block.otf");
            sFontMap.put("AmericanTypewriter-CondensedLight", "fonts/cour.ttf");
            sFontMap.put("AmericanTypewriter-Light", "fonts/cour.ttf");
            sFontMap.put("AmericanTypewriter-Semibold", "fonts/college_block.otf");

            sFontMap.put("Arial-BoldItalicMT", "fonts/roboto_italic.ttf");
            sFontMap.put("Arial-BoldMT", "fonts/roboto_bold.ttf");
            sFontMap.put("Arial-ItalicMT", "fonts/roboto_italic.ttf");
            sFontMap.put("ArialMT", "fonts/roboto.ttf");

            sFontMap.put("AvenirNext-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("AvenirNext-BoldItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("AvenirNext-DemiBold", "fonts/roboto_bold.ttf");
            sFontMap.put("AvenirNext-DemiBoldItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("AvenirNext-Heavy", "fonts/minecrafter.ttf");
            sFontMap.put("AvenirNext-HeavyItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("AvenirNext-Italic", "fonts/roboto_italic.ttf");
            sFontMap.put("AvenirNext-Medium", "fonts/roboto.ttf");
            sFontMap.put("AvenirNext-MediumItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("AvenirNext-Regular", "fonts/roboto.ttf");
            sFontMap.put("AvenirNext-UltraLight", "fonts/roboto_thin.ttf");
            sFontMap.put("AvenirNext-UltraLightItalic", "fonts/roboto_italic.ttf");

            sFontMap.put("Baskerville", "fonts/times.ttf");
            sFontMap.put("Baskerville-Bold", "fonts/times.ttf");
            sFontMap.put("Baskerville-BoldItalic", "fonts/utm_flamenco.ttf");
            sFontMap.put("Baskerville-Italic", "fonts/times.ttf");
            sFontMap.put("Baskerville-SemiBold", "fonts/utm_flamenco.ttf");
            sFontMap.put("Baskerville-SemiBoldItalic", "fonts/utm_flamenco.ttf");

            sFontMap.put("BodoniSvtyTwoITCTT-Bold", "fonts/times.ttf");
            sFontMap.put("BodoniSvtyTwoITCTT-Book", "fonts/times.ttf");
            sFontMap.put("BodoniSvtyTwoITCTT-BookIta", "fonts/times.ttf");
            sFontMap.put("BodoniSvtyTwoOSITCTT-Bold", "fonts/times.ttf");
            sFontMap.put("BodoniSvtyTwoOSITCTT-Book", "fonts/times.ttf");
            sFontMap.put("BodoniSvtyTwoOSITCTT-BookIt", "fonts/times.ttf");

            sFontMap.put("BradleyHandITCTT-Bold", "");

            sFontMap.put("ChalkboardSE-Bold", "fonts/comic.ttf");
            sFontMap.put("ChalkboardSE-Light", "fonts/comic.ttf");
            sFontMap.put("ChalkboardSE-Regular", "fonts/comic.ttf");

            sFontMap.put("Cochin", "fonts/times.ttf");
            sFontMap.put("Cochin-Bold", "fonts/times.ttf");
            sFontMap.put("Cochin-BoldItalic", "fonts/times.ttf");
            sFontMap.put("Cochin-Italic", "fonts/times.ttf");

            sFontMap.put("Courier", "fonts/cour.ttf");
            sFontMap.put("Courier-Bold", "fonts/cour.ttf");
            sFontMap.put("Courier-BoldOblique", "fonts/cour.ttf");
            sFontMap.put("Courier-Oblique", "fonts/cour.ttf");
            sFontMap.put("CourierNewPS-BoldItalicMT", "fonts/cour.ttf");
            sFontMap.put("CourierNewPS-BoldMT", "fonts/cour.ttf");
            sFontMap.put("CourierNewPS-ItalicMT", "fonts/cour.ttf");
            sFontMap.put("CourierNewPSMT", "fonts/cour.ttf");

            sFontMap.put("Didot", "fonts/times.ttf");
            sFontMap.put("Didot-Italic", "fonts/times.ttf");

            sFontMap.put("Futura-Bold", "fonts/roboto_bold.ttf");

            sFontMap.put("GeezaPro", "fonts/gothic.ttf");
            sFontMap.put("GeezaPro-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("Georgia", "fonts/roboto.ttf");
            sFontMap.put("Georgia-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("Georgia-BoldItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("Georgia-Italic", "fonts/roboto_italic.ttf");

            sFontMap.put("Helvetica", "fonts/helvetica.otf");
            sFontMap.put("Helvetica-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("Helvetica-BoldOblique", "fonts/roboto_italic.ttf");
            sFontMap.put("Helvetica-Oblique", "fonts/roboto_italic.ttf");
            sFontMap.put("HelveticaNeue", "fonts/roboto.ttf");
            sFontMap.put("HelveticaNeue-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("HelveticaNeue-BoldItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("HelveticaNeue-CondensedBlack", "fonts/roboto_bold.ttf");
            sFontMap.put("HelveticaNeue-CondensedBold", "fonts/roboto_bold.ttf");
            sFontMap.put("HelveticaNeue-Italic", "fonts/roboto_italic.ttf");
            sFontMap.put("HelveticaNeue-Light", "fonts/san_francisco.otf");
            sFontMap.put("HelveticaNeue-LightItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("HelveticaNeue-Medium", "fonts/roboto.ttf");
            sFontMap.put("HelveticaNeue-MediumItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("HelveticaNeue-Thin", "fonts/roboto.ttf");
            sFontMap.put("HelveticaNeue-UltraLight", "fonts/roboto.ttf");
            sFontMap.put("HelveticaNeue-UltraLightItalic", "fonts/roboto_italic.ttf");

            sFontMap.put("HoeflerText-Black", "");
            sFontMap.put("HoeflerText-BlackItalic", "");
            sFontMap.put("HoeflerText-Italic", "");
            sFontMap.put("HoeflerText-Regular", "");

            sFontMap.put("Kailasa", "fonts/aqua.ttf");
            sFontMap.put("Kailasa-Bold", "fonts/lemonmilk.otf");

            sFontMap.put("KhmerSangamMN", "fonts/roboto.ttf");
            sFontMap.put("KohinoorBangla-Regular", "fonts/roboto.ttf");
            sFontMap.put("KohinoorBangla-Semibold", "fonts/roboto_bold.ttf");
            sFontMap.put("KohinoorTelugu-Medium", "fonts/peace_sans.otf");
            sFontMap.put("KohinoorTelugu-Regular", "fonts/moon.otf");

            sFontMap.put("MarkerFelt-Thin", "fonts/bubblegum.ttf");
            sFontMap.put("MarkerFelt-Wide", "fonts/bubblegum.ttf");

            sFontMap.put("MyanmarSangamMN", "fonts/roboto.ttf");
            sFontMap.put("MyanmarSangamMN-Bold", "fonts/roboto_bold.ttf");

            sFontMap.put("Noteworthy-Bold", "");
            sFontMap.put("Noteworthy-Light", "");

            sFontMap.put("Palatino-Bold", "fonts/lobster.otf");
            sFontMap.put("Palatino-BoldItalic", "fonts/lobster.otf");
            sFontMap.put("Palatino-Italic", "fonts/lobster.otf");
            sFontMap.put("Palatino-Roman", "fonts/lobster.otf");
            sFontMap.put("SavoyeLetPlain", "");
            sFontMap.put("SnellRoundhand", "");
            sFontMap.put("SnellRoundhand-Black", "");
            sFontMap.put("SnellRoundhand-Bold", "");
            sFontMap.put("Thonburi", "fonts/roboto.ttf");
            sFontMap.put("Thonburi-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("Thonburi-Light", "fonts/roboto_thin.ttf");

            sFontMap.put("TimesNewRomanPS-BoldItalicMT", "fonts/times.ttf");
            sFontMap.put("TimesNewRomanPS-BoldMT", "fonts/times.ttf");
            sFontMap.put("TimesNewRomanPS-ItalicMT", "fonts/times.ttf");
            sFontMap.put("TimesNewRomanPSMT", "fonts/times.ttf");

            sFontMap.put("Trebuchet-BoldItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("TrebuchetMS", "fonts/roboto.ttf");
            sFontMap.put("TrebuchetMS-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("TrebuchetMS-Italic", "fonts/roboto_italic.ttf");

            sFontMap.put("Verdana", "fonts/roboto.ttf");
            sFontMap.put("Verdana-Bold", "fonts/roboto_bold.ttf");
            sFontMap.put("Verdana-BoldItalic", "fonts/roboto_italic.ttf");
            sFontMap.put("Verdana-Italic", "fonts/roboto_italic.ttf");

            sFontMap.put("ZapfDingbatsITC", "fonts/roboto.ttf");

        }

        /**
         * Scales 0–100 to 0–255 and rounds up, e.g. 50 → ceil(127.5) = 128.
         */
        @Override
        int backgroundOverlay(int overlay) {
            if (LOG) {
                Log.e("JSMITH", "IOS backgroundOverlay: " + overlay);
            }
            return (int) Math.ceil(overlay * 255f / 100f);
        }

        public String patternBackground(String pattern) throws IndexOutOfBoundsException {
            int id;
            switch (Integer.parseInt(pattern) - 1) {
                default:
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    id = Integer.parseInt(pattern) - 1;
                    break;
                case 6:
                    id = 5;
                    break;
                case 7:
                    id = 6;
                    break;
                case 8:
                    id = 7;
                    break;
                case 9:
                    id = 8;
                    break;
                case 10:
                    id = 9;
                    break;
                case 11:
                    id = 10;
                    break;
                case 12:
                    id = 11;
                    break;
                case 13:
                    id = 12;
                    break;
                case 16:
                    id = 13;
                    break;
                case 20:
                    id = 14;
                    break;
                case 21:
                    id = 15;
                    break;

                case 5:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                    throw new IndexOutOfBoundsException();
            }
            return "pattern://" + id;
        }

        @Override
        int keySize(int size) {
            if (LOG) {
                Log.e("JSMITH", "IOS keySize: " + size);
            }
            // Example: 50 → ceil(6 + 5) = 11, and 55 → ceil(11.5) = 12.
            return (int) Math.ceil(6 + (10f * size / 100f)); // from 6 - 16
        }

        @Override
        int strokeSize(int stroke) {
            if (LOG) {
                Log.e("JSMITH", "IOS strokeSize: " + stroke);
            }
            // Example: 50 → ceil(4.5) = 5; because of the rounding up, every input from 1 to 11
            // becomes 1.
            return (int) Math.ceil(9f * stroke / 100f); // from 0 - 9
        }

        @Override
        int cornerRadius(int radius) {
            if (LOG) {
                Log.e("JSMITH", "IOS cornerRadius: " + radius);
            }
            // Example: 30 → ceil(2.4) = 3.
            return (int) Math.ceil(8f * radius / 100f); // from 0 - 8
        }

        @Override
        int shadowRadius(int radius) {
            if (LOG) {
                Log.e("JSMITH", "IOS shadowRadius: " + radius);
            }
            // Example: 25 → ceil(2.5) = 3.
            return (int) Math.ceil(10f * radius / 100f); // from 0 - 10
        }

        @Override
        int textSize(int textSize) {
            if (LOG) {
                Log.e("JSMITH", "IOS textSize: " + textSize);
            }
            // Example: 50 → 30, and 33 → ceil(19.8) = 20.
            return (int) Math.ceil(60f * textSize / 100f); // from 0 - 60
        }

        /**
         * Empty input and names missing from sEffectMap both end as "Off", and every table value
         * is non-empty, so the result is never null or empty.
         */
        @Override
        String effect(String effect) {
            Log.e("JSMITH", "IOS effect: " + effect);
            String e = TextUtils.isEmpty(effect)
                    ? "Off" : sEffectMap.get(effect);
            if (TextUtils.isEmpty(e)) {
                e = "Off";
            }
            return e;
        }

        /**
         * Empty input becomes an empty string, but a non-empty name missing from sSoundMap returns
         * null, which parse stores in sound.
         */
        @Override
        String sound(String sound) {
            Log.e("JSMITH", "IOS sound: " + sound);
            return TextUtils.isEmpty(sound)
                    ? "" : sSoundMap.get(sound);
        }

        /**
         * Empty input, unknown names and names mapped to an empty path all yield "", which toJson
         * then leaves out of the key object. Unlike the other conversions, this one never logs.
         */
        @Override
        String font(String font) {
            String f = TextUtils.isEmpty(font)
                    ? "" : sFontMap.get(font);
            if (TextUtils.isEmpty(f)) {
                f = "";
            }
            return f;
        }
    }

    /**
     * Source platform of a JSON design; it decides which Translator parse applies.
     */
    public enum PLATFORM {

        ANDROID,
        IOS;

        public boolean isIOs() {
            return this == IOS;
        }

        public Translator getTranslator() {
            // Returns a new translator on each call; parse calls it once per parse.
            return isIOs() ? new IOSTranslator() : new Translator();
        }

        /**
         * Maps a stored numeric platform id: 2 gives IOS, while 1 and any other value fall back to
         * ANDROID.
         */
        public static PLATFORM from(int id) {
            switch (id) {
                case 2:
                    return IOS;
                default:
                case 1:
                    return ANDROID;
            }
        }
    }
}
