package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the keyboard's subtypes, which of them the user enabled (the "enabled_subtypes"
 * preference, a set of locale strings) and the current one, which is saved across restarts.
 * Switching goes round the enabled subtypes in list order and tells the listener.
 */
public final class SubtypeManager {
    private static final String PREF_ENABLED_SUBTYPES = "enabled_subtypes";
    private static final String PREF_CURRENT_SUBTYPE = "pref_current_subtype";
    /**
     * Enabled when the user has not chosen, or has unchecked every language.
     */
    static final Set<String> DEFAULT_ENABLED_LOCALES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("vi", "en_US")));

    /**
     * Every subtype, in switching order. The settings list all but the no-language one.
     */
    private static final List<InputMethodSubtype> SUBTYPES = Collections.unmodifiableList(
            Arrays.asList(
                    new InputMethodSubtype("vi", "qwerty"),
                    new InputMethodSubtype("en_US", "qwerty"),
                    new InputMethodSubtype(InputMethodSubtype.NO_LANGUAGE, "qwerty")));

    private static SubtypeManager sInstance;

    private final SharedPreferences mPrefs;
    private final ArrayList<InputMethodSubtype> mEnabledSubtypes = new ArrayList<>();
    private InputMethodSubtype mCurrentSubtype;
    private SubtypeChangedListener mListener;

    /**
     * Told of each change of the current subtype.
     */
    public interface SubtypeChangedListener {
        void onSubtypeChanged(InputMethodSubtype subtype);
    }

    public static synchronized SubtypeManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new SubtypeManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private SubtypeManager(final Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        loadEnabledSubtypes();
        final String savedLocale = mPrefs.getString(PREF_CURRENT_SUBTYPE, null);
        mCurrentSubtype = mEnabledSubtypes.get(0);
        for (final InputMethodSubtype subtype : mEnabledSubtypes) {
            if (subtype.getLocale().equals(savedLocale)) {
                mCurrentSubtype = subtype;
            }
        }
    }

    private void loadEnabledSubtypes() {
        Set<String> locales = mPrefs.getStringSet(PREF_ENABLED_SUBTYPES, null);
        if (locales == null || locales.isEmpty()) {
            locales = DEFAULT_ENABLED_LOCALES;
        }
        mEnabledSubtypes.clear();
        for (final InputMethodSubtype subtype : SUBTYPES) {
            if (locales.contains(subtype.getLocale())) {
                mEnabledSubtypes.add(subtype);
            }
        }
        if (mEnabledSubtypes.isEmpty()) {
            // Only unknown locales were saved.
            for (final InputMethodSubtype subtype : SUBTYPES) {
                if (DEFAULT_ENABLED_LOCALES.contains(subtype.getLocale())) {
                    mEnabledSubtypes.add(subtype);
                }
            }
        }
    }

    public List<InputMethodSubtype> getSubtypeList() {
        return SUBTYPES;
    }

    public synchronized List<InputMethodSubtype> getEnabledSubtypes() {
        return new ArrayList<>(mEnabledSubtypes);
    }

    public synchronized InputMethodSubtype getCurrentInputMethodSubtype() {
        return mCurrentSubtype;
    }

    public synchronized void setSubtypeChangedListener(final SubtypeChangedListener listener) {
        mListener = listener;
    }

    /**
     * Rereads the enabled subtypes after the settings changed them. A current subtype that is no
     * longer enabled gives way to the first enabled one.
     */
    public void updateEnabledSubtypes(final Context context) {
        final InputMethodSubtype fallback;
        synchronized (this) {
            loadEnabledSubtypes();
            fallback = mEnabledSubtypes.contains(mCurrentSubtype) ? null : mEnabledSubtypes.get(0);
        }
        if (fallback != null) {
            setCurrentSubtype(fallback);
        }
    }

    public void switchToNextSubtype() {
        final InputMethodSubtype next;
        synchronized (this) {
            final int index = mEnabledSubtypes.indexOf(mCurrentSubtype);
            next = mEnabledSubtypes.get((index + 1) % mEnabledSubtypes.size());
        }
        setCurrentSubtype(next);
    }

    public void switchToPreviousSubtype() {
        final InputMethodSubtype previous;
        synchronized (this) {
            final int size = mEnabledSubtypes.size();
            final int index = mEnabledSubtypes.indexOf(mCurrentSubtype);
            previous = mEnabledSubtypes.get(index < 0 ? size - 1 : (index - 1 + size) % size);
        }
        setCurrentSubtype(previous);
    }

    /**
     * Makes the subtype current, saves it and tells the listener; nothing happens when it is
     * current already.
     */
    public void setCurrentSubtype(final InputMethodSubtype subtype) {
        final SubtypeChangedListener listener;
        synchronized (this) {
            if (subtype.equals(mCurrentSubtype)) {
                return;
            }
            mCurrentSubtype = subtype;
            mPrefs.edit().putString(PREF_CURRENT_SUBTYPE, subtype.getLocale()).apply();
            listener = mListener;
        }
        if (listener != null) {
            listener.onSubtypeChanged(subtype);
        }
    }
}
