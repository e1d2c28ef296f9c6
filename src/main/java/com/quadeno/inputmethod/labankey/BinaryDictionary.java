package com.quadeno.inputmethod.labankey;

import android.text.TextUtils;

import com.android.inputmethod.keyboard.ProximityInfo;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A dictionary of the native engine libjni_labanime (loaded by LabanKeyApp), read from a file in
 * the format of docs/dictionary-format.md. An updatable one (user history, shortcuts) starts empty
 * when its file is missing and is written back by flushBinaryDictionary.
 * Words are looked up by their letters; key positions (ProximityInfo) are not used.
 */
public final class BinaryDictionary extends Dictionary {
    public static final int MAX_WORD_LENGTH = 48;
    private static final int MAX_RESULTS = 18;
    // An entry written with no time is forgotten (see addUnigramEntry).
    public static final int NOT_A_TIMESTAMP = -1;

    private long mNativeDict;
    private final Locale mLocale;
    private final boolean mUseFullEditDistance;
    private final boolean mIsUpdatable;
    private final String mDictFilePath;

    public BinaryDictionary(final String filename, final long offset, final long length,
                            final boolean useFullEditDistance, final Locale locale,
                            final String dictType, final boolean isUpdatable) {
        super(dictType);
        mLocale = locale;
        mUseFullEditDistance = useFullEditDistance;
        mIsUpdatable = isUpdatable;
        mDictFilePath = filename;
        mNativeDict = openNative(filename, offset, length, isUpdatable);
    }

    /**
     * With a prefix dictionary: its section holds more entries of the same file and is read into
     * the same dictionary; the format has no index, so the index section is not read.
     */
    public BinaryDictionary(final String filename, final long offset, final long length,
                            final long prefixDictOffset, final long prefixDictSize,
                            final long prefixDictIndexOffset, final long prefixDictIndexSize,
                            final boolean useFullEditDistance, final Locale locale,
                            final String dictType, final boolean isUpdatable) {
        this(filename, offset, length, useFullEditDistance, locale, dictType, isUpdatable);
        appendSection(prefixDictOffset, prefixDictSize);
    }

    /**
     * Version 4: the dictionary is split into sections of one file. The header section opens it;
     * every other section holds more entries, read in order (index and lookup-table sections hold
     * entries too in this format, or are empty).
     */
    public BinaryDictionary(final String filename,
                            final long prefixDictOffset, final long prefixDictSize,
                            final long prefixDictIndexOffset, final long prefixDictIndexSize,
                            final long trieOffset, final long trieSize,
                            final long headerOffset, final long headerSize,
                            final long freqOffset, final long freqSize,
                            final long terminalAddressTableOffset, final long terminalAddressTableSize,
                            final long bigramOffset, final long bigramSize,
                            final long bigramLookupTableOffset, final long bigramLookupTableSize,
                            final long bigramContentTableOffset, final long bigramContentTableSize,
                            final long shortcutOffset, final long shortcutSize,
                            final long shortcutLookupTableOffset, final long shortcutLookupTableSize,
                            final long shortcutContentTableOffset, final long shortcutContentTableSize,
                            final boolean useFullEditDistance, final Locale locale,
                            final String dictType, final boolean isUpdatable) {
        this(filename, headerOffset, headerSize, useFullEditDistance, locale, dictType, isUpdatable);
        appendSection(prefixDictOffset, prefixDictSize);
        appendSection(prefixDictIndexOffset, prefixDictIndexSize);
        appendSection(trieOffset, trieSize);
        appendSection(freqOffset, freqSize);
        appendSection(terminalAddressTableOffset, terminalAddressTableSize);
        appendSection(bigramOffset, bigramSize);
        appendSection(bigramLookupTableOffset, bigramLookupTableSize);
        appendSection(bigramContentTableOffset, bigramContentTableSize);
        appendSection(shortcutOffset, shortcutSize);
        appendSection(shortcutLookupTableOffset, shortcutLookupTableSize);
        appendSection(shortcutContentTableOffset, shortcutContentTableSize);
    }

    private void appendSection(final long offset, final long size) {
        if (mNativeDict != 0 && size > 0) {
            appendNative(mNativeDict, mDictFilePath, offset, size);
        }
    }

    private static native long openNative(String path, long offset, long length, boolean updatable);
    private static native void appendNative(long dict, String path, long offset, long length);
    private static native void closeNative(long dict);
    private static native boolean flushNative(long dict);
    private static native int getFrequencyNative(long dict, int[] word);
    private static native int getNgramFrequencyNative(long dict, int[] prevWord, int[] word);
    private static native int getSuggestionsNative(long dict, int[] typed, int[] prevWord,
            boolean useFullEditDistance, int[] outCodePoints, int[] outScores, int[] outKinds);
    private static native int getCorrectionNative(long dict, int[] typed, int[] prevWord,
            int correctionLevel, int inputMethod, long historyDict, int[] outWord);
    private static native boolean addUnigramNative(long dict, int[] word, int probability,
            int[] shortcutTarget, int shortcutProbability, boolean isNotAWord, int timestamp);
    private static native boolean addNgramNative(long dict, int[] prevWord, int[] word, int count,
            int timestamp);
    private static native boolean removeNgramNative(long dict, int[] prevWord, int[] word);
    private static native int searchItemsNative(long dict, int[] key, boolean exact,
            int[] outCodePoints, int[] outScores, int[] outKinds);
    private static native void feedbackPickedItemNative(long dict, int[] item);
    private static native void forgetOlderThanNative(long dict, int time);

    public boolean isValidDictionary() {
        return mNativeDict != 0;
    }

    public long getNativeDictionary() {
        return mNativeDict;
    }

    private static int[] codePoints(final String s) {
        return s == null ? null : s.codePoints().toArray();
    }

    private String lower(final String s) {
        return s == null ? null : s.toLowerCase(mLocale);
    }

    private static String prevWord(final PrevWordsInfo prevWordsInfo) {
        return prevWordsInfo == null ? null : prevWordsInfo.getNthPrevWord(1);
    }

    /**
     * Reads the native results into word infos; a completion carries the typed word, so the strip
     * can show the typed part.
     */
    private static ArrayList<SuggestedWordInfo> toInfos(final int count, final int[] codePoints,
            final int[] scores, final int[] kinds, final String typedWord) {
        final ArrayList<SuggestedWordInfo> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int len = 0;
            while (len < MAX_WORD_LENGTH && codePoints[i * MAX_WORD_LENGTH + len] != 0) {
                len++;
            }
            final String word = new String(codePoints, i * MAX_WORD_LENGTH, len);
            final boolean completion = kinds[i] == SuggestedWordInfo.KIND_COMPLETION
                    && !TextUtils.isEmpty(typedWord) && word.startsWith(typedWord);
            result.add(new SuggestedWordInfo(word, len, scores[i], kinds[i],
                    completion ? typedWord : null, 0, 0));
        }
        return result;
    }

    @Override
    public ArrayList<SuggestedWordInfo> getSuggestions(final TaskSync taskSync,
            final WordComposer composer, final PrevWordsInfo prevWordsInfo,
            final ProximityInfo proximityInfo,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final float[] inOutLanguageWeight, final boolean useFullEditDistance,
            final long otherDictionary) {
        if (!isValidDictionary()) {
            return new ArrayList<>();
        }
        final String typedWord = composer == null || !composer.isComposingWord()
                ? "" : lower(composer.getTypedWord());
        if (typedWord.isEmpty() && settingsValuesForSuggestion != null
                && !settingsValuesForSuggestion.mNextWordPredictionEnabled) {
            return new ArrayList<>();
        }
        final int[] outCodePoints = new int[MAX_RESULTS * MAX_WORD_LENGTH];
        final int[] outScores = new int[MAX_RESULTS];
        final int[] outKinds = new int[MAX_RESULTS];
        final int count = getSuggestionsNative(mNativeDict, codePoints(typedWord),
                codePoints(lower(prevWord(prevWordsInfo))),
                useFullEditDistance || mUseFullEditDistance, outCodePoints, outScores, outKinds);
        return toInfos(count, outCodePoints, outScores, outKinds, typedWord);
    }

    @Override
    public ArrayList<SuggestedWordInfo> getEmojiSuggestions(final String input,
            final PrevWordsInfo prevWordsInfo, final CharSequence[] labels,
            final ProximityInfo proximityInfo,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final float[] inOutLanguageWeight, final boolean commitPoint) {
        final ArrayList<SuggestedWordInfo> result = new ArrayList<>();
        final ArrayList<String> keys = new ArrayList<>();
        if (!TextUtils.isEmpty(input)) {
            keys.add(lower(input));
        } else if (prevWord(prevWordsInfo) != null) {
            keys.add(lower(prevWord(prevWordsInfo)));
        }
        if (labels != null) {
            for (final CharSequence label : labels) {
                if (!TextUtils.isEmpty(label)) keys.add(lower(label.toString()));
            }
        }
        for (final String key : keys) {
            for (final SuggestedWordInfo info : searchItems(key, true)) {
                info.mShouldAppend = true;
                result.add(info);
            }
        }
        SuggestedWordInfo.removeDups(result);
        return result;
    }

    /**
     * Emoji whose keyword starts with the word; picking one replaces the word.
     */
    public ArrayList<SuggestedWordInfo> searchEmoji(final String word,
            final ProximityInfo proximityInfo,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final float[] inOutLanguageWeight, final boolean commitPoint) {
        final ArrayList<SuggestedWordInfo> result = searchItems(lower(word), false);
        for (final SuggestedWordInfo info : result) {
            info.mForceReplace = true;
        }
        return result;
    }

    /**
     * Entries of a YouTube list whose keyword starts with the word, or that the previous word
     * finds when nothing is typed; picking one replaces the word.
     */
    public ArrayList<SuggestedWordInfo> searchYoutube(final String word,
            final PrevWordsInfo prevWordsInfo, final ProximityInfo proximityInfo,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final float[] inOutLanguageWeight, final boolean commitPoint) {
        final String key = TextUtils.isEmpty(word) ? prevWord(prevWordsInfo) : word;
        final ArrayList<SuggestedWordInfo> result = searchItems(lower(key), false);
        for (final SuggestedWordInfo info : result) {
            info.mForceReplace = true;
        }
        return result;
    }

    private ArrayList<SuggestedWordInfo> searchItems(final String key, final boolean exact) {
        if (!isValidDictionary() || TextUtils.isEmpty(key)) {
            return new ArrayList<>();
        }
        final int[] outCodePoints = new int[MAX_RESULTS * MAX_WORD_LENGTH];
        final int[] outScores = new int[MAX_RESULTS];
        final int[] outKinds = new int[MAX_RESULTS];
        final int count = searchItemsNative(mNativeDict, codePoints(key), exact, outCodePoints,
                outScores, outKinds);
        final ArrayList<SuggestedWordInfo> result = toInfos(count, outCodePoints, outScores,
                outKinds, null);
        for (final SuggestedWordInfo info : result) {
            info.mSearchedKeyword = key;
            info.mFoundKeyword = key;
        }
        return result;
    }

    /**
     * A picked emoji ranks higher from now on.
     */
    public void feedbackPickedEmoji(final int[] codePoints) {
        if (isValidDictionary() && codePoints != null) {
            feedbackPickedItemNative(mNativeDict, codePoints);
        }
    }

    @Override
    public SuggestedWordInfo getCorrection(final WordComposer composer,
            final PrevWordsInfo prevWordsInfo, final ProximityInfo proximityInfo,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final float[] inOutLanguageWeight, final int correctionLevel, final int inputMethod,
            final int enhancedTelex, final int modernStyle, final int spellCheckOn,
            final int quickPrefix, final int quickSuffix, final long englishDictionary,
            final long userHistoryDictionary, final long baseCharDictionaryNativeDict) {
        if (!isValidDictionary() || composer == null || !composer.isComposingWord()) {
            return null;
        }
        final String typedWord = composer.getTypedWord();
        final int[] outWord = new int[MAX_WORD_LENGTH];
        final int len = getCorrectionNative(mNativeDict, codePoints(lower(typedWord)),
                codePoints(lower(prevWord(prevWordsInfo))), correctionLevel, inputMethod,
                userHistoryDictionary > 0 ? userHistoryDictionary : 0, outWord);
        if (len <= 0) {
            return null;
        }
        final String word = new String(outWord, 0, len);
        // As for a completion, the typed word goes along only as the start of the word it shows.
        return new SuggestedWordInfo(word, len, getFrequency(word),
                SuggestedWordInfo.KIND_CORRECTION, word.startsWith(lower(typedWord)) ? typedWord : null, 0, 1);
    }

    @Override
    public boolean isInDictionary(final String word) {
        return getFrequency(word) >= 0;
    }

    @Override
    public boolean isValidUnigram(final String word) {
        return isInDictionary(word);
    }

    @Override
    public boolean isValidNgram(final PrevWordsInfo prevWordsInfo, final String word) {
        final String prev = prevWord(prevWordsInfo);
        return isValidDictionary() && prev != null && word != null
                && getNgramFrequencyNative(mNativeDict, codePoints(lower(prev)),
                        codePoints(lower(word))) > 0;
    }

    @Override
    public int getFrequency(final String word) {
        if (!isValidDictionary() || TextUtils.isEmpty(word)) {
            return -1;
        }
        return getFrequencyNative(mNativeDict, codePoints(word));
    }

    /**
     * The highest frequency of the word as written and in lower case.
     */
    @Override
    public int getMaxFrequencyOfExactMatches(final String word) {
        return Math.max(getFrequency(word), getFrequency(lower(word)));
    }

    /**
     * Adds to an updatable dictionary, in lower case like every entry. With a time, probability more uses of the word are
     * counted (with no probability, -1, the entry only carries its shortcut); a shortcut target
     * replaces the word's target. Written with no time (NOT_A_TIMESTAMP) the word is forgotten,
     * with its pairs. A blacklisted word is kept as not a word.
     */
    public boolean addUnigramEntry(final String word, final int probability,
            final String shortcutTarget, final int shortcutProbability,
            final boolean isBeginningOfSentence, final boolean isNotAWord,
            final boolean isBlacklisted, final int timestamp) {
        if (!isValidDictionary() || TextUtils.isEmpty(word)) {
            return false;
        }
        return addUnigramNative(mNativeDict, codePoints(lower(word)), probability,
                codePoints(shortcutTarget), shortcutProbability, isNotAWord || isBlacklisted,
                timestamp);
    }

    /**
     * Learns tokens[index] after tokens[index - 1]: the word counts count more uses, and so does
     * the pair when there is a word before it. Words no main dictionary holds (names, slang) are
     * learned too: the main dictionaries only own the words they already have.
     */
    public void addNgramEntries(final String[] tokens, final int index, final int count,
            final int timestamp, final long[] mainDictionaries) {
        if (!isValidDictionary() || tokens == null || index < 0 || index >= tokens.length
                || TextUtils.isEmpty(tokens[index])) {
            return;
        }
        addUnigramNative(mNativeDict, codePoints(lower(tokens[index])), count, null, -1, false,
                timestamp);
        if (index > 0 && !TextUtils.isEmpty(tokens[index - 1])) {
            addNgramNative(mNativeDict, codePoints(lower(tokens[index - 1])),
                    codePoints(lower(tokens[index])), count, timestamp);
        }
    }

    public boolean removeNgramEntry(final PrevWordsInfo prevWordsInfo, final String word) {
        final String prev = prevWord(prevWordsInfo);
        return isValidDictionary() && prev != null && word != null
                && removeNgramNative(mNativeDict, codePoints(lower(prev)), codePoints(lower(word)));
    }

    /**
     * Writes an updatable dictionary back to its file.
     */
    public boolean flushBinaryDictionary() {
        return isValidDictionary() && mIsUpdatable && flushNative(mNativeDict);
    }

    /**
     * Drops the learned words and pairs last used before the given time (seconds).
     */
    public void forgetEntriesOlderThan(final int timeInSeconds) {
        if (isValidDictionary() && mIsUpdatable) {
            forgetOlderThanNative(mNativeDict, timeInSeconds);
        }
    }

    @Override
    public synchronized void close() {
        if (mNativeDict != 0) {
            closeNative(mNativeDict);
            mNativeDict = 0;
        }
    }
}
