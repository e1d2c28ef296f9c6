package com.quadeno.inputmethod.labankey;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * Keeps one user history dictionary per locale, so every part of the keyboard learns into and
 * reads from the same one.
 */
public class PersonalizationHelper {
    private static final HashMap<String, UserHistoryDictionary> sLangUserHistoryDictCache =
            new HashMap<>();

    public static UserHistoryDictionary getUserHistoryDictionary(final Context context,
                                                                 final Locale locale) {
        final String localeStr = locale.toString();
        synchronized (sLangUserHistoryDictCache) {
            UserHistoryDictionary dict = sLangUserHistoryDictCache.get(localeStr);
            if (dict == null) {
                dict = new UserHistoryDictionary(context, locale);
                dict.reloadDictionaryIfRequired();
                sLangUserHistoryDictCache.put(localeStr, dict);
            }
            return dict;
        }
    }

    /**
     * The cached dictionary, or null when none was made for the locale.
     */
    public static UserHistoryDictionary getUserHistoryDictionaryFromCache(final Locale locale) {
        synchronized (sLangUserHistoryDictCache) {
            return sLangUserHistoryDictCache.get(locale.toString());
        }
    }

    public static void closeUserHistoryDictionary(final Locale locale) {
        final UserHistoryDictionary dict;
        synchronized (sLangUserHistoryDictCache) {
            dict = sLangUserHistoryDictCache.remove(locale.toString());
        }
        if (dict != null) {
            dict.close();
        }
    }
}
