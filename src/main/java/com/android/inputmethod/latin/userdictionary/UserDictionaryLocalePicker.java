package com.android.inputmethod.latin.userdictionary;

import android.app.Fragment;

import java.util.Locale;

/**
 * Fragment for picking a locale for the user dictionary.
 */
public class UserDictionaryLocalePicker extends Fragment {

    /**
     * Listener notified when a locale is selected.
     */
    public interface LocationChangedListener {
        /**
         * Called with the locale the user picked.
         */
        public void onLocaleSelected(Locale locale);
    }
}
