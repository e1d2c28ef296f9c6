package com.quadeno.inputmethod.labankey;

import com.android.inputmethod.keyboard.ProximityInfo;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import java.util.ArrayList;

/**
 * A source of words for the suggestion strip: the main dictionary, the user history, the user's
 * shortcuts, the emoji lists.
 */
public abstract class Dictionary {
    public static final String TYPE_MAIN = "main";
    public static final String TYPE_EMOJI = "emoji";

    // "main", "history", "user", "emoji", ...
    public final String mDictType;

    public Dictionary(final String dictType) {
        mDictType = dictType;
    }

    /**
     * Suggestions for the word being composed (or, with nothing composed, for the word that
     * follows the previous words). Null when the dictionary could not be read this time.
     *
     * @param useFullEditDistance whether words further from the typed letters are offered too
     * @param otherDictionary the native handle of another dictionary, or 0
     */
    public abstract ArrayList<SuggestedWordInfo> getSuggestions(TaskSync taskSync,
            WordComposer composer, PrevWordsInfo prevWordsInfo, ProximityInfo proximityInfo,
            SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId,
            float[] inOutLanguageWeight, boolean useFullEditDistance, long otherDictionary);

    /**
     * Emoji found by the typed text, or by the suggestion labels shown for it.
     */
    public abstract ArrayList<SuggestedWordInfo> getEmojiSuggestions(String input,
            PrevWordsInfo prevWordsInfo, CharSequence[] labels, ProximityInfo proximityInfo,
            SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId,
            float[] inOutLanguageWeight, boolean commitPoint);

    /**
     * The word the composed word is corrected to, or null when it stands.
     *
     * @param correctionLevel the auto-correction threshold setting; 0 is off
     * @param inputMethod the Vietnamese input method: 0 Telex, 1 VNI
     * @param userHistoryDictionary native handle of the user history, 0 for none
     */
    public abstract SuggestedWordInfo getCorrection(WordComposer composer,
            PrevWordsInfo prevWordsInfo, ProximityInfo proximityInfo,
            SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId,
            float[] inOutLanguageWeight, int correctionLevel, int inputMethod, int enhancedTelex,
            int modernStyle, int spellCheckOn, int quickPrefix, int quickSuffix,
            long englishDictionary, long userHistoryDictionary, long baseCharDictionaryNativeDict);

    public abstract boolean isInDictionary(String word);

    public boolean isValidNgram(final PrevWordsInfo prevWordsInfo, final String word) {
        return false;
    }

    public boolean isValidUnigram(final String word) {
        return isInDictionary(word);
    }

    /**
     * The word's frequency, or -1 when it is not in the dictionary.
     */
    public int getFrequency(final String word) {
        return -1;
    }

    public int getMaxFrequencyOfExactMatches(final String word) {
        return getFrequency(word);
    }

    public boolean shouldAutoCommit(final SuggestedWordInfo candidate) {
        return false;
    }

    public boolean isInitialized() {
        return true;
    }

    public void close() {
    }
}
