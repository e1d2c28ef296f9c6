package com.quadeno.inputmethod.labankey;

import java.util.Locale;

/**
 * Decides whether a word about to be learned would only distract from the words of the main
 * dictionary: a word the main dictionary knows only in another letter case ("Xin" beside "xin")
 * is learned as not a word, so it never stands beside the known word in the strip.
 */
public class DistracterFilter {
    private final Dictionary mMainDictionary;
    private final Locale mLocale;

    public DistracterFilter(final Dictionary mainDictionary, final Locale locale) {
        mMainDictionary = mainDictionary;
        mLocale = locale;
    }

    public boolean isDistracterToWordsInDictionaries(final String word) {
        if (mMainDictionary == null || word == null) {
            return false;
        }
        final String lowerCase = word.toLowerCase(mLocale);
        return !lowerCase.equals(word) && !mMainDictionary.isValidUnigram(word)
                && mMainDictionary.isValidUnigram(lowerCase);
    }
}
