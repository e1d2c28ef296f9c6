/*
 * Works with locale strings of the form language, language_country or language_country_variant. It
 * scores how closely one such string matches another and parses strings into cached Locale
 * objects. It also converts a locale-to-time map to and from a flat comma-separated string.
 * RunInLocale runs a job with the Resources temporarily switched to another locale, under one
 * global lock, and restores the original locale afterwards.
 */
package com.quadeno.inputmethod.labankey;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.inputmethod.latin.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Locale;

public final class LocaleUtils {
    private static final String LOCALE_AND_TIME_STR_SEPARATOR = ",";

    private LocaleUtils() {
        // This utility class is not publicly instantiable.
    }

    /**
     * Subclasses put their work in job. runInLocale calls it with the Resources already switched
     * to the requested locale.
     */
    public abstract static class RunInLocale<T> {
        protected abstract T job(Resources res);

        public T runInLocale(Resources res, Locale newLocale) {
            final T result;
            // The shared lock serialises every caller, because all of them change and restore the
            // same Configuration object.
            synchronized (sLockForRunInLocale) {
                final Configuration conf = res.getConfiguration();
                final Locale saveLocale = conf.locale;
                boolean needsReset = false;
                try {
                    // A null locale, or the one already in use, leaves the configuration
                    // untouched, and needsReset stays false.
                    if (newLocale != null && !newLocale.equals(saveLocale)) {
                        needsReset = true;
                        conf.locale = newLocale;
                        res.updateConfiguration(conf, null);
                    }
                    result = job(res);
                } finally {
                    if (needsReset) {
                        conf.locale = saveLocale;
                        res.updateConfiguration(conf, null);
                    }
                }
            }
            return result;
        }
    }

    static final Object sLockForRunInLocale = new Object();

    public static final Locale VN = new Locale("vi");

    private static final HashMap<String, Locale> sLocaleCache = CollectionUtils.newHashMap();

    /**
     * A higher level means a closer match. Only levels of LOCALE_MATCH (10) or more count as a
     * match in isMatch, so a different variant (6) or a different country (3) is treated as no
     * match.
     */
    public static final int LOCALE_FULL_MATCH = 30;

    public static final int LOCALE_LANGUAGE_AND_COUNTRY_MATCH = 20;

    private static final int LOCALE_MATCH = 10;

    public static final int LOCALE_LANGUAGE_MATCH = 15;

    public static final int LOCALE_LANGUAGE_AND_COUNTRY_MATCH_VARIANT_DIFFER = 6;

    public static final int LOCALE_LANGUAGE_MATCH_COUNTRY_DIFFER = 3;

    public static final int LOCALE_NO_MATCH = 0;

    public static final int LOCALE_ANY_MATCH = LOCALE_MATCH;

    private static final int MATCH_LEVEL_MAX = LOCALE_FULL_MATCH;

    /**
     * Both strings are split on underscores into at most three parts, and the languages must be
     * equal. Examples with reference en_US: tested en_US gives 30, en_US_POSIX gives 20, en_GB
     * gives 3 and en gives 3. Reference en with tested en_US gives 15. Reference en_US_POSIX with
     * tested en_US gives 6.
     */
    public static int getMatchLevel(final String referenceLocaleStr, final String testedLocaleStr) {
        int ret = LOCALE_FULL_MATCH;
        boolean isfullmatch = true;
        // An empty or null reference matches everything. It gives 30 when the tested string is
        // also empty or null, and 10 otherwise.
        if (TextUtils.isEmpty(referenceLocaleStr)) {
            if (!TextUtils.isEmpty(testedLocaleStr)) {
                ret = LOCALE_MATCH;
            }
        } else {
            if (testedLocaleStr == null) {
                return LOCALE_NO_MATCH;
            }
            // The limit of 3 keeps any further underscores inside the variant. For example,
            // a_B_c_d splits into a, B and c_d.
            final String[] referenceArray = referenceLocaleStr.split("_", 3);
            final String[] testedArray = testedLocaleStr.split("_", 3);
            // language is mandatory in android's Locale
            if (!referenceArray[0].equals(testedArray[0])) {
                return LOCALE_NO_MATCH;
            }
            switch (referenceArray.length) {
                case 1:
                    isfullmatch = (1 == testedArray.length);
                    ret = isfullmatch ? LOCALE_FULL_MATCH : LOCALE_LANGUAGE_MATCH;
                    break;
                case 2:
                    if (1 == testedArray.length) {
                        ret = LOCALE_LANGUAGE_MATCH_COUNTRY_DIFFER;
                        break;
                    }
                    // now length of tested is 2 or 3
                    isfullmatch = referenceArray[1].equals(testedArray[1]);
                    if (!isfullmatch) {
                        ret= LOCALE_LANGUAGE_MATCH_COUNTRY_DIFFER;
                        break;
                    }
                    // now reference.country is _equal_ to tested.country
                    isfullmatch = 3 != testedArray.length;
                    ret = (isfullmatch ? LOCALE_FULL_MATCH : LOCALE_LANGUAGE_AND_COUNTRY_MATCH);
                    break;
                case 3: {
                    int testedArrayLen = testedArray.length;
                    if (1 == testedArrayLen) {
                        ret= LOCALE_LANGUAGE_MATCH_COUNTRY_DIFFER;
                        break;
                    }
                    if (!referenceArray[1].equals(testedArray[1])) {
                        ret= LOCALE_LANGUAGE_MATCH_COUNTRY_DIFFER;
                        break;
                    }
                    if (2 == testedArrayLen) {
                        // same language and country, but the tested locale has no variant
                        ret= LOCALE_LANGUAGE_AND_COUNTRY_MATCH_VARIANT_DIFFER;
                        break;
                    }
                    if (!referenceArray[2].equals(testedArray[2])) {
                        ret = LOCALE_LANGUAGE_AND_COUNTRY_MATCH_VARIANT_DIFFER;
                        break;
                    }
                    // language, country, variant all matched
                    ret= LOCALE_FULL_MATCH;
                    break;
                }
                default:
                    ret = LOCALE_NO_MATCH;
            }
        }
        return ret;
    }

    /**
     * Subtracts the level from 30 and zero-pads the result so that ascending string order puts the
     * best match first. For example, 30 gives "00", 15 gives "15" and 3 gives "27".
     */
    public static String getMatchLevelSortedString(final int level) {
        return String.format("%02d", MATCH_LEVEL_MAX - level);
    }

    public static boolean isMatch(final int level) {
        return LOCALE_MATCH <= level;
    }

    /**
     * A null input returns null. Any other string is split into at most three parts, and the
     * resulting Locale is cached under the exact input string, so repeated calls return the same
     * instance.
     */
    public static Locale constructLocaleFromString(
            final String s) {
        synchronized (sLocaleCache) {
            if (s == null) {
                return null;
            }
            if (sLocaleCache.containsKey(s)) {
                return sLocaleCache.get(s);
            }
            Locale retval = null;
            final String[] elements = s.split("_", 3);
            if (elements.length == 1) {
                retval = new Locale(elements[0]);
            } else if (elements.length == 2) {
                retval = new Locale(elements[0], elements[1]);
            } else if (elements.length == 3) {
                retval = new Locale(elements[0], elements[1], elements[2]);
            }
            if (retval != null) {
                sLocaleCache.put(s, retval);
            }
            return retval;
        }
    }

    private static final HashMap<String, Long> EMPTY_LT_HASH_MAP = CollectionUtils.newHashMap();

    /**
     * Parses pairs of locale and time, for example "en_US,100,vi,200" gives {en_US=100, vi=200}.
     * An empty string, or a string whose number of parts is less than 2 or odd, returns the shared
     * empty map. A non-numeric time throws NumberFormatException, and a repeated locale keeps its
     * last time.
     */
    public static HashMap<String, Long> localeAndTimeStrToHashMap(final String str) {
        if (TextUtils.isEmpty(str)) {
            return EMPTY_LT_HASH_MAP;
        }
        final String[] elements = str.split(LOCALE_AND_TIME_STR_SEPARATOR);
        final int N = elements.length;
        if (N < 2 || (N % 2) != 0) {
            return EMPTY_LT_HASH_MAP;
        }
        final HashMap<String, Long> retval = CollectionUtils.newHashMap();
        for (int i = 0; i < (N / 2); ++i) {
            final String locale = elements[i * 2];
            final long time = Long.valueOf(elements[i * 2 + 1]);
            retval.put(locale, time);
        }
        return retval;
    }

    /**
     * Writes each entry as locale, time, joined by commas in the map's iteration order, so the
     * pair order can differ from the input. A null or empty map gives an empty string.
     */
    public static String localeAndTimeHashMapToStr(final HashMap<String, Long> lt) {
        if (lt == null || lt.isEmpty()) {
            return "";
        }
        final StringBuilder retval = new StringBuilder();
        for (final String key : lt.keySet()) {
            if (retval.length() > 0) {
                retval.append(LOCALE_AND_TIME_STR_SEPARATOR);
            }
            final Long time = lt.get(key);
            retval.append(key).append(LOCALE_AND_TIME_STR_SEPARATOR).append(
                    String.valueOf(time));
        }
        return retval.toString();
    }
}
