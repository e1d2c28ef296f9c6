package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.quadeno.inputmethod.labankey.base.R;

import java.util.Locale;

/**
 * One of the keyboard's own subtypes: a language, given as a locale string such as "vi" or
 * "en_US" ("zz" for no language), with the keyboard layout set it types on. The subtypes are the
 * keyboard's, not the system's: SubtypeManager keeps them and switches between them.
 */
public final class InputMethodSubtype {
    public static final String NO_LANGUAGE = "zz";

    private final String mLocale;
    private final String mKeyboardLayoutSetName;

    public InputMethodSubtype(final String locale, final String keyboardLayoutSetName) {
        mLocale = locale;
        mKeyboardLayoutSetName = keyboardLayoutSetName;
    }

    public String getLocale() {
        return mLocale;
    }

    /**
     * The layout set the keyboard for this subtype is built from, e.g. "qwerty" or "emoji".
     */
    public String getKeyboardLayoutSetName() {
        return mKeyboardLayoutSetName;
    }

    /**
     * The language's name in that language, capitalised ("Tiếng Việt", "English (United
     * States)"); the no-language subtype has a name of its own. The package and application are
     * those of the app showing the name, as with the platform's subtypes.
     */
    public CharSequence getDisplayName(final Context context, final String packageName,
            final ApplicationInfo appInfo) {
        if (NO_LANGUAGE.equals(mLocale)) {
            return context.getString(R.string.subtype_no_language);
        }
        final Locale locale = constructLocale(mLocale);
        final String name = locale.getDisplayName(locale);
        if (name.isEmpty()) {
            return mLocale;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * "en_US" gives the locale en-US; a bare language such as "vi" gives that language.
     */
    static Locale constructLocale(final String localeString) {
        final String[] parts = localeString.split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof InputMethodSubtype)) {
            return false;
        }
        final InputMethodSubtype other = (InputMethodSubtype) o;
        return mLocale.equals(other.mLocale)
                && mKeyboardLayoutSetName.equals(other.mKeyboardLayoutSetName);
    }

    @Override
    public int hashCode() {
        return mLocale.hashCode() * 31 + mKeyboardLayoutSetName.hashCode();
    }

    @Override
    public String toString() {
        return mLocale + ":" + mKeyboardLayoutSetName;
    }
}
