package com.quadeno.inputmethod.labankey;

import android.content.res.Resources;

import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;
import com.quadeno.inputmethod.labankey.base.R;

import java.util.ArrayList;

/**
 * The punctuation rules read from resources: the punctuation offered on the suggestion strip, the
 * chars that end a word and those that end a sentence. Word separators are built as in
 * SettingsValues: weak space strippers, swappers and phantom space promoters, less the symbols
 * excluded from word separators.
 */
public final class SpacingAndPunctuations {
    public final SuggestedWords mSuggestPuncList;
    private final String mWordSeparators;
    private final String mSentenceSeparators;

    public SpacingAndPunctuations(final Resources res) {
        String wordSeparators = res.getString(R.string.weak_space_stripping_symbols)
                + res.getString(R.string.weak_space_swapping_symbols)
                + res.getString(R.string.phantom_space_promoting_symbols);
        final String excluded = res.getString(R.string.symbols_excluded_from_word_separators);
        for (int i = excluded.length() - 1; i >= 0; i--) {
            wordSeparators = wordSeparators.replace(excluded.substring(i, i + 1), "");
        }
        mWordSeparators = wordSeparators;
        mSentenceSeparators = res.getString(R.string.sentence_separators);

        final String[] puncs = res.getStringArray(R.array.suggested_punctuations);
        final ArrayList<SuggestedWordInfo> puncList = new ArrayList<>(puncs.length);
        for (final String punc : puncs) {
            puncList.add(new SuggestedWordInfo(punc));
        }
        mSuggestPuncList = new SuggestedWords(puncList, null, false, false, false, 0);
    }

    public boolean isWordSeparator(final int code) {
        return mWordSeparators.indexOf(code) != -1;
    }

    public boolean isSentenceSeparator(final int code) {
        return mSentenceSeparators.indexOf(code) != -1;
    }
}
