package com.quadeno.inputmethod.labankey;
import android.inputmethodservice.InputMethodService;
import android.text.TextUtils;
import android.view.inputmethod.CompletionInfo;
import com.android.inputmethod.compat.SuggestionSpanUtils;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;
import com.quadeno.labankey.VietComposer;
import com.quadeno.labankey.ads.controller.AdsWordBuffer;
import com.quadeno.labankey.report.KeyLogger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Input method implementation for Qwerty'ish keyboard.
 */
public class LatinIME extends InputMethodService implements KeyboardActionListener,
        SuggestionStripView.Listener, TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener, SubtypeManager.SubtypeChangedListener,
        AddOnActionListener, AudioAndHapticFeedbackManager.Feedbackable {

    /**
     * Holds one computed result, so the typed word, the words and the emoji are posted together.
     */
    private static class SuggestionResult {
        String mTypedWord;
        SuggestedWords mWords;
        SuggestedWords mEmoji;

        SuggestionResult(String typedWord, SuggestedWords words, SuggestedWords emoji) {
            mTypedWord = typedWord;
            mWords = words;
            mEmoji = emoji;
        }
    }

    private boolean mAdvanceSpaceState = false;

    private SuggestionStripView mSuggestionStripView;

    private Suggest mSuggest;

    private int mSpaceState;
    private CompletionInfo[] mApplicationSpecifiedCompletions;

    private boolean mIsMainDictionaryAvailable;
    private UserHistoryDictionary mUserHistoryDictionary;
    private boolean mIsAutoCorrectionIndicatorOn;

    private UserHistoryLearner mUserHistoryLearner;

    // Settings
    private SettingsValues mCurrentSettings;

    private int mDisplayOrientation;

    private CharSequence mWrongCorrectedWord = null;
    private int mUndoDeleteState;
    private boolean mUndoCorrectNeedUpdatePos = false;

    private boolean mExpectingUpdateSelection;
    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
    private WordComposer mWordComposer = mLatinComposer;
    private RichInputConnection mConnection = new RichInputConnection(this);
    private KeyLogger mLogger = KeyLogger.instance();

    /**
     * The strip is visible only when the view exists and the orientation allows it. Application
     * completions then force it on; otherwise the orientation's suggestion setting decides.
     */
    private boolean isSuggestionsStripVisible() {
        if (mSuggestionStripView == null
                || !mCurrentSettings.isSuggestionStripVisibleInOrientation(
                        mDisplayOrientation))
            return false;
        if (mCurrentSettings.isApplicationSpecifiedCompletionsOn())
            return true;
        return mCurrentSettings.isSuggestionsRequested(mDisplayOrientation);
    }

    public void clearSuggestionStrip() {
        setSuggestionStrip(SuggestedWords.EMPTY, SuggestedWords.EMPTY, false);
        setAutoCorrectionIndicator(false);
    }

    protected void setSuggestionStrip(SuggestedWords words, SuggestedWords emojis, boolean isAutoCorrection) {
        if (mSuggestionStripView != null) {
            if (words != null && !words.isEmpty()) {
                mLogger.increaseSuggestionUpdateCounter();
            }
            mSuggestionStripView.setSuggestions(words, mKeyboardSwitcher.getKeyboardShiftMode());
            mKeyboardSwitcher.onAutoCorrectionStateChanged(isAutoCorrection);
        }
    }

    private void setAutoCorrectionIndicator(final boolean newAutoCorrectionIndicator) {
        // Put an underline to a word in TextView which will be auto-corrected.
        if (mIsAutoCorrectionIndicatorOn != newAutoCorrectionIndicator
                && mWordComposer.isComposingWord()) {
            mIsAutoCorrectionIndicatorOn = newAutoCorrectionIndicator;
            final CharSequence textWithUnderline =
                    getTextWithUnderline(mWordComposer.getTypedWord());
            mConnection.setComposingText(textWithUnderline, 1);
        }
    }

    public void updateSuggestionStrip() {
        if (isSuggestionsDisabled()) {
            return;
        }
        synchronized (mTaskSync) {
            mTaskSync.clearData();
            // With no Suggest or suggestions off, the typed word itself becomes the
            // auto-correction, so a commit keeps what was typed.
            if (mSuggest == null || !mCurrentSettings.isSuggestionsRequested(mDisplayOrientation)) {
                if (mWordComposer.isComposingWord()) {
                    mWordComposer.setAutoCorrection(mWordComposer.getTypedWord());
                }
                return;
            }
            // Nothing composed and prediction off: the punctuation list is shown instead of word
            // suggestions.
            if (!mWordComposer.isComposingWord()
                    && !mCurrentSettings.mBigramPredictionEnabled) {
                // Nothing is being composed and there is no prediction: show punctuation.
                setPunctuationSuggestions();
                return;
            }
        }

        // Suggestions are computed outside the lock, so the task may be outdated by the time they
        // return. The typed word is read under the lock only after that check, so a stale result
        // is never posted.
        SuggestedWords suggestions = getSuggestedWords(1, -1, 0);
        SuggestedWords emojis = getSuggestedEmojis(suggestions, 1, -1, 0);

        String typedWord;
        synchronized (mTaskSync) {
            if (mTaskSync.outdatedOrAborted()) {
                return;
            }
            typedWord = mWordComposer.getTypedWord();
        }
        mHandler.postShowSuggestionResult(typedWord, suggestions, emojis);
    }


    private void showSuggestionResult(SuggestionResult sr) {
        showSuggestionStrip(sr.mWords, sr.mEmoji, sr.mTypedWord);
    }

    /**
     * Returns null when the task turns outdated or aborted at any checkpoint, and EMPTY when there
     * is no keyboard. Callers must tell the two apart.
     */
    private SuggestedWords getSuggestedWords(int inputStyle, int sequenceNumber, int sessionId) {
        ArrayList<SuggestedWordInfo> suggestedWordsInfo = new ArrayList<>();
        final Keyboard keyboard;
        final int suggestionsCountInStripView;
        final CharSequence[] preWords;

        synchronized (mTaskSync) {
            if (mTaskSync.outdatedOrAborted()) {
                return null;
            }
            keyboard = mKeyboardSwitcher.getKeyboard();
            if (keyboard == null) {
                return SuggestedWords.EMPTY;
            }

            suggestionsCountInStripView = getSuggestionsCountInStripView();
            final boolean composingWord = mWordComposer.isComposingWord();
            boolean isVietnamese = mSuggest.getLocale().getLanguage().equals("vi");

            final List<CharSequence> pwList = new ArrayList<>();
            if (isUserHistoryLearningEnabled()) {
                pwList.addAll(mUserHistoryLearner.getPreviousWordsInReversedOrder(
                        mCurrentSettings.mWordSeparators, composingWord, 3));
            }
            else
                pwList.addAll(mConnection.getPreviousWordsList(mCurrentSettings.mWordSeparators,
                        composingWord, 3));

            final int pwListSize = pwList.size();

            // Only Vietnamese uses more than one previous word.
            final List<CharSequence> preWordsList = new LinkedList<>();
            if (pwListSize >= 1)
                preWordsList.add(pwList.get(0));
            if (pwListSize >= 2 && isVietnamese)
                preWordsList.add(pwList.get(1));
            if (pwListSize >= 3 && isVietnamese)
                preWordsList.add(pwList.get(2));
            preWords = preWordsList.toArray(new CharSequence[preWordsList.size()]);
        }

        // In undo-delete state 1, the previously corrected word is placed first, ahead of all
        // dictionary suggestions.
        if (mUndoDeleteState == 1 && null != mWrongCorrectedWord) {
            SuggestedWordInfo undoWordInfo = new SuggestedWordInfo(mWrongCorrectedWord.toString());
            suggestedWordsInfo.add(undoWordInfo);
        }

        final SuggestedWords suggestedWords = mSuggest.getSuggestedWords(mTaskSync, mWordComposer,
                    preWords, keyboard.getProximityInfo(), mCurrentSettings,
                    inputStyle, sequenceNumber, sessionId, "non_additional");
        if (suggestedWords == null || mTaskSync.outdatedOrAborted())
            return null;
        if (suggestedWordsInfo == null)
            return null;

        for (SuggestedWordInfo word : suggestedWords.getSuggestedWordInfoList()) {
            suggestedWordsInfo.add(word);
        }

        // Fill the strip with additional suggestions when there are too few.
        if (suggestedWordsInfo.size() < suggestionsCountInStripView) {
            SuggestedWords additionalSuggestions = mSuggest.getSuggestedWords(mTaskSync, mWordComposer, null,
                    keyboard.getProximityInfo(), mCurrentSettings, inputStyle, sequenceNumber,
                    sessionId, "additional");
            if (additionalSuggestions == null || mTaskSync.outdatedOrAborted())
                return null;
            for (SuggestedWords.SuggestedWordInfo word : additionalSuggestions.getSuggestedWordInfoList()) {
                if (suggestedWordsInfo.size() >= 18)
                    break;
                suggestedWordsInfo.add(word);
            }
        }

        final String typedWord;
        synchronized (mTaskSync) {
            if (mTaskSync.outdatedOrAborted())
                return null;
            // The typed word is lower-cased here, so the second dedup pass compares against the
            // lower-case form.
            typedWord = mWordComposer.getTypedWord().toLowerCase();
        }

        // Duplicates within the list are removed first, then entries matching the typed word.
        SuggestedWordInfo.removeDups(suggestedWordsInfo);
        SuggestedWordInfo.removeDups(typedWord, suggestedWordsInfo);

        return  new SuggestedWords(suggestedWordsInfo,
                null,
                suggestedWords.mTypedWordValid,
                suggestedWords.mWillAutoCorrect,
                suggestedWords.mIsObsoleteSuggestions,
                suggestedWords.mInputStyle);
    }

    private SuggestedWords getSuggestedEmojis(SuggestedWords words,
                                              int inputStyle,
                                              int sequenceNumber,
                                              int sessionId) {
        // No emoji suggestions are provided.
        return SuggestedWords.EMPTY;
    }

    private int getSuggestionsCountInStripView() {
        // Without a strip view, 3 slots are assumed.
        return (mSuggestionStripView != null)
                ? mSuggestionStripView.getSuggestionsCountInStripView()
                : 3;
    }

    private void showSuggestionStrip(SuggestedWords words, SuggestedWords emojis,
                                     CharSequence typedWord) {
        if ((words == null || words.size() <= 0) && (emojis == null || emojis.size() <= 0)) {
            clearSuggestionStrip();
            return;
        }
        final CharSequence autoCorrection;
        if (words.size() > 0) {
            if (words.mWillAutoCorrect) {
                // With auto-correction on, the entry at index 1 becomes the correction rather than
                // index 0.
                autoCorrection = words.getWord(1);
            } else {
                autoCorrection = typedWord;
            }
        } else {
            autoCorrection = null;
        }

        mWordComposer.setAutoCorrection(autoCorrection);
        final boolean willAutoCorrect = words.mWillAutoCorrect;
        setSuggestionStrip(words, emojis, willAutoCorrect);
        setAutoCorrectionIndicator(willAutoCorrect);
        setSuggestionStripShown(isSuggestionsStripVisible());
        // The cursor is repositioned once per undo. The flag is cleared first so later strip
        // updates skip it.
        if (mUndoDeleteState == 1 && mUndoCorrectNeedUpdatePos) {
            mUndoCorrectNeedUpdatePos = false;
            fixCursorPositionAndUpdateSelection();
        }
    }

    private void commitCurrentAutoCorrection(String separatorString) {
        CharSequence correction = getCorrectedWord();

        final String typedWord = mWordComposer.getTypedWord();
        // No correction is applied to a typed word containing a space.
        if (typedWord != null) {
            for (int i = 0; i < typedWord.length(); i++) {
                if (typedWord.charAt(i) == ' ') {
                    correction = null;
                    break;
                }
            }
        }
        // In keyboard shift mode 3 the whole correction is upper-cased.
        if (correction != null && mKeyboardSwitcher.getKeyboardShiftMode() == 3) {
            correction = correction.toString().toUpperCase();
        }
        final CharSequence typedAutoCorrection = correction;
        // Prefers the correction and falls back to the typed word. Null only when both are null.
        final CharSequence finalTypedWord = typedAutoCorrection != null ? typedAutoCorrection : (typedWord != null ? typedWord : null);
        if (finalTypedWord != null) {
            // Reaching a commit with an empty typed word is treated as a broken state and throws.
            if (TextUtils.isEmpty(typedWord)) {
                throw new RuntimeException("We have an auto-correction but the typed word is empty? Impossible! I must commit suicide.");
            }
            if (typedAutoCorrection != null
                    && !typedAutoCorrection.toString().equalsIgnoreCase(typedWord)) {
                mLogger.increaseCorrectedWordsCounter();
            }
            // Set before the commit, since the commit itself moves the selection.
            mExpectingUpdateSelection = true;
            commitChosenWord(finalTypedWord, 2, separatorString);

            if (!typedWord.equals(finalTypedWord) && LbKeyDevicePerformanceConfigDetector.getInstance().isCorrectionAnimEnabled()) {
            }
        }
    }

    private String getCorrectedWord() {
        // Only a VietComposer with a Suggest asks the engine for a correction. Other cases reuse
        // the correction stored on the composer, or return null.
        if (!(mWordComposer instanceof VietComposer) || mSuggest == null) {
            final CharSequence correction = mWordComposer.getAutoCorrectionOrNull();
            return correction != null ? correction.toString() : null;
        }

        String correctedWord = null;
        final Keyboard keyboard = mKeyboardSwitcher.getKeyboard();
        if (keyboard == null) return null;

        boolean composingWord = mWordComposer.isComposingWord();

        final List<CharSequence> pwList = new ArrayList<>();
        if (isUserHistoryLearningEnabled()) {
            pwList.addAll(mUserHistoryLearner.getPreviousWordsInReversedOrder(
                    mCurrentSettings.mWordSeparators, composingWord, 3));
        }
        else
            pwList.addAll(mConnection.getPreviousWordsList(mCurrentSettings.mWordSeparators,
                    composingWord, 3));

        final int pwListSize = pwList.size();

        final List<CharSequence> preWordsList = new LinkedList<>();
        // Unlike getSuggestedWords, all three previous words are passed regardless of language.
        if (pwListSize >= 1)
            preWordsList.add(pwList.get(0));
        if (pwListSize >= 2)
            preWordsList.add(pwList.get(1));
        if (pwListSize >= 3)
            preWordsList.add(pwList.get(2));
        CharSequence[] preWords = preWordsList.toArray(new CharSequence[preWordsList.size()]);

        // Without settings every option falls back to 0. The boolean options are passed as 1 or 0.
        int autoCorrectionThreshold = mCurrentSettings != null ? mCurrentSettings.mAutoCorrectionThresholdRawValue : 0;
        int vnIMType = mCurrentSettings != null ? mCurrentSettings.mVietnameseInputMethod : 0;
        int enhancedTelex = mCurrentSettings != null && mCurrentSettings.mEnhancedTelex ? 1 : 0;
        int modernStyle = mCurrentSettings != null && mCurrentSettings.mModernVietnamese ? 1 : 0;
        int spellCheckOn = mCurrentSettings != null && mCurrentSettings.mVietnameseSpellCheck ? 1 : 0;
        int quickPrefix = mCurrentSettings != null && mCurrentSettings.mVietnameseQuickPrefix ? 1 : 0;
        int quickSuffix = mCurrentSettings != null && mCurrentSettings.mVietnameseQuickSuffix ? 1 : 0;

        correctedWord = mSuggest.getCorrectedWord(mWordComposer, preWords, keyboard.getProximityInfo(),
                mCurrentSettings, 0, autoCorrectionThreshold, vnIMType, enhancedTelex, modernStyle,
                spellCheckOn, quickPrefix, quickSuffix);
        return correctedWord;
    }

    /**
     * Callback called by the word list view on manually picking a new suggested word.
     * @param index the index of the suggestion
     * @param suggestedWordInfo the wrapped suggestion
     */
    @Override
    public void pickSuggestionManually(final int index,
            final SuggestedWordInfo suggestedWordInfo) {
        // A manual pick ends undo-delete and advance-space handling.
        mAdvanceSpaceState = false;
        mUndoDeleteState = 0;
        if (suggestedWordInfo.mIsCorrectedWord) {
            mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
            mLastComposedWord.mIsCorrectionWrong = false;
            mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
        }

        sLastTypingTime = System.currentTimeMillis();

        // A one-character pick from the punctuation list is replayed as a key press with
        // coordinates -2 instead of being committed as a word.
        if (suggestedWordInfo.mWord.length() == 1 && isShowingPunctuationList()) {
            final int primaryCode = suggestedWordInfo.mWord.charAt(0);
            onCodeInput(primaryCode, -2, -2);
            return;
        }


        final SuggestionStripView strip = mSuggestionStripView;

        mConnection.beginBatchEdit();
        // In space state 4, outside batch mode, the pending space is made real before the word.
        // The exception is when the word's first character strips or swaps weak spaces.
        if (4 == mSpaceState && suggestedWordInfo.mWord.length() > 0
                && !mWordComposer.isBatchMode()) {
            final int firstChar = Character.codePointAt(suggestedWordInfo.mWord, 0);
            if (!mCurrentSettings.isWeakSpaceStripper(firstChar)
                    && !mCurrentSettings.isWeakSpaceSwapper(firstChar)) {
                promotePhantomSpace();
            }
        }
        // An application completion is used only when the index is inside the array. This path
        // ends the batch edit itself before returning.
        if (mCurrentSettings.isApplicationSpecifiedCompletionsOn()
                && mApplicationSpecifiedCompletions != null
                && index >= 0 && index < mApplicationSpecifiedCompletions.length) {
            if (strip != null) {
                strip.clearSuggestionView();
            }
            mKeyboardSwitcher.updateShiftState();
            resetComposingState(true /* alsoResetLastComposedWord */);
            final CompletionInfo completionInfo = mApplicationSpecifiedCompletions[index];
            mConnection.commitCompletion(completionInfo);
            mConnection.endBatchEdit();
            return;
        }

        // We need to log before we commit, because the word is affected by the commit.
        mExpectingUpdateSelection = true;
        final String wordForAppending = suggestedWordInfo.getWordsForAppending();
        mLogger.increaseSuggestionTouchCounterByValue(LabanKeyUtils.countWord(wordForAppending));
        commitChosenWord(applyCurrentKeyboardShiftState(wordForAppending), 1, "");

        // The new space state depends on whether a space was inserted, and on smart space when it
        // was.
        if (insertSpace(0)) {
            mSpaceState =
                    mCurrentSettings.mSmartSpaceEnabled ?
                            5 :
                            6;
        } else {
            mSpaceState = 4;
        }
        mConnection.endBatchEdit();
        mLastComposedWord.deactivate();
        mKeyboardSwitcher.updateShiftState();
        // Refresh the strip for the word just committed.
        mTaskThread.postUpdateSuggestionStrip(0);
    }

    @Override
    public void forgetSuggestion(SuggestedWordInfo word) {
        if (null == mUserHistoryDictionary) {
            return;
        }

        if (null != word.mWord) {
            String lowerCaseWord = word.mWord.toLowerCase();
            mUserHistoryDictionary.removeUnigramEntry(lowerCaseWord);
            // A two-word entry also drops its pair. "hello world" removes the unigram "hello
            // world" and the ngram "hello" → "world". Entries of three or more words lose only the
            // unigram.
            String[] strs = lowerCaseWord.split(" ");
            if (strs.length == 2) {
                mUserHistoryDictionary.removeNgramEntry(strs[0], strs[1]);
            }
        }

        clearSuggestionStrip();
    }

    private void commitChosenWord(final CharSequence chosenWord, final int commitType,
            final String separatorString) {
        if (mSuggestionStripView != null) {
            final SuggestedWords suggestedWords = mSuggestionStripView.getSuggestions();
            mConnection.commitText(SuggestionSpanUtils.getTextWithSuggestionSpan(
                    this, chosenWord, suggestedWords, mIsMainDictionaryAvailable), 1);
        } else {
            mConnection.commitText(chosenWord, 1);
        }

        final CharSequence prevWord = addToUserHistoryDictionary(chosenWord);
        // Must be computed before commitWord replaces mLastComposedWord, because it compares
        // against the previous word's wrong correction.
        final boolean isReadyToLearn = mLastComposedWord.mIsCorrectionWrong && TextUtils.equals(
                mWordComposer.mTypedWord.toString().toLowerCase(),
                mLastComposedWord.mWrongCorrectedWord.toLowerCase());
        mLastComposedWord = mWordComposer.commitWord(commitType, chosenWord.toString(), separatorString, prevWord);
        mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = isReadyToLearn;

        AdsWordBuffer buffer = AdsWordBuffer.getInstance();
        // Every committed word, corrected or not, is pushed to the shared buffer.
        buffer.push(chosenWord.toString());
    }

    private void setPunctuationSuggestions() {
        if (mCurrentSettings.mBigramPredictionEnabled) {
            clearSuggestionStrip();
        } else {
            setSuggestionStrip(mCurrentSettings.mSuggestPuncList, SuggestedWords.EMPTY, false);
        }
        setAutoCorrectionIndicator(false);
        // Visibility is only reapplied when the strip is not meant to be visible and no ad is
        // showing.
        if (!isSuggestionsStripVisible()) {
            if (mSuggestionStripView != null && !mSuggestionStripView.isShowingAd()) {
                setSuggestionStripShown(isSuggestionsStripVisible());
            }
        }
    }

    private CharSequence addToUserHistoryDictionary(final CharSequence suggestion) {
        // Always returns null, so commitChosenWord always passes a null previous word to
        // commitWord.
        if (null == mSuggest || null == mUserHistoryDictionary || TextUtils.isEmpty(suggestion))
            return null;
        if (mCurrentSettings.isPasswordInput())
            return null;
        final String suggestionStr = suggestion.toString();

        // The main dictionary is handed to the learner lazily, on the first append after it
        // becomes available.
        if (!mUserHistoryLearner.isMainDictionaryAvailable()) {
            Dictionary mainDict = mSuggest.getMainDictionary();
            if (mainDict != null) {
                mUserHistoryLearner.setMainDictionary(mainDict);
            }
        }
        mUserHistoryLearner.append(suggestionStr);
        return null;
    }

    /**
     * @param typedCode first letter typed by user
     * @return a boolean value to indicate whether the suggestion restarted
     */
    private boolean restartComposingOnWordBeforeCursor(final int typedCode, final int x, final int y) {
        final RichInputConnection.Range range =
                mConnection.getWordRangeNoSeparatorsAtCursor(mCurrentSettings);

        // Nothing to restart when the cursor is not right after word characters.
        if (range == null || range.mCharsBefore <= 0)
            return false;
        mWordComposer.setComposingWord(range.mWord.subSequence(0, range.mCharsBefore), mKeyboardSwitcher.getKeyboard());
        mWordComposer.add(typedCode, x, y, false);
        mConnection.beginBatchEdit();
        final int cursorPosition = mConnection.getCursorPosition();
        // If the cursor position is unknown, the characters are deleted and rewritten as composing
        // text instead of being marked in place.
        if (cursorPosition != -1) {
            mConnection.setComposingRegion(cursorPosition - range.mCharsBefore, cursorPosition);
        } else {
            mConnection.deleteSurroundingText(range.mCharsBefore, 0);
        }
        CharSequence wordAfterCommit = mWordComposer.getTypedWord();
        mConnection.setComposingText(getTextWithUnderline(wordAfterCommit), 1);
        mConnection.endBatchEdit();
        // Suggestions are posted only when requested for the current orientation. The method still
        // returns true.
        if (mCurrentSettings.isSuggestionsRequested(mDisplayOrientation))
            postUpdateSuggestionStrip();
        return true;
    }

    public final UIHandler mHandler = new UIHandler(this);
    public TaskSync mTaskSync = new TaskSync();

    public TaskThread mTaskThread = new TaskThread("LabanKey worker", this);

    public static long sLastTypingTime = 0;

    protected final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();

}
