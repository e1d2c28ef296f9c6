/*
 * Collects suggestion candidates for one locale, then sort() ranks them with the comparator below
 * and trims the list to the capacity given at construction. Until sort() is called, the list keeps
 * the order in which candidates were added, and addAll ignores a null collection.
 */
package com.quadeno.inputmethod.labankey;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public final class SuggestionResults extends ArrayList<SuggestedWords.SuggestedWordInfo> {
    private static final long serialVersionUID = 1L;
    public final Locale mLocale;
    private final int mCapacity;
    public final boolean mIsBeginningOfSentence;

    private static final SuggestedWordInfoComparator sSuggestedWordInfoComparator =
            new SuggestedWordInfoComparator();

    public SuggestionResults(final Locale locale, final int capacity,
            final boolean isBeginningOfSentence) {
        super();
        mLocale = locale;
        mCapacity = capacity;
        mIsBeginningOfSentence = isBeginningOfSentence;
    }

    public void sort() {
        Collections.sort(this, sSuggestedWordInfoComparator);
        // Keep only the best mCapacity entries
        while (size() > mCapacity) {
            remove(size() - 1);
        }
    }

    @Override
    public boolean addAll(final Collection<? extends SuggestedWords.SuggestedWordInfo> candidates) {
        // A null collection returns false and leaves the list unchanged instead of reaching
        // ArrayList.addAll, which throws on null.
        return candidates == null ? false : super.addAll(candidates);
    }

    public static final class SuggestedWordInfoComparator
            implements Comparator<SuggestedWords.SuggestedWordInfo> {
        /**
         * Scores 90 and 80 put the 90 word first whatever its length. Equal scores with 4 and 6
         * code points put the 4-code-point word first. Only full ties reach the Collator for the
         * default locale.
         */
        @Override
        public int compare(final SuggestedWords.SuggestedWordInfo o1,
                final SuggestedWords.SuggestedWordInfo o2) {
            // Higher score first, then shorter word first, then collation order
            return o1.mScore > o2.mScore ? -1 :
                    (o1.mScore < o2.mScore ? 1 :
                        (o1.mCodePointCount < o2.mCodePointCount ? -1 :
                            (o1.mCodePointCount > o2.mCodePointCount ? 1 :
                                    Collator.getInstance().compare(o1.mWord, o2.mWord))));
        }
    }
}
