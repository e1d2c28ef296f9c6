/*
 * Keeps the word being typed while a native Vietnamese input engine rewrites it key by key. Each
 * added key goes to VietIme; when the engine reports it handled the key, the whole typed word is
 * replaced by the engine's output, otherwise the raw code point is appended. A second WordComposer
 * receives the same raw keys so the unconverted input is kept alongside. The engine's buffer is
 * static and shared across instances, so resets here also reset it.
 */
package com.quadeno.labankey;

import com.quadeno.inputmethod.labankey.LastComposedWord;
import com.quadeno.inputmethod.labankey.WordComposer;

/**
 * A place to store the currently composing word with information such as adjacent key codes as well
 */
public final class VietComposer extends WordComposer {
    /**
     * Mirror of the raw keystrokes before conversion; after a delete it is rebuilt from the
     * converted word instead.
     */
    public WordComposer mPreProcessedWordComposer;

    public VietComposer() {
        mPreProcessedWordComposer = new WordComposer();
    }

    /**
     * Copies the typed word from source but clears the shared engine buffer and all pointer
     * coordinates; the raw-key mirror is copied only when source is itself a VietComposer.
     */
    public VietComposer(final WordComposer source) {
        super(source);

        VietIme.resetBuffer();
        resetInputPointers();

        if (source instanceof VietComposer)
            mPreProcessedWordComposer = new WordComposer(((VietComposer) source).mPreProcessedWordComposer);
        else
            mPreProcessedWordComposer = new WordComposer();
    }

    @Override
    public void reset() {
        super.reset();
        VietIme.resetBuffer();
        mPreProcessedWordComposer.reset();
    }

    private void resetInputPointers() {
        mInputPointers.setLength(0);
        final int[] xCoordinates = mInputPointers.getXCoordinates();
        final int[] yCoordinates = mInputPointers.getYCoordinates();
        final int length = xCoordinates.length;
        for (int i = 0; i < length; ++i) {
            xCoordinates[i] = -1;
            yCoordinates[i] = -1;
        }
    }

    @Override
    public int getCodeAt(int index) {
        int result;

        // Indexes at or past MAX_WORD_LENGTH return -1 without reading the word; printable
        // characters (code 32 and up) come back lowercased, control codes unchanged.
        if (index >= VietIme.MAX_WORD_LENGTH)
            result = -1;
        else {
            result = mTypedWord.charAt(index);

            if (result >= 32) {
                result = Character.toLowerCase((char) result);
            }
        }

        return result;
    }

    @Override
    public void add(final int primaryCode, final int keyX, final int keyY, boolean passthrough) {
        final int oldSize = size();

        int coded = 0;
        // coded stays 0 for passthrough keys, so they always take the append branch below.
        if (passthrough) {
            VietIme.pass(primaryCode);
        } else {
            coded = VietIme.process(primaryCode);
        }

        if (coded != 0) {
            // input key is processed
            mTypedWord.setLength(0);
            mTypedWord.append(VietIme.getProcessedString());
        } else {
            // Caps, digit and quote counters are updated only for appended keys; when the engine
            // rewrites the word they are not recounted.
            mTypedWord.appendCodePoint(primaryCode);
            if (Character.isUpperCase(primaryCode))
                mCapsCount++;

            if (Character.isDigit(primaryCode))
                mDigitsCount++;

            if ('\'' == primaryCode)
                ++mTrailingSingleQuotesCount;
            else
                mTrailingSingleQuotesCount = 0;
        }

        refreshSize();
        // A pointer is recorded only when the word grew by exactly one position. Example: with 3
        // characters, a key the engine folds into the existing text leaves the size at 3, so
        // newIndex is 2, not oldSize 3, and no pointer is added.
        final int newIndex = size() - 1;
        int codePoint = mTypedWord.codePointAt(newIndex);
        mIsFirstCharCapitalized = isFirstCharCapitalized(newIndex, codePoint, mIsFirstCharCapitalized);
        mAutoCorrection = null;
        if (newIndex == oldSize && !mIsBatchMode) {
            mInputPointers.addPointer(newIndex, keyX, keyY, 0, 0);
        }

        mPreProcessedWordComposer.add(primaryCode, keyX, keyY, passthrough);
    }

    @Override
    public boolean processGesture(String gestureName) {
        boolean ret = false;

        Integer value = VietIme.getGestureCommand(gestureName);

        if (value != null) {
            int coded = VietIme.sendCommand(value);

            if (coded != 0) {
                // input key is processed
                mTypedWord.setLength(0);
                mTypedWord.append(VietIme.getProcessedString());
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void finishWord() {
        // The space goes through the engine and its output ends with that space, which is cut off.
        // Example: output of length 5 keeps its first 4 characters, which also become
        // mAutoCorrection.
        if (VietIme.process(' ') != 0) {
            String w = VietIme.getProcessedString();
            int len = w.length();

            if (len > 1) { // processed word followed by the trailing space
                mTypedWord.setLength(0);
                mTypedWord.append(w, 0, len - 1);
                refreshSize();
                mAutoCorrection = mTypedWord;
            }
        }

        // The buffer is cleared whether or not the engine changed anything, so the next word
        // starts from an empty engine state.
        VietIme.resetBuffer();
        mPreProcessedWordComposer.finishWord();
    }

    @Override
    public void deleteLast() {
        final int size = size();
        if (size > 0) {
            int codePoint;
            int len = mTypedWord.length();
            // Caps and digit counts are adjusted from the last code point before the engine acts,
            // even if the engine then rewrites more than that character.
            codePoint = mTypedWord.codePointBefore(len);
            if (Character.isUpperCase(codePoint))
                mCapsCount--;

            if (Character.isDigit(codePoint))
                mDigitsCount--;

            final int coded = VietIme.processBackspace();

            if (coded > 0) {
                // input key is processed
                mTypedWord.setLength(0);
                mTypedWord.append(VietIme.getProcessedString());
            } else {

                // A supplementary code point spans two chars, so both are removed.
                if (Character.isSupplementaryCodePoint(codePoint))
                    mTypedWord.delete(len - 2, len);
                else
                    mTypedWord.deleteCharAt(len - 1);
            }

            refreshSize();
        }

        if (size() == 0)
            mIsFirstCharCapitalized = false;

        mAutoCorrection = null;

        // Rebuilt from this composer's current, converted state rather than by removing one raw
        // key.
        mPreProcessedWordComposer = new WordComposer(this);
    }

    /**
     * These overrides report fixed values instead of the counters kept in add, so callers see no
     * digits, no trailing quotes and no caps state.
     */
    @Override
    public boolean hasDigits() {
        return false;
    }

    @Override
    public int trailingSingleQuotesCount() {
        return 0;
    }

    @Override
    public boolean isAllUpperCase() {
        return false;
    }

    @Override
    public boolean wasShiftedNoLock() {
        return false;
    }

    @Override
    public boolean isMostlyCaps() {
        return false;
    }

    /**
     * Restores the last committed word and pointers directly; nothing is sent to the native
     * engine, so its buffer is not refilled here.
     */
    @Override
    public void resumeSuggestionOnLastComposedWord(final LastComposedWord lastComposedWord) {
        mPrimaryKeyCodes = lastComposedWord.mPrimaryKeyCodes;
        mInputPointers.set(lastComposedWord.mInputPointers);
        mTypedWord.setLength(0);
        mTypedWord.append(lastComposedWord.mTypedWord);
        refreshSize();
        mAutoCorrection = null;
        mIsResumed = true;
    }

    @Override
    public boolean isBatchMode() {
        return mIsBatchMode;
    }

    @Override
    public boolean canComposeWithoutSuggestion() {
        return true;
    }
}
