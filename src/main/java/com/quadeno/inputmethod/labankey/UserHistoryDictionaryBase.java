/*
 * Base for the user history dictionary that turns each add or remove request into a task run under
 * the dictionary's write lock. Every public entry point first reloads the dictionary if needed,
 * then queues a Runnable. That Runnable fetches the binary dictionary, gives up if it is missing
 * or invalid, and runs garbage collection if required before writing. Native handles of the main
 * dictionaries are passed with n-gram additions. Emoji and correction queries are answered with
 * null.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;

import com.android.inputmethod.keyboard.ProximityInfo;
import com.android.inputmethod.latin.utils.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class UserHistoryDictionaryBase extends DecayingExpandableBinaryDictionaryBase {
    private static final String TAG = "UserHistoryDictBase";
    private static final boolean DEBUG = false;

    protected UserHistoryDictionaryBase(final Context context, final String dictName,
                                        final Locale locale, final String dictType, final File dictFile) {
        super(context, dictName, locale, dictType, dictFile);
    }

    /**
     * Add already filtered n-gram to user history dictionary in the background.
     * @param prevWordsContext previous words (language model context) may be null
     * @param contextStartIndexInPrevWordsContext index specifying where the word in the context
     * starts in prevWordsContext (prevWordsContext can be a concatenated string)
     * @param n n for n-gram
     * @param bigramFrequency used for bigram's frequency as addCount param
     * @param mainDict main dictionary
     */
    public void addNgramEntries(final String[] prevWordsContext, final int contextStartIndexInPrevWordsContext,
                                final int n, final int bigramFrequency, final Dictionary mainDict) {
        // The reload is done on the caller's thread before queuing, so the task sees the current
        // binary dictionary.
        reloadDictionaryIfRequired();
        asyncExecuteTaskWithWriteLock(new Runnable() {
            @Override
            public void run() {
                addNgramEntriesInternal(prevWordsContext, contextStartIndexInPrevWordsContext, n, bigramFrequency, mainDict);
            }
        });
    }

    /**
     * prevWords is wrapped as a single previous-word context.
     */
    public void removeNgramEntry(final String prevWords, final String word) {
        reloadDictionaryIfRequired();
        asyncExecuteTaskWithWriteLock(new Runnable() {
            @Override
            public void run() {
                final BinaryDictionary binaryDictionary = getBinaryDictionary();
                if (binaryDictionary == null || !binaryDictionary.isValidDictionary()) {
                    return;
                }
                // GC runs inside the write lock before the write; passing true lets it block on
                // the collection.
                runGCIfRequiredLocked(true /* mindsBlockByGC */);

                final PrevWordsInfo.WordInfo wInfo = new PrevWordsInfo.WordInfo(prevWords);
                binaryDictionary.removeNgramEntry(new PrevWordsInfo(wInfo), word);
            }
        });
    }

    public void removeUnigramEntry(final String word) {
        // Null is rejected here because lowercasing it inside the queued task would throw on the
        // worker thread.
        if (word == null)
            return;
        reloadDictionaryIfRequired();
        asyncExecuteTaskWithWriteLock(new Runnable() {
            @Override
            public void run() {
                final BinaryDictionary binaryDictionary = getBinaryDictionary();
                if (binaryDictionary == null || !binaryDictionary.isValidDictionary()) {
                    return;
                }
                runGCIfRequiredLocked(true /* mindsBlockByGC */);
                // The word is lowercased with the dictionary's locale and written with fixed arguments:
                // probability 2, no shortcut, timestamp -1.
                binaryDictionary.addUnigramEntry(word.toLowerCase(mLocale), 2,
                        null, -1,
                        false, false, false, -1);
            }
        });
    }

    /**
     * Runs under the write lock. Nothing is written when the dictionary is unavailable, tokens is
     * null or empty, or mainDict is null.
     */
    private void addNgramEntriesInternal(final String[] tokens,
                                         final int contextStartIndexInTokens, final int n, final int bigramFrequency,
                                         final Dictionary mainDict) {
        final BinaryDictionary binaryDictionary = getBinaryDictionary();
        if (binaryDictionary == null || !binaryDictionary.isValidDictionary()
                || CollectionUtils.isEmptyArray(tokens)
                || mainDict == null) {
            return;
        }

        runGCIfRequiredLocked(true /* mindsBlockByGC */);

        // mainDict must be a DictionaryCollection; the cast throws ClassCastException otherwise.
        final DictionaryCollection dictCollection = (DictionaryCollection) mainDict;
        final long[] mainDicts = dictCollection.getNativeDictionaries();
        // The native write needs at least one main-dictionary handle, so an empty collection adds
        // nothing.
        if (mainDicts != null && mainDicts.length != 0) {
            binaryDictionary.addNgramEntries(tokens,
                    contextStartIndexInTokens, n, bigramFrequency, mainDicts);
        }
    }

    @Override
    public ArrayList<SuggestedWords.SuggestedWordInfo> getEmojiSuggestions(String prevWord, PrevWordsInfo prevWordsInfo, CharSequence[] originalWords, ProximityInfo proximityInfo, SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionID, float[] languageWeight, boolean hasOnlySuggestion) {
        return null;
    }

    @Override
    public SuggestedWords.SuggestedWordInfo getCorrection(WordComposer codes, PrevWordsInfo prevWordsInfo, ProximityInfo proximityInfo, SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId, float[] languageWeight, int correctionLevel, int inputMethod, int enhancedTelex, int modernStyle, int spellCheckOn, int quickPrefix, int quickSuffix, long englishDictionary, long userHistoryDictionary, long baseCharDictionaryNativeDict) {
        return null;
    }
}
