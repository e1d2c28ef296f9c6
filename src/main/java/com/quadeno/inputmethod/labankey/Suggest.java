package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.text.TextUtils;

import com.android.inputmethod.keyboard.ProximityInfo;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Gathers the suggestions of the main dictionary, the user history and the user's shortcuts for
 * the suggestion strip, and decides the auto-correction.
 */
public class Suggest {
    private static final int MAX_SUGGESTIONS = 18;
    // The highest frequency a dictionary entry has; a correction's frequency is compared to the
    // auto-correction threshold as a share of it.
    private static final float MAX_FREQUENCY = 255f;
    private static final String MODE_ADDITIONAL = "additional";

    /**
     * Told whether the main dictionary could be opened, each time it is (re)loaded.
     */
    public interface SuggestInitializationListener {
        void onUpdateMainDictionaryAvailability(boolean isMainDictionaryAvailable);
    }

    private Locale mLocale;
    private DictionaryCollection mMainDictionary;
    private ReadOnlyBinaryDictionary mEmojiDictionary;
    private ShortcutDictionary mShortcutDictionary;
    private UserHistoryDictionary mUserHistoryDictionary;
    private float mAutoCorrectionThreshold;

    public Suggest(final Context context, final Locale locale,
                   final SuggestInitializationListener listener) {
        resetMainDict(context, locale, listener);
    }

    /**
     * Opens the main dictionary of the locale (and the emoji list) again, closing the old ones,
     * and tells the listener whether the main dictionary is there.
     */
    public void resetMainDict(final Context context, final Locale locale,
                              final SuggestInitializationListener listener) {
        mLocale = locale;
        final DictionaryCollection oldMain = mMainDictionary;
        final ReadOnlyBinaryDictionary oldEmoji = mEmojiDictionary;
        mMainDictionary = DictionaryFactory.createMainDictionaryFromManager(context, locale);
        final File emojiFile = DictionaryFactory.getEmojiDictionaryFile(context);
        mEmojiDictionary = emojiFile.isFile() ? new ReadOnlyBinaryDictionary(
                emojiFile.getAbsolutePath(), 0, emojiFile.length(), false, locale,
                Dictionary.TYPE_EMOJI) : null;
        if (oldMain != null) {
            oldMain.close();
        }
        if (oldEmoji != null) {
            oldEmoji.close();
        }
        if (listener != null) {
            listener.onUpdateMainDictionaryAvailability(mMainDictionary.isInitialized());
        }
    }

    public String currentMainLanguage() {
        return mLocale.getLanguage();
    }

    public Locale getLocale() {
        return mLocale;
    }

    public DictionaryCollection getMainDictionary() {
        return mMainDictionary;
    }

    public void setAutoCorrectionThreshold(final float threshold) {
        mAutoCorrectionThreshold = threshold;
    }

    public void setShortcutDictionary(final ShortcutDictionary shortcutDictionary) {
        mShortcutDictionary = shortcutDictionary;
    }

    public void removeShortcutDictionary() {
        mShortcutDictionary = null;
    }

    public boolean hasShortcutDictionary() {
        return mShortcutDictionary != null;
    }

    public void setUserHistoryDictionary(final UserHistoryDictionary userHistoryDictionary) {
        mUserHistoryDictionary = userHistoryDictionary;
    }

    public void feedbackPickedEmoji(final int[] codePoints) {
        if (mEmojiDictionary != null) {
            mEmojiDictionary.feedbackPickedEmoji(codePoints);
        }
    }

    private static PrevWordsInfo toPrevWordsInfo(final CharSequence[] prevWords) {
        if (prevWords == null) {
            return new PrevWordsInfo();
        }
        final PrevWordsInfo.WordInfo[] infos = new PrevWordsInfo.WordInfo[prevWords.length];
        for (int i = 0; i < prevWords.length; i++) {
            infos[i] = new PrevWordsInfo.WordInfo(prevWords[i] == null ? null : prevWords[i].toString());
        }
        return new PrevWordsInfo(infos);
    }

    /**
     * Suggestions for the composed word after prevWords (nearest first), best first; with nothing
     * composed, the words that follow. "additional" asks for further words: letters further from
     * the typed ones and no context. When the typed word is not a word and a correction clears
     * the threshold, the correction comes first, flagged mIsCorrectedWord, and mWillAutoCorrect is
     * set. Null when the task became outdated on the way. Null settings mean the defaults.
     */
    public SuggestedWords getSuggestedWords(final TaskSync taskSync, final WordComposer composer,
            final CharSequence[] prevWords, final ProximityInfo proximityInfo,
            final SettingsValues settingsValues, final int inputStyle, final int sequenceNumber,
            final int sessionId, final String mode) {
        final boolean additional = MODE_ADDITIONAL.equals(mode);
        final PrevWordsInfo prevWordsInfo = toPrevWordsInfo(prevWords);
        // Without settings, the defaults: prediction and auto-correction on, Telex.
        final SettingsValuesForSuggestion settingsValuesForSuggestion =
                new SettingsValuesForSuggestion(settingsValues == null
                        || settingsValues.mBigramPredictionEnabled);
        final String typedWord = composer.isComposingWord() ? composer.getTypedWord() : "";
        final SuggestionResults results = new SuggestionResults(mLocale, MAX_SUGGESTIONS,
                prevWords == null || prevWords.length == 0);
        final Dictionary[] dictionaries = {mMainDictionary, mUserHistoryDictionary, mShortcutDictionary};
        for (final Dictionary dictionary : dictionaries) {
            if (taskSync != null && taskSync.outdatedOrAborted()) {
                return null;
            }
            if (dictionary != null) {
                results.addAll(dictionary.getSuggestions(taskSync, composer, prevWordsInfo,
                        proximityInfo, settingsValuesForSuggestion, sessionId, null, additional, 0));
            }
        }
        results.sort();
        final ArrayList<SuggestedWordInfo> suggestions = new ArrayList<>(results);
        SuggestedWordInfo.removeDups(suggestions);

        final String lowerTypedWord = typedWord.toLowerCase(mLocale);
        final boolean typedWordValid = !typedWord.isEmpty()
                && (isValidWord(mMainDictionary, typedWord, lowerTypedWord)
                || isValidWord(mUserHistoryDictionary, typedWord, lowerTypedWord));
        boolean willAutoCorrect = false;
        if (!additional && !typedWord.isEmpty() && !typedWordValid
                && (settingsValues == null || settingsValues.mCorrectionEnabled)
                && mMainDictionary != null) {
            final SuggestedWordInfo correction = mMainDictionary.getCorrection(composer,
                    prevWordsInfo, proximityInfo, settingsValuesForSuggestion, sessionId, null,
                    1, settingsValues == null ? 0 : settingsValues.mVietnameseInputMethod,
                    0, 0, 0, 0, 0, 0,
                    getUserHistoryNativeDictionary(), 0);
            if (correction != null && correction.mScore / MAX_FREQUENCY >= mAutoCorrectionThreshold) {
                SuggestedWordInfo.removeDups(correction.mWord, suggestions);
                suggestions.add(0, correction);
                willAutoCorrect = true;
            }
        }
        if (taskSync != null && taskSync.outdatedOrAborted()) {
            return null;
        }
        return new SuggestedWords(suggestions, new ArrayList<>(results), typedWordValid,
                willAutoCorrect, false, inputStyle);
    }

    private static boolean isValidWord(final Dictionary dictionary, final String word,
                                       final String lowerCaseWord) {
        return dictionary != null
                && (dictionary.isValidUnigram(word) || dictionary.isValidUnigram(lowerCaseWord));
    }

    private long getUserHistoryNativeDictionary() {
        return mUserHistoryDictionary == null ? 0 : mUserHistoryDictionary.getNativeDictionary();
    }

    /**
     * The word the composed word is corrected to on commit, in the typed word's letter case, or
     * null when it stands (or correction is off: the settings' switch, or threshold 0).
     *
     * @param vnIM the Vietnamese input method (0 Telex, 1 VNI), for words typed as raw keys
     */
    public String getCorrectedWord(final WordComposer composer, final CharSequence[] prevWords,
            final ProximityInfo proximityInfo, final SettingsValues settingsValues,
            final int sessionId, final int autoCorrectionThreshold, final int vnIM,
            final int enhancedTelex, final int modernStyle, final int spellCheckOn,
            final int quickPrefix, final int quickSuffix) {
        if (mMainDictionary == null || !composer.isComposingWord()
                || (settingsValues != null && !settingsValues.mCorrectionEnabled)) {
            return null;
        }
        final SuggestedWordInfo correction = mMainDictionary.getCorrection(composer,
                toPrevWordsInfo(prevWords), proximityInfo, null, sessionId, null,
                autoCorrectionThreshold, vnIM, enhancedTelex, modernStyle, spellCheckOn,
                quickPrefix, quickSuffix, 0, getUserHistoryNativeDictionary(), 0);
        if (correction == null) {
            return null;
        }
        return inTypedCase(correction.mWord, composer.getTypedWord());
    }

    /**
     * All capitals when the typed word is (and longer than a letter), a capital first letter when
     * the typed word has one.
     */
    private String inTypedCase(final String word, final String typedWord) {
        if (TextUtils.isEmpty(typedWord) || TextUtils.isEmpty(word)) {
            return word;
        }
        if (typedWord.length() > 1 && typedWord.equals(typedWord.toUpperCase(mLocale))
                && !typedWord.equals(typedWord.toLowerCase(mLocale))) {
            return word.toUpperCase(mLocale);
        }
        if (Character.isUpperCase(typedWord.codePointAt(0))) {
            final int first = word.codePointAt(0);
            return new StringBuilder().appendCodePoint(Character.toUpperCase(first))
                    .append(word.substring(Character.charCount(first))).toString();
        }
        return word;
    }

    /**
     * Closes the main dictionary and the emoji list; the history and shortcut dictionaries are
     * owned elsewhere and stay open.
     */
    public void closeNonHistoryDictionaries() {
        if (mMainDictionary != null) {
            mMainDictionary.close();
            mMainDictionary = null;
        }
        if (mEmojiDictionary != null) {
            mEmojiDictionary.close();
            mEmojiDictionary = null;
        }
    }

    public void close() {
        closeNonHistoryDictionaries();
        mShortcutDictionary = null;
        mUserHistoryDictionary = null;
    }
}
