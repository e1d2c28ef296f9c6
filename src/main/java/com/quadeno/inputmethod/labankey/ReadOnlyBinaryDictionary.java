/*
 * Wraps a non-updatable BinaryDictionary, built with isUpdatable false, and forwards lookups to it
 * under a ReentrantReadWriteLock. Lookups only try the read lock and never wait; when it is
 * unavailable they return a fallback: null for suggestion lists and corrections, false for boolean
 * checks, -1 for frequencies, and nothing for emoji feedback. close takes the write lock and waits
 * for running lookups to release their read locks before the dictionary is closed. The three
 * constructors differ only in how the dictionary's regions inside the file are located.
 */
package com.quadeno.inputmethod.labankey;

import com.android.inputmethod.keyboard.ProximityInfo;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A class to read and use only static dictionaries like the main dictionary.
 */
public final class ReadOnlyBinaryDictionary extends Dictionary {
    /**
     * The wrapped dictionary, created once in the constructor; every delegated call and close goes
     * through it, and being public it can also be reached without the lock.
     */
    final public BinaryDictionary mBinaryDictionary;
    /**
     * Lookups share the read side, so several may run at once; only close takes the write side,
     * which excludes all readers.
     */
    final private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * The offset and length locate the main dictionary inside filename, and the prefix dictionary
     * and its index are each passed as their own offset/size pair to the same BinaryDictionary
     * constructor.
     */
    public ReadOnlyBinaryDictionary(final String filename, final long offset, final long length,
                                    final long prefixDictOffset, final long prefixDictSize,
                                    final long prefixDictIndexOffset, final long prefixDictIndexSize, final boolean useFullEditDistance, final Locale locale,
                                    final String dictType) {
        super(dictType);
        mBinaryDictionary = new BinaryDictionary(filename, offset, length, prefixDictOffset, prefixDictSize,
                prefixDictIndexOffset, prefixDictIndexSize, useFullEditDistance, locale, dictType, false /* isUpdatable */);
    }

    /**
     * Simplest layout: one region of the file given by offset and length, with no prefix
     * dictionary.
     */
    public ReadOnlyBinaryDictionary(final String filename, final long offset, final long length,
                                    boolean useFullEditDistance, final Locale locale, final String dictType) {
        super(dictType);
        mBinaryDictionary = new BinaryDictionary(filename, offset, length, useFullEditDistance, locale, dictType, false /* isUpdatable */);
    }

    // for version 4
    public ReadOnlyBinaryDictionary(final String filename,
                                    final long prefixDictOffset, final long prefixDictSize,
                                    final long prefixDictIndexOffset, final long prefixDictIndexSize,
                                    final long mainDictVer4TrieOffset, final long mainDictVer4TrieSize,
                                    final long mainDictVer4HeaderOffset, final long mainDictVer4HeaderSize,
                                    final long mainDictVer4FreqOffset, final long mainDictVer4FreqSize,
                                    final long mainDictVer4TerminalAddressTableOffset, final long mainDictVer4TerminalAddressTableSize,
                                    final long mainDictVer4BigramOffset, final long mainDictVer4BigramSize,
                                    final long mainDictVer4BigramLookupTableOffset, final long mainDictVer4BigramLookupTableSize,
                                    final long mainDictVer4BigramContentTableOffset, final long mainDictVer4BigramContentTableSize,
                                    final long mainDictVer4ShortcutOffset, final long mainDictVer4ShortcutSize,
                                    final long mainDictVer4ShortcutLookupTableOffset, final long mainDictVer4ShortcutLookupTableSize,
                                    final long mainDictVer4ShortcutContentTableOffset, final long mainDictVer4ShortcutContentTableSize,
                                    boolean useFullEditDistance, final Locale locale, final String dictType) {
        super(dictType);
        // Each table of the split layout is handed over as an offset/size pair, unchanged and in
        // the same order as received, so the parameter order here must match BinaryDictionary's.
        mBinaryDictionary = new BinaryDictionary(filename,
                prefixDictOffset, prefixDictSize,
                prefixDictIndexOffset, prefixDictIndexSize,
                mainDictVer4TrieOffset, mainDictVer4TrieSize,
                mainDictVer4HeaderOffset, mainDictVer4HeaderSize,
                mainDictVer4FreqOffset, mainDictVer4FreqSize,
                mainDictVer4TerminalAddressTableOffset, mainDictVer4TerminalAddressTableSize,
                mainDictVer4BigramOffset, mainDictVer4BigramSize,
                mainDictVer4BigramLookupTableOffset, mainDictVer4BigramLookupTableSize,
                mainDictVer4BigramContentTableOffset, mainDictVer4BigramContentTableSize,
                mainDictVer4ShortcutOffset, mainDictVer4ShortcutSize,
                mainDictVer4ShortcutLookupTableOffset, mainDictVer4ShortcutLookupTableSize,
                mainDictVer4ShortcutContentTableOffset, mainDictVer4ShortcutContentTableSize,

                useFullEditDistance, locale, dictType, false /* isUpdatable */);
    }

    /**
     * Takes no lock, so it can run while close is in progress; isValidNgram and isValidUnigram
     * also call it from inside their read lock.
     */
    public boolean isValidDictionary() {
        return mBinaryDictionary.isValidDictionary();
    }

    /**
     * Searches for suggestions for the passed context.
     * It returns a list of suggestions as a result, or null if the dictionary is busy.
     */
    @Override
    public ArrayList<SuggestedWordInfo> getSuggestions(final TaskSync taskSync, final WordComposer wordComposer,
                                                       final PrevWordsInfo prevWordsInfo, final ProximityInfo proximityInfo,
                                                       final SettingsValuesForSuggestion settingsValuesForSuggestion,
                                                       final int sessionId, final float[] inOutLanguageWeight,
                                                       final boolean commitPoint,
                                                       final long englishDictionary) {
        // The read lock's tryLock returns at once, and it fails only while another thread holds
        // the write lock, which only close takes. In that case the caller gets null instead of
        // blocking the input thread.
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.getSuggestions(taskSync, wordComposer, prevWordsInfo, proximityInfo,
                        settingsValuesForSuggestion, sessionId,inOutLanguageWeight, commitPoint, englishDictionary);
            } finally {
                // Releasing in finally matters: if the dictionary call threw and the read lock
                // stayed held, close would block forever on the write lock.
                mLock.readLock().unlock();
            }
        }
        return null;
    }

    /**
     * Searches for emoji for the passed context.
     * It returns a list of suggestions as a result.
     */
    @Override
    public ArrayList<SuggestedWordInfo> getEmojiSuggestions(final String input, final PrevWordsInfo prevWordsInfo,
                                                            final CharSequence[] labels,
                                                            final ProximityInfo proximityInfo,
                                                            final SettingsValuesForSuggestion settingsValuesForSuggestion,
                                                            final int sessionId, final float[] inOutLanguageWeight,
                                                            final boolean commitPoint) {
        // Like getSuggestions, this and the other emoji and search calls below only tryLock the
        // read lock and give up when it is not available.
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.getEmojiSuggestions(input, prevWordsInfo, labels, proximityInfo, settingsValuesForSuggestion, sessionId,
                        inOutLanguageWeight, commitPoint);
            } finally {
                mLock.readLock().unlock();
            }
        }
        return null;
    }

    /**
     * Same locking pattern as getEmojiSuggestions, but this search takes only the typed word and
     * no previous-words context, and it returns null when the lock is unavailable.
     */
    public ArrayList<SuggestedWordInfo> searchEmoji(final String word, final ProximityInfo proximityInfo,
                                                    final SettingsValuesForSuggestion settingsValuesForSuggestion,
                                                    final int sessionId, final float[] inOutLanguageWeight,
                                                    final boolean commitPoint) {
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.searchEmoji(word, proximityInfo, settingsValuesForSuggestion, sessionId,
                        inOutLanguageWeight, commitPoint);
            } finally {
                mLock.readLock().unlock();
            }
        }
        return null;
    }

    /**
     * Unlike searchEmoji, this search also receives the previous-words context; it returns null
     * when the lock cannot be taken.
     */
    public ArrayList<SuggestedWordInfo> searchYoutube(final String word, final PrevWordsInfo prevWordsInfo, ProximityInfo proximityInfo,
                                                      final SettingsValuesForSuggestion settingsValuesForSuggestion,
                                                      final int sessionId, final float[] inOutLanguageWeight, final boolean commitPoint) {
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.searchYoutube(word, prevWordsInfo, proximityInfo, settingsValuesForSuggestion, sessionId,
                        inOutLanguageWeight, commitPoint);
            } finally {
                mLock.readLock().unlock();
            }
        }
        return null;
    }

    public void feedbackPickedEmoji(int[] codePoints) {
        // When the lock is unavailable the picked emoji is dropped silently; the caller gets no
        // signal that the feedback was not recorded.
        if (mLock.readLock().tryLock()) {
            try {
                mBinaryDictionary.feedbackPickedEmoji(codePoints);
            } finally {
                mLock.readLock().unlock();
            }
        }
    }

    @Override
    public SuggestedWordInfo getCorrection(final WordComposer wordComposer,
                                           final PrevWordsInfo prevWordsInfo,
                                           final ProximityInfo proximityInfo,
                                           final SettingsValuesForSuggestion settingsValuesForSuggestion,
                                           final int sessionId, final float[] inOutLanguageWeight,
                                           final int correctionLevel,
                                           final int inputMethod, final int enhancedTelex,
                                           final int modernStyle,
                                           final int spellCheckOn, final int quickPrefix,
                                           final int quickSuffix,
                                           final long englishDictionary,
                                           final long userHistoryDictionary,
                                           final long baseCharDictionaryNativeDict) {
        // All correction settings and the three native dictionary handles are passed through
        // untouched; null is returned when the lock is unavailable, the same as for a dictionary
        // that gave no answer.
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.getCorrection(wordComposer, prevWordsInfo, proximityInfo,
                        settingsValuesForSuggestion, sessionId, inOutLanguageWeight, correctionLevel,
                        inputMethod, enhancedTelex, modernStyle, spellCheckOn, quickPrefix, quickSuffix,
                        englishDictionary, userHistoryDictionary, baseCharDictionaryNativeDict);
            } finally {
                mLock.readLock().unlock();
            }
        }
        return null;
    }

    @Override
    public boolean isInDictionary(final String word) {
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.isInDictionary(word);
            } finally {
                mLock.readLock().unlock();
            }
        }
        // Returning false while locked means callers cannot tell a missing word from a dictionary
        // that is being closed.
        return false;
    }

    @Override
    public boolean shouldAutoCommit(final SuggestedWordInfo candidate) {
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.shouldAutoCommit(candidate);
            } finally {
                mLock.readLock().unlock();
            }
        }
        return false;
    }

    @Override
    public int getFrequency(final String word) {
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.getFrequency(word);
            } finally {
                mLock.readLock().unlock();
            }
        }
        // -1 stands for "no frequency available" both when the lock fails and wherever the
        // dictionary itself returns it.
        return -1;
    }

    @Override
    public int getMaxFrequencyOfExactMatches(final String word) {
        if (mLock.readLock().tryLock()) {
            try {
                return mBinaryDictionary.getMaxFrequencyOfExactMatches(word);
            } finally {
                mLock.readLock().unlock();
            }
        }
        // Same -1 fallback as getFrequency when the read lock cannot be taken.
        return -1;
    }

    @Override
    public void close() {
        // Uses a blocking lock rather than tryLock, so closing waits until every lookup that
        // already holds the read lock has finished.
        mLock.writeLock().lock();
        try {
            mBinaryDictionary.close();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    @Override
    public boolean isValidNgram(PrevWordsInfo prevWordsInfo, String ngram) {
        if (mLock.readLock().tryLock()) {
            try {
                // The short-circuit order means isValidNgram is reached only when the field is set
                // and the dictionary reports itself valid; otherwise the result is false.
                return mBinaryDictionary != null && isValidDictionary() && mBinaryDictionary.isValidNgram(prevWordsInfo, ngram);
            } finally {
                mLock.readLock().unlock();
            }
        }
        return false;
    }

    @Override
    public boolean isValidUnigram(String unigram) {
        if (mLock.readLock().tryLock()) {
            try {
                // Same guard chain as isValidNgram, applied to a single word.
                return mBinaryDictionary != null && isValidDictionary() && mBinaryDictionary.isValidUnigram(unigram);
            } finally {
                mLock.readLock().unlock();
            }
        }
        return false;
    }

    /**
     * Exposes the native handle for use by other code; -1 marks an invalid dictionary. Unlike the
     * lookups it takes no lock.
     */
    public long getNativeDict() {
        if (mBinaryDictionary != null && mBinaryDictionary.isValidDictionary())
            return mBinaryDictionary.getNativeDictionary();
        return -1;
    }
}
