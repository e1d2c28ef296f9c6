package com.android.inputmethod.keyboard.internal;

import java.util.HashMap;

/**
 * The texts that layout files name with "!text/name": key labels and more keys lists that differ
 * by language. A name the current language does not define takes the default text, and a name
 * nobody defines resolves to an empty text.
 */
public final class KeyboardTextsSet {
    private static final String DEFAULT_LANGUAGE = "";

    /** Language code to its table of name to text. */
    private static final HashMap<String, HashMap<String, String>> sLanguageToTexts =
            new HashMap<String, HashMap<String, String>>();

    private static final String[] DEFAULT_TEXTS = {
        "keylabel_to_alpha", "ABC",
        "keylabel_to_symbol", "?123",
        "keylabel_to_more_symbol", "=\\<",
        "keylabel_to_symbol_from_more", "?123",
        "keylabel_to_phone_symbols", "*#(",
        "keylabel_to_phone_numeric", "123",
        "keylabel_for_period_key", ".",
        "keyspec_currency", "$",
        "more_keys_for_currency", "\u20AC,\u00A3,\u00A5,\u00A2,\u20AB",
        "more_keys_for_period", "!,?,\\,,:,;,',\",-,/,@,#",
        "more_keys_for_q", "1",
        "more_keys_for_w", "2",
        "more_keys_for_e", "3",
        "more_keys_for_r", "4",
        "more_keys_for_t", "5",
        "more_keys_for_y", "6",
        "more_keys_for_u", "7",
        "more_keys_for_i", "8",
        "more_keys_for_o", "9",
        "more_keys_for_p", "0",
        "more_keys_for_a", "",
        "more_keys_for_d", "",
        "more_keys_for_url_period", ".com,.net,.org,.vn",
    };

    private static final String[] VIETNAMESE_TEXTS = {
        "keyspec_currency", "\u20AB",
        "more_keys_for_currency", "$,\u20AC,\u00A3,\u00A5,\u00A2",
        "more_keys_for_w", "2,\u01B0,\u01A1",
        "more_keys_for_e", "3,\u00EA,\u00E9,\u00E8,\u1EBB,\u1EBD,\u1EB9",
        "more_keys_for_y", "6,\u00FD,\u1EF3,\u1EF7,\u1EF9,\u1EF5",
        "more_keys_for_u", "7,\u01B0,\u00FA,\u00F9,\u1EE7,\u0169,\u1EE5",
        "more_keys_for_i", "8,\u00ED,\u00EC,\u1EC9,\u0129,\u1ECB",
        "more_keys_for_o", "9,\u00F4,\u01A1,\u00F3,\u00F2,\u1ECF,\u00F5,\u1ECD",
        "more_keys_for_a", "\u0103,\u00E2,\u00E1,\u00E0,\u1EA3,\u00E3,\u1EA1",
        "more_keys_for_d", "\u0111",
        "more_keys_for_url_period", ".vn,.com,.net,.org",
    };

    static {
        sLanguageToTexts.put(DEFAULT_LANGUAGE, toMap(DEFAULT_TEXTS));
        sLanguageToTexts.put("vi", toMap(VIETNAMESE_TEXTS));
    }

    private static HashMap<String, String> toMap(final String[] namesAndTexts) {
        final HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            map.put(namesAndTexts[i], namesAndTexts[i + 1]);
        }
        return map;
    }

    private HashMap<String, String> mTexts = sLanguageToTexts.get(DEFAULT_LANGUAGE);

    /**
     * Selects the texts of a language code ("vi", "en", ...); an unknown language gets the
     * default texts.
     */
    public void setLanguage(final String language) {
        final HashMap<String, String> texts = sLanguageToTexts.get(language);
        mTexts = (texts != null) ? texts : sLanguageToTexts.get(DEFAULT_LANGUAGE);
    }

    public String getText(final String name) {
        final String text = mTexts.get(name);
        if (text != null)
            return text;
        final String defaultText = sLanguageToTexts.get(DEFAULT_LANGUAGE).get(name);
        return (defaultText != null) ? defaultText : "";
    }
}
