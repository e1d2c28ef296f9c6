package com.quadeno.inputmethod.labankey;

import android.text.TextUtils;

/**
 * The word most recently committed from a WordComposer: what was typed, what went into the
 * editor, and the separator after it, kept so that a backspace can revert an auto-correction.
 */
public final class LastComposedWord {
    /**
     * Stands for "no word to revert". LatinIME sets its correction flags on this shared instance,
     * so they are fields rather than constants.
     */
    public static final LastComposedWord NOT_A_COMPOSED_WORD =
            new LastComposedWord(new int[0], new InputPointers(0), "", "", "");

    public final int[] mPrimaryKeyCodes;
    public final InputPointers mInputPointers;
    public final String mTypedWord;
    public final String mCommittedWord;
    public final String mSeparatorString;

    /** The user undid an auto-correction, which was therefore wrong. */
    public boolean mIsCorrectionWrong;
    /** The typed word that replaced a wrong correction may now be learnt. */
    public boolean mIsReadyToLearnAutoCorrectionTypedWord;
    /** The typed word the wrong correction had replaced. */
    public String mWrongCorrectedWord;

    private boolean mActive;

    public LastComposedWord(final int[] primaryKeyCodes, final InputPointers inputPointers,
            final String typedWord, final String committedWord, final String separatorString) {
        mPrimaryKeyCodes = primaryKeyCodes;
        mInputPointers = inputPointers;
        mTypedWord = typedWord;
        mCommittedWord = committedWord;
        mSeparatorString = separatorString;
        mActive = true;
    }

    /**
     * Called once anything else happens after the commit: from then on the commit is final.
     */
    public void deactivate() {
        mActive = false;
    }

    /**
     * A commit can be reverted while it is still the last thing done and it put something other
     * than the typed word into the editor.
     */
    public boolean canRevertCommit() {
        return mActive && !TextUtils.isEmpty(mCommittedWord)
                && !TextUtils.equals(mTypedWord, mCommittedWord);
    }

    /**
     * The number of characters the separator took in the editor; none for a missing separator.
     */
    public static int getSeparatorLength(final String separatorString) {
        return separatorString == null ? 0 : separatorString.length();
    }
}
