package com.quadeno.inputmethod.labankey;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;

import java.util.Arrays;

/**
 * The word being composed: the text typed so far, the key code and touch point of each key that
 * typed it, and what the dictionaries need to know about it (caps, digits, trailing quotes, the
 * auto-correction on offer). VietComposer extends it with the Vietnamese engine.
 */
public class WordComposer {
    /** Codes are kept for this many keys; getCodeAt answers -1 past it. */
    private static final int MAX_WORD_LENGTH = 48;

    /** LatinIME's commit type for a word the auto-correction decided. */
    private static final int COMMIT_TYPE_DECIDED_WORD = 2;

    /** Shift modes of LatinIME.getActualCapsMode: shifted once, by hand or automatically. */
    private static final int CAPS_MODE_MANUAL_SHIFTED = 1;
    private static final int CAPS_MODE_AUTO_SHIFTED = 5;
    /** Shift locked, by hand or by the editor's all-caps mode. */
    private static final int CAPS_MODE_MANUAL_SHIFT_LOCKED = 3;
    private static final int CAPS_MODE_AUTO_SHIFT_LOCKED = 7;

    protected int[] mPrimaryKeyCodes;
    protected final InputPointers mInputPointers = new InputPointers(MAX_WORD_LENGTH);
    protected final StringBuilder mTypedWord;
    protected CharSequence mAutoCorrection;
    protected int mCapsCount;
    protected int mDigitsCount;
    protected int mTrailingSingleQuotesCount;
    protected boolean mIsFirstCharCapitalized;
    protected boolean mIsBatchMode;
    protected boolean mIsResumed;

    private int mCodePointSize;
    private int mCapitalizedMode;

    public WordComposer() {
        mPrimaryKeyCodes = new int[MAX_WORD_LENGTH];
        mTypedWord = new StringBuilder(MAX_WORD_LENGTH);
        mAutoCorrection = null;
        mIsResumed = false;
        mIsBatchMode = false;
        refreshSize();
    }

    public WordComposer(final WordComposer source) {
        mPrimaryKeyCodes = Arrays.copyOf(source.mPrimaryKeyCodes, source.mPrimaryKeyCodes.length);
        mTypedWord = new StringBuilder(source.mTypedWord);
        mInputPointers.set(source.mInputPointers);
        mAutoCorrection = source.mAutoCorrection;
        mCapsCount = source.mCapsCount;
        mDigitsCount = source.mDigitsCount;
        mTrailingSingleQuotesCount = source.mTrailingSingleQuotesCount;
        mIsFirstCharCapitalized = source.mIsFirstCharCapitalized;
        mIsBatchMode = source.mIsBatchMode;
        mIsResumed = source.mIsResumed;
        mCapitalizedMode = source.mCapitalizedMode;
        refreshSize();
    }

    /**
     * Clear out the keys registered so far.
     */
    public void reset() {
        mTypedWord.setLength(0);
        mInputPointers.reset();
        mAutoCorrection = null;
        mCapsCount = 0;
        mDigitsCount = 0;
        mTrailingSingleQuotesCount = 0;
        mIsFirstCharCapitalized = false;
        mIsBatchMode = false;
        mIsResumed = false;
        mCapitalizedMode = 0;
        refreshSize();
    }

    /**
     * Recounts the code points of the typed word, after it was changed in place.
     */
    public final void refreshSize() {
        mCodePointSize = mTypedWord.codePointCount(0, mTypedWord.length());
    }

    /**
     * Number of code points in the typed word.
     */
    public final int size() {
        return mCodePointSize;
    }

    public final boolean isComposingWord() {
        return size() > 0;
    }

    /**
     * The code of the key that typed the character at index, or -1 past the keys kept.
     */
    public int getCodeAt(final int index) {
        if (index >= mPrimaryKeyCodes.length) {
            return -1;
        }
        return mPrimaryKeyCodes[index];
    }

    /**
     * Whether the first character is a capital; every later character keeps the answer given for
     * the first.
     */
    protected static boolean isFirstCharCapitalized(final int index, final int codePoint,
            final boolean previous) {
        if (index == 0) {
            return Character.isUpperCase(codePoint);
        }
        return previous;
    }

    /**
     * Adds a key to the word. A passthrough key is one no engine should transform; here every key
     * is kept as typed.
     */
    public void add(final int primaryCode, final int keyX, final int keyY, boolean passthrough) {
        final int newIndex = size();
        mTypedWord.appendCodePoint(primaryCode);
        refreshSize();
        if (newIndex < mPrimaryKeyCodes.length) {
            mPrimaryKeyCodes[newIndex] = primaryCode;
        }
        // A gesture's points came whole with setBatchInputPointers.
        if (!mIsBatchMode) {
            mInputPointers.addPointer(newIndex, keyX, keyY, 0, 0);
        }
        mIsFirstCharCapitalized = isFirstCharCapitalized(newIndex, primaryCode,
                mIsFirstCharCapitalized);
        if (Character.isUpperCase(primaryCode)) {
            mCapsCount++;
        }
        if (Character.isDigit(primaryCode)) {
            mDigitsCount++;
        }
        if ('\'' == primaryCode) {
            ++mTrailingSingleQuotesCount;
        } else {
            mTrailingSingleQuotesCount = 0;
        }
        mAutoCorrection = null;
    }

    /**
     * Delete the last code point of the word.
     */
    public void deleteLast() {
        final int size = size();
        if (size > 0) {
            final int length = mTypedWord.length();
            final int codePoint = mTypedWord.codePointBefore(length);
            mTypedWord.delete(length - Character.charCount(codePoint), length);
            refreshSize();
            if (mInputPointers.getPointerSize() > size()) {
                mInputPointers.setLength(size());
            }
            if (Character.isUpperCase(codePoint)) {
                mCapsCount--;
            }
            if (Character.isDigit(codePoint)) {
                mDigitsCount--;
            }
            if (mTrailingSingleQuotesCount > 0) {
                --mTrailingSingleQuotesCount;
            } else {
                // The quotes now at the end were followed by the deleted character: count them.
                int i = mTypedWord.length();
                while (i > 0 && mTypedWord.charAt(i - 1) == '\'') {
                    ++mTrailingSingleQuotesCount;
                    --i;
                }
            }
        }
        if (size() == 0) {
            mIsFirstCharCapitalized = false;
        }
        mAutoCorrection = null;
    }

    /**
     * Ends the word before it is committed. Plain typing has nothing pending, so the word stays as
     * typed; VietComposer lets its engine finish the word here.
     */
    public void finishWord() {
    }

    /**
     * Returns the word as a String.
     */
    public String getTypedWord() {
        return mTypedWord.toString();
    }

    public boolean isFirstCharCapitalized() {
        return mIsFirstCharCapitalized;
    }

    public int trailingSingleQuotesCount() {
        return mTrailingSingleQuotesCount;
    }

    /**
     * Every letter a capital: for one character, whether shift was locked when it was typed.
     */
    public boolean isAllUpperCase() {
        if (size() <= 1) {
            return mCapitalizedMode == CAPS_MODE_AUTO_SHIFT_LOCKED
                    || mCapitalizedMode == CAPS_MODE_MANUAL_SHIFT_LOCKED;
        }
        return mCapsCount == size();
    }

    /**
     * The word was begun with shift on but not locked.
     */
    public boolean wasShiftedNoLock() {
        return mCapitalizedMode == CAPS_MODE_AUTO_SHIFTED
                || mCapitalizedMode == CAPS_MODE_MANUAL_SHIFTED;
    }

    /**
     * More than one capital letter in the word.
     */
    public boolean isMostlyCaps() {
        return mCapsCount > 1;
    }

    public boolean hasDigits() {
        return mDigitsCount > 0;
    }

    /**
     * Saves the shift mode at the first letter (LatinIME.getActualCapsMode).
     */
    public void setCapitalizedModeAtStartComposingTime(final int mode) {
        mCapitalizedMode = mode;
    }

    public void setAutoCorrection(final CharSequence correction) {
        mAutoCorrection = correction;
    }

    public CharSequence getAutoCorrectionOrNull() {
        return mAutoCorrection;
    }

    /**
     * Takes the touch points of a gesture; the word it typed follows with setBatchInputWord.
     */
    public void setBatchInputPointers(final InputPointers batchPointers) {
        mInputPointers.set(batchPointers);
        mIsBatchMode = true;
    }

    /**
     * Takes the word a gesture typed; its characters stand for the keys. The gesture's points
     * stay.
     */
    public void setBatchInputWord(final String word) {
        mIsBatchMode = true;
        mTypedWord.setLength(0);
        mAutoCorrection = null;
        mCapsCount = 0;
        mDigitsCount = 0;
        mTrailingSingleQuotesCount = 0;
        final int length = word.length();
        for (int i = 0, index = 0; i < length; i += Character.charCount(word.codePointAt(i)),
                ++index) {
            final int codePoint = word.codePointAt(i);
            if (index < mPrimaryKeyCodes.length) {
                mPrimaryKeyCodes[index] = codePoint;
            }
            if (Character.isUpperCase(codePoint)) {
                mCapsCount++;
            }
            if (Character.isDigit(codePoint)) {
                mDigitsCount++;
            }
        }
        mTypedWord.append(word);
        refreshSize();
        mIsFirstCharCapitalized = size() > 0 && Character.isUpperCase(mTypedWord.codePointAt(0));
    }

    public boolean isBatchMode() {
        return mIsBatchMode;
    }

    /**
     * Applies a drawn gesture to the word. Plain words have no marks to draw, so nothing changes.
     */
    public boolean processGesture(final String gestureName) {
        return false;
    }

    /**
     * Whether the word may be shown as composing text while suggestions are off. A plain word
     * leans on the suggestions; VietComposer's engine shows the word itself.
     */
    public boolean canComposeWithoutSuggestion() {
        return false;
    }

    /**
     * Commits the word: returns what a later revert needs and starts a new word. Only a word the
     * auto-correction decided can be reverted.
     */
    public LastComposedWord commitWord(final int type, final String committedWord,
            final String separatorString, final CharSequence prevWord) {
        final int[] primaryKeyCodes = mPrimaryKeyCodes;
        mPrimaryKeyCodes = new int[MAX_WORD_LENGTH];
        final InputPointers inputPointers = new InputPointers(MAX_WORD_LENGTH);
        inputPointers.set(mInputPointers);
        final LastComposedWord lastComposedWord = new LastComposedWord(primaryKeyCodes,
                inputPointers, mTypedWord.toString(), committedWord, separatorString);
        if (type != COMMIT_TYPE_DECIDED_WORD) {
            lastComposedWord.deactivate();
        }
        reset();
        return lastComposedWord;
    }

    /**
     * Starts composing the given text again, as if each letter had been typed on its key (at the
     * key's centre, or at -1,-1 when no key of the keyboard types it).
     */
    public void setComposingWord(final CharSequence word, final Keyboard keyboard) {
        reset();
        final String text = word.toString();
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            final int codePoint = text.codePointAt(i);
            final Key key = keyboard == null ? null : keyboard.getKey(codePoint);
            if (key == null) {
                add(codePoint, -1, -1, false);
            } else {
                add(codePoint, key.mX + key.mWidth / 2, key.mY + key.mHeight / 2, false);
            }
        }
    }

    /**
     * Composes the last committed word again, as it was typed.
     */
    public void resumeSuggestionOnLastComposedWord(final LastComposedWord lastComposedWord) {
        mPrimaryKeyCodes = lastComposedWord.mPrimaryKeyCodes;
        mInputPointers.set(lastComposedWord.mInputPointers);
        mTypedWord.setLength(0);
        mTypedWord.append(lastComposedWord.mTypedWord);
        refreshSize();
        mAutoCorrection = null;
        mIsResumed = true;
    }
}
