package com.quadeno.inputmethod.labankey;

/**
 * The words typed before the current one, the nearest first, as a dictionary lookup context.
 */
public class PrevWordsInfo {
    /**
     * One previous word.
     */
    public static class WordInfo {
        public final String mWord;

        public WordInfo(final String word) {
            mWord = word;
        }
    }

    // mPrevWordsInfo[0] is the word right before the current one.
    public final WordInfo[] mPrevWordsInfo;

    public PrevWordsInfo(final WordInfo... prevWordsInfo) {
        mPrevWordsInfo = prevWordsInfo;
    }

    /**
     * The n-th previous word (1 is the nearest), or null when there is none.
     */
    public String getNthPrevWord(final int n) {
        if (mPrevWordsInfo == null || n < 1 || n > mPrevWordsInfo.length
                || mPrevWordsInfo[n - 1] == null) {
            return null;
        }
        return mPrevWordsInfo[n - 1].mWord;
    }
}
