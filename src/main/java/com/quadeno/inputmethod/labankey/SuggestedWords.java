package com.quadeno.inputmethod.labankey;

import android.text.TextUtils;
import android.view.inputmethod.CompletionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The words shown in the suggestion strip, best first, with what the strip and the commit path
 * need to know about them.
 */
public class SuggestedWords {
    public static final SuggestedWords EMPTY = new SuggestedWords(
            new ArrayList<SuggestedWordInfo>(0), null, false, false, false, 0);

    private final ArrayList<SuggestedWordInfo> mSuggestedWordInfoList;
    // The dictionaries' answer before it was filtered for the strip, or null.
    public final ArrayList<SuggestedWordInfo> mRawSuggestions;
    public final boolean mTypedWordValid;
    public final boolean mWillAutoCorrect;
    public final boolean mIsObsoleteSuggestions;
    public final int mInputStyle;

    public SuggestedWords(final ArrayList<SuggestedWordInfo> suggestedWordInfoList,
                          final ArrayList<SuggestedWordInfo> rawSuggestions,
                          final boolean typedWordValid, final boolean willAutoCorrect,
                          final boolean isObsoleteSuggestions, final int inputStyle) {
        mSuggestedWordInfoList = suggestedWordInfoList;
        mRawSuggestions = rawSuggestions;
        mTypedWordValid = typedWordValid;
        mWillAutoCorrect = willAutoCorrect;
        mIsObsoleteSuggestions = isObsoleteSuggestions;
        mInputStyle = inputStyle;
    }

    public int size() {
        return mSuggestedWordInfoList.size();
    }

    public boolean isEmpty() {
        return mSuggestedWordInfoList.isEmpty();
    }

    public String getWord(final int pos) {
        return mSuggestedWordInfoList.get(pos).mWord;
    }

    public ArrayList<SuggestedWordInfo> getSuggestedWordInfoList() {
        return mSuggestedWordInfoList;
    }

    /**
     * Null for a position outside the list.
     */
    public SuggestedWordInfo getSuggestedWordInfo(final int pos) {
        return pos >= 0 && pos < mSuggestedWordInfoList.size() ? mSuggestedWordInfoList.get(pos) : null;
    }

    /**
     * The word as the keyboard's shift mode writes it: 1 (shifted) and 5 (auto-shifted) capitalize
     * the first letter, 3 (shift locked) upper-cases all of it, anything else keeps it.
     */
    public String getWordWithShiftMode(final int pos, final int shiftMode) {
        final SuggestedWordInfo info = getSuggestedWordInfo(pos);
        return info == null ? null : applyShiftMode(info.mWord, shiftMode);
    }

    public String getAppendingWordWithShiftMode(final int pos, final int shiftMode) {
        final SuggestedWordInfo info = getSuggestedWordInfo(pos);
        return info == null ? null : applyShiftMode(info.getWordsForAppending(), shiftMode);
    }

    /**
     * The word the user typed when the suggestion at pos was made, or null.
     */
    public String getTypedWord(final int pos) {
        final SuggestedWordInfo info = getSuggestedWordInfo(pos);
        return info == null ? null : info.mTypedWord;
    }

    private static String applyShiftMode(final String word, final int shiftMode) {
        if (TextUtils.isEmpty(word)) {
            return word;
        }
        if (shiftMode == 3) {
            return word.toUpperCase();
        }
        if (shiftMode == 1 || shiftMode == 5) {
            final int first = word.codePointAt(0);
            return new StringBuilder().appendCodePoint(Character.toUpperCase(first))
                    .append(word.substring(Character.charCount(first))).toString();
        }
        return word;
    }

    public static ArrayList<SuggestedWordInfo> getFromApplicationSpecifiedCompletions(
            final CompletionInfo[] infos) {
        final ArrayList<SuggestedWordInfo> result = new ArrayList<>();
        if (infos == null) {
            return result;
        }
        for (final CompletionInfo info : infos) {
            if (info != null && info.getText() != null) {
                result.add(new SuggestedWordInfo(info.getText().toString(),
                        Character.codePointCount(info.getText(), 0, info.getText().length()), Integer.MAX_VALUE,
                        SuggestedWordInfo.KIND_APP_DEFINED, null, 0, 0));
            }
        }
        return result;
    }

    /**
     * One suggestion.
     */
    public static class SuggestedWordInfo {
        public static final int KIND_COMPLETION = 0;
        public static final int KIND_CORRECTION = 1;
        public static final int KIND_PREDICTION = 2;
        public static final int KIND_SHORTCUT = 3;
        public static final int KIND_EMOJI = 4;
        public static final int KIND_TYPED = 5;
        public static final int KIND_APP_DEFINED = 6;

        public final String mWord;
        public final int mCodePointCount;
        public final int mScore;
        public final int mKind;
        // What the user had typed when this was suggested, shown faded; null when nothing.
        public final String mTypedWord;
        // Where in mWord the text to insert starts: the words before it are already written.
        public final int mAppendingStart;
        // True for the word the dictionary would auto-correct the typed word to.
        public boolean mIsCorrectedWord;
        // For emoji: replace the keyword they were found by, or append after it.
        public boolean mForceReplace;
        public boolean mShouldAppend;
        public String mSearchedKeyword;
        public String mFoundKeyword;

        public SuggestedWordInfo(final String word) {
            this(word, word.codePointCount(0, word.length()), Integer.MAX_VALUE, KIND_TYPED, null, 0, 0);
        }

        /**
         * @param corrected 1 marks the word the typed word is auto-corrected to
         */
        public SuggestedWordInfo(final String word, final int codePointCount, final int score,
                                 final int kind, final String typedWord, final int appendingStart,
                                 final int corrected) {
            mWord = word;
            mCodePointCount = codePointCount;
            mScore = score;
            mKind = kind;
            mTypedWord = typedWord;
            mAppendingStart = appendingStart;
            mIsCorrectedWord = corrected == 1;
        }

        public String getWordsForAppending() {
            return mAppendingStart > 0 && mAppendingStart <= mWord.length()
                    ? mWord.substring(mAppendingStart) : mWord;
        }

        public String getTypedWordForDisplaying() {
            return mTypedWord;
        }

        @Override
        public String toString() {
            return mWord;
        }

        /**
         * Keeps the first of entries with the same word.
         */
        public static void removeDups(final List<SuggestedWordInfo> candidates) {
            for (int i = 0; i < candidates.size(); i++) {
                removeWord(candidates.get(i).mWord, candidates, i + 1);
            }
        }

        /**
         * Removes the typed word, then the repeated entries.
         */
        public static void removeDups(final String typedWord, final List<SuggestedWordInfo> candidates) {
            if (!TextUtils.isEmpty(typedWord)) {
                removeWord(typedWord, candidates, 0);
            }
            removeDups(candidates);
        }

        private static void removeWord(final String word, final List<SuggestedWordInfo> candidates,
                                       final int from) {
            for (int j = candidates.size() - 1; j >= from; j--) {
                if (TextUtils.equals(word, candidates.get(j).mWord)) {
                    candidates.remove(j);
                }
            }
        }
    }
}
