package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Follows the languages the user enabled in the settings ("enabled_subtypes") for the IME, and
 * has SubtypeManager reread them when they changed since the last load.
 */
public class LanguageSwitcher {
    private static final String PREF_ENABLED_SUBTYPES = "enabled_subtypes";

    private final Context mContext;
    private Set<String> mLocales = Collections.emptySet();

    public LanguageSwitcher(final Context context) {
        mContext = context;
    }

    /**
     * @return whether the enabled languages differ from those of the last load
     */
    public boolean loadLocales(final SharedPreferences prefs) {
        final Set<String> saved = prefs.getStringSet(PREF_ENABLED_SUBTYPES, null);
        final Set<String> locales = saved == null ? Collections.<String>emptySet()
                : new HashSet<>(saved);
        if (locales.equals(mLocales)) {
            return false;
        }
        mLocales = locales;
        SubtypeManager.getInstance(mContext).updateEnabledSubtypes(mContext);
        return true;
    }
}
