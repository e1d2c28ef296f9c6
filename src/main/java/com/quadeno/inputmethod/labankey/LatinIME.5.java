package com.quadeno.inputmethod.labankey;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.android.inputmethod.compat.SuggestionSpanUtils;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.KeyDetector;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import java.util.ArrayList;

public class LatinIME extends InputMethodService implements KeyboardActionListener,
        SuggestionStripView.Listener, TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener,
        SubtypeManager.SubtypeChangedListener, AddOnActionListener, AudioAndHapticFeedbackManager.Feedbackable {
    private static final String TAG = LatinIME.class.getSimpleName();
    private static boolean DEBUG;

    private SettingsValues mCurrentSettings;

    private boolean mAdvanceSpaceState =false;

    private boolean mUndoCorrectNeedUpdatePos = false;
    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;

    private WordComposer mWordComposer = mLatinComposer;
    private RichInputConnection mConnection = new RichInputConnection(this);
    private int mSpaceState;

    // State of whether last delete was an undo.
    private int mUndoDeleteState;
    private int mLastSelectionStart = -1;
    private int mLastSelectionEnd = -1;
    private CharSequence mEnteredText;
    private boolean mExpectingUpdateSelection;

    private int mDisplayOrientation;
    private int mDeleteCount;

    protected final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();

    private long mLastAccelerateDeleteTime = 0;
    private int mDeleteSpeed = 220;

    private UserHistoryLearner mUserHistoryLearner;

    public final UIHandler mHandler = new UIHandler(this);

    private GestureLibrary mGestures;
    private boolean mGestureHandledByGspot;
    private int mMinDistanceToEnableHideKeyboardGesture;
    private boolean mIsAutoCorrectionIndicatorOn;

    private SuggestionStripView mSuggestionStripView;

    private void showGesturePreviewAndSuggestionStrip(final SuggestedWords suggestedWords,
            final boolean dismissGestureFloatingPreviewText) {
        // The preview shows the top suggestion, or null when there are none.
        final String batchInputWord = suggestedWords.size() > 0
                ? suggestedWords.getWord(0) : null;
        final MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        mainKeyboardView.showGestureFloatingPreviewText(batchInputWord);

        showSuggestionStrip(suggestedWords, SuggestedWords.EMPTY, null);
        if (dismissGestureFloatingPreviewText) {
            mainKeyboardView.dismissGestureFloatingPreviewText();
        }
    }

    @Override
    public void onUpdateBatchInput(final InputPointers batchPointers) {
        // Batch updates are forwarded only while gesture input is enabled.
        if (mCurrentSettings.mGestureInputEnabled) {
            BatchInputUpdater.getInstance().onUpdateBatchInput(batchPointers, this);
            return;
        }
    }

    private void recognizeGesture(InputPointers batchPointers) throws Throwable {
        if (mGestures == null) {
            Log.e(TAG, "No gestures LOADED");
            return;
        }
        // Recognition is skipped when there is no composing word and the delete/hide gestures are
        // off.
        if (!mWordComposer.isComposingWord() && !mCurrentSettings.mDeleteHideGestureEnabled) {
            return ;
        }
        final int[] xCoordinates = batchPointers.getXCoordinates();
        final int[] yCoordinates = batchPointers.getYCoordinates();
        final int[] times = batchPointers.getTimes();
        final int pointerSize = batchPointers.getPointerSize();
        // A stroke that starts on the G key is not treated as a gesture.
        if (pointerSize > 0) {
            int x = xCoordinates[0];
            int y = yCoordinates[0];
            boolean isGKey = isGKeyPoint(x,y);
            if (isGKey) {
                return;
            }
        }
        ArrayList<GesturePoint> gesturePoints = new ArrayList<GesturePoint>(pointerSize);
        for (int i = 0; i < pointerSize; i++) {
            gesturePoints.add(new GesturePoint(xCoordinates[i],yCoordinates[i],times[i]));
        }
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(gesturePoints));
        ArrayList<Prediction> predictions = mGestures.recognize(gesture);
        if (DEBUG) {
            for (Prediction p : predictions) {
                String str = String.format("Prediction: %s. Score: %.2f", p.name, p.score);
                Log.d(TAG, str);
            }
        }

        // Direction comes only from the first and last points. A single point counts as neither
        // left-to-right nor top-to-bottom.
        boolean isLeftToRight = false;
        boolean isTopToBottom = false;
        if (pointerSize > 1 && xCoordinates[pointerSize - 1] > xCoordinates[0]) {
            isLeftToRight = true;
        }
        if (pointerSize > 1 && yCoordinates[pointerSize - 1] > yCoordinates[0]) {
            isTopToBottom = true;
        }
        if (predictions.size() > 0) {
            Prediction p = predictions.get(0);
            // Only the best prediction is used, and only when its score is at least 20.
            if (p.score >= 20.0) {
                boolean isGestureHandled = true;
                if (mCurrentSettings.mDeleteHideGestureEnabled) {
                    if (p.name.equals("dd") && !isLeftToRight) {
                        isGestureHandled = false;
                        // With a non-empty composing word, the whole word is cleared and empty
                        // composing text is set. With an empty one, one character before the
                        // cursor is deleted.
                        if (mWordComposer.isComposingWord()) {
                            if (mWordComposer.size() > 0) {
                                mWordComposer.reset();
                                mConnection.setComposingText(getTextWithUnderline(mWordComposer.getTypedWord()), 1);
                            } else {
                                mConnection.deleteSurroundingText(1, 0);
                            }
                        } else {
                            deletePreviousWord();
                        }
                    } else if (p.name.equals("nang") && isTopToBottom && gesture.getLength() > mMinDistanceToEnableHideKeyboardGesture) {
                        isGestureHandled = false;
                        handleHideKeyboardKey();
                    }
                }
                // After a delete or hide gesture has run, isGestureHandled is false and tone marks
                // are not applied.
                if (mCurrentSettings.mToneMarkGestureEnabled && isGestureHandled) {
                    if (mWordComposer.processGesture(p.name)) {
                        mConnection.setComposingText(getTextWithUnderline(mWordComposer.getTypedWord()), 1);
                        postUpdateSuggestionStrip();
                    }
                }
            }
        }
    }

    private boolean isGKeyPoint(int x, int y) {
        MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            KeyDetector detector = mainKeyboardView.getKeyDetector();
            if (detector != null) {
                Key key =  detector.detectHitKey(x, y);
                if (key != null) {
                    return key.isGKey();
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onEndBatchInput(final InputPointers batchPointers) {
        // Outside the batch-input path, the stroke is matched against the gesture library, and any
        // Throwable from recognition is swallowed.
        if (!mGestureHandledByGspot) {
            try {
                recognizeGesture(batchPointers);
            } catch (Throwable e) {
                //Do nothing;
            }
            return;
        }

        finishGspotHandleProcess();
        if (mCurrentSettings.mGestureInputEnabled) {
            final SuggestedWords suggestedWords = BatchInputUpdater.getInstance().onEndBatchInput(batchPointers, this);
            String batchInputedWord = null;
            if (suggestedWords.size() > 0) {
                batchInputedWord = suggestedWords.getWord(0);
            }
            if (!TextUtils.isEmpty(batchInputedWord)) {
                mWordComposer.setBatchInputWord(batchInputedWord);
                mConnection.beginBatchEdit();
                // Inside one batch edit, the phantom space is promoted before the new word is
                // composed, so both edits reach the field together.
                if (4 == mSpaceState) {
                    promotePhantomSpace();
                }
                mConnection.setComposingText(batchInputedWord, 1);
                mExpectingUpdateSelection = true;
                mConnection.endBatchEdit();
                // Space state must be updated before calling updateShiftState
                mSpaceState = 4;
                mKeyboardSwitcher.updateShiftState();
            }
        }
    }

    // When the text starts with "." followed by a letter and a period is already
    // before the cursor, the leading period of the text is dropped.
    private CharSequence specificTldProcessingOnTextInput(final CharSequence text) {
        if (text.length() <= 1 || text.charAt(0) != '.'
            || !Character.isLetter(text.charAt(1))) {
            return text;
        }
        // The space state is cleared for any text that starts with a period followed by a letter,
        // whether or not the period is dropped.
        mSpaceState = 0;
        // If no single period is before the cursor, firstOne stays -1 and the full text is
        // returned. Otherwise the leading period is dropped. For example, ".com" after "." gives
        // "com".
        final int lastOne = -1;
        int firstOne = 0;
        final CharSequence lastOneTxt = mConnection.getTextBeforeCursor(1,0);
        if (null == lastOneTxt || lastOneTxt.length() != 1 || lastOneTxt.charAt(0) != '.')
        {
            firstOne = lastOne;
        }
        return text.subSequence(firstOne + 1, text.length());
    }
    /**
     * Handle a cancellation of user input.
     */
    @Override
    public void onCancelInput() {
        mKeyboardSwitcher.onCancelInput();
    }

    private void handleBackspace(final int spaceState) {
        mExpectingUpdateSelection = true;
        mHandler.postUpdateShiftState();
        mHandler.postUpdateToolbarState();
        mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
        if (mWordComposer.isComposingWord()) {
            final int length = mWordComposer.size();
            if (length > 0) {
                // Once mDeleteCount exceeds 12, or in phantom-space state, backspace drops the
                // whole composing word instead of its last character.
                if (4 != spaceState && mDeleteCount <= 12) {
                    mWordComposer.deleteLast();
                } else {
                    mWordComposer.reset();
                }
                mConnection.setComposingText(getTextWithUnderline(mWordComposer.getTypedWord()), 1);
                postUpdateSuggestionStrip();
                if (length == 1) { // Here we are deleting the last char of the word
                    mAdvanceSpaceState = false;
                    mUndoDeleteState = 0;
                    mHandler.clearSuggestionStrip();
                }
            } else {
                mAdvanceSpaceState = false;
                mUndoDeleteState = 0;
                mConnection.deleteSurroundingText(1, 0);
            }
        } else { // not composing
            if (mLastComposedWord.canRevertCommit()) {
                // Undo of a commit is a two-step state. With suggestions on, the first backspace
                // reverts the commit at once. With suggestions off, the first backspace deletes
                // one character and sets the state to 1, and the next backspace reverts the
                // commit.
                if (mUndoDeleteState == 0) {
                    mUndoDeleteState = 1;
                    if (mCurrentSettings.isSuggestionsEnabled()) {
                        mUndoCorrectNeedUpdatePos = true;
                        revertCommit();
                        return;
                    } else {
                        //we keep the last composed word so a further backspace can still revert it
                        mConnection.deleteSurroundingText(1, 0);
                        return;
                    }
                } else if (mUndoDeleteState == 1 && mCurrentSettings.isSuggestionsDisabled()) {
                    mAdvanceSpaceState = false;
                    mUndoDeleteState = 0; //reset state
                    revertCommit();
                    return;
                }
            }

            mAdvanceSpaceState = false;
            mUndoDeleteState = 0;
            mHandler.clearSuggestionStrip();
            // Multi-character text that was just entered is removed in one step while it is still
            // right before the cursor.
            if (mEnteredText != null && mConnection.sameAsTextBeforeCursor(mEnteredText)) {
                // Cancel multi-character input: remove the text we just entered.
                final int length = mEnteredText.length();
                mConnection.deleteSurroundingText(length, 0);
                mEnteredText = null;
                return;
            }
            // Normal deletion
            if (1 == spaceState) {
                mHandler.cancelDoubleSpacesTimer();
                // Double space: back to previous state + input deleted
                if (mConnection.revertDoubleSpace()) {
                    if (isUserHistoryLearningEnabled()) {
                        mUserHistoryLearner.revertDoubleSpace();
                    }
                    return;
                }
            } else if (2 == spaceState) {
                if (mConnection.revertSwapPunctuation()) {
                    return;
                }
            }

            // With a selection, the cursor is moved to its end and the selected length is deleted
            // before it, which removes the selection.
            if (mLastSelectionStart != mLastSelectionEnd) { // delete the selection
                int deletedLength = mLastSelectionEnd - mLastSelectionStart;
                mConnection.setSelection(mLastSelectionEnd, mLastSelectionEnd);
                mConnection.deleteSurroundingText(deletedLength, 0);
            } else {
                // An unknown cursor position is only logged, and deletion still goes ahead.
                if (-1 == mLastSelectionEnd) {
                    // This should never happen. If it does, it's a bug.
                    Log.e(TAG, "Backspace when we don't know the selection position");
                }
                if (mDeleteCount > 12 && !mKeyboardSwitcher.isUsingEmailKeyboardMode()) {
                    deletePreviousWord();
                } else {
                    deletePreviousCharacter();
                }
            }
        }
    }

    private void deletePreviousCharacter() {
        // Two characters are read so that a surrogate pair just before the cursor is removed as a
        // whole rather than split.
        CharSequence lastChar = mConnection.getTextBeforeCursor(2,0);
        if (!TextUtils.isEmpty(lastChar) && Character.isHighSurrogate(lastChar.charAt(0) ) )
            mConnection.deleteSurroundingText(2, 0);
        else
            mConnection.deleteSurroundingText(1, 0);
        if (isUserHistoryLearningEnabled())
            mUserHistoryLearner.deleteLast();
    }

    private boolean isSuggestionsDisabled() {
        return (null != mCurrentSettings) && mCurrentSettings.isSuggestionsDisabled();
    }

    private boolean isUserHistoryLearningEnabled() {
        return (null != mUserHistoryLearner);
    }
    private void deletePreviousWord() {
        final long now = SystemClock.uptimeMillis();
        // Rate-limited: this runs only when more than mDeleteSpeed ms have passed since the last
        // accepted deletion. Each accepted deletion lowers the interval by 4 ms, from 220 down to
        // a floor of 200, so 220, 216, 212, 208, 204, 200.
        if (now > (mLastAccelerateDeleteTime + mDeleteSpeed)) {
            vibrateFeedback();
            mLastAccelerateDeleteTime = now;
            // At most 100 characters are read. A word with no space or line break in that range is
            // deleted only up to those 100 characters.
            CharSequence lastTwoChars = mConnection.getTextBeforeCursor(100, 0);
            final int deleteLength;
            if (!TextUtils.isEmpty(lastTwoChars)) {
                int keyboardModeId = mKeyboardSwitcher.getKeyboardMode();
                switch (keyboardModeId) {
                    case 1:
                        deleteLength = getRemoveWordLengthInUrKeyboardMode(lastTwoChars);
                        mConnection.deleteSurroundingText(deleteLength, 0);
                        break;
                    default:
                        deleteLength = getLastWordLength(lastTwoChars.toString());
                        mConnection.deleteSurroundingText(deleteLength, 0);
                        break;
                }
            } else {
                // deleteLength is kept at 1 so the learner removes the same amount as the field.
                deleteLength = 1;
                mConnection.deleteSurroundingText(1, 0);
            }
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.deleteLast(deleteLength);
            if (mDeleteSpeed - 4 >= 200) {
                mDeleteSpeed -= 4;
            }
        }
    }

    /**
     * Returns the text length minus the last separator's index. For a 10-character text with its
     * last separator at index 6, that is 4: the separator plus the 3 characters after it. With no
     * separator the whole text is removed. An empty text still yields 1.
     */
    private static int getRemoveWordLengthInUrKeyboardMode(final CharSequence text) {
        final int lastWordPos = getLastSeparatorPosition(text);
        int length = text.toString().length() - lastWordPos;
        if (length <= 0) {
            length = 1;
        }
        return length;
    }

    private static int getLastSeparatorPosition(final CharSequence text) {
        if (text != null) {
            final int length = text.length();
            for (int i = length - 1; i >= 0; --i) {
                final char c = text.charAt(i);
                if (SettingsValues.getCurrent().isWordSeparator(c)) {
                    return i;
                }
            }
        }
        // Returns 0 both when no separator is found and when the only one is at index 0.
        return 0;
    }

    private static int getLastSpacePosition(final CharSequence text) {
        if (text != null) {
            final int length = text.length();
            for (int i = length - 1; i >= 0; --i) {
                final char c = text.charAt(i);
                if (c == ' ' || c == '\n') {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The scan walks backwards in UTF-16 units. Trailing spaces and line breaks are counted until
     * the first other character, then characters are counted up to the next space or line break.
     * For example, "hello world  " gives 2 + 5 = 7. A surrogate pair counts as two units and ends
     * the scan, so "ab" followed by one emoji gives 2.
     */
    private static int getLastWordLength(String word) {
        final int length = word.length();
        boolean hasChar = false;
        int letterCount = 0;
        for (int i = length; i > 0;) {
            final int codePoint = Character.codePointBefore(word, i);
            if (codePoint == ' ' || codePoint == '\n') {
                if (hasChar) {
                    break;
                }
                letterCount++;
                i--;
            } else {
                final char c = word.charAt(i - 1);
                if (Character.isHighSurrogate(c)) {
                    if (hasChar) {
                        letterCount++;
                        break;
                    }
                } else {
                    hasChar = true;
                    letterCount++;
                }
                i--;
            }
        }
        return letterCount;
    }

    private boolean maybeStripSpace(final int code, final int spaceState,
                                    final boolean isFromSuggestionStrip) {
        boolean shouldSwap = false;
        // A line break in swap-punctuation state removes the trailing space. Swap and strip apply
        // only to input from the suggestion strip in states 2 or 3. A true return tells the caller
        // to swap the character with the space.
        if ('\n' == code && 2 == spaceState) {
            mConnection.removeTrailingSpace();
        } else if ((3 == spaceState || 2 == spaceState) && isFromSuggestionStrip) {
            if (mCurrentSettings.isWeakSpaceSwapper(code)) {
                // Current character is weak space swapper
                shouldSwap = true;
            } else if (mCurrentSettings.isWeakSpaceStripper(code)) {
                // Current character is a weak space stripper
                mConnection.removeTrailingSpace();
            }
        }
        return shouldSwap;
    }

    private void handleCharacter(final int primaryCode, final int x,
                                 final int y, final int spaceState) {
        boolean didAutoCorrect = false;
        boolean isComposing = mWordComposer.isComposingWord();

        // A phantom space is promoted before any character that is not excluded from word
        // separators. Composing in that state throws, so the state must never coexist with a
        // composing word.
        if (4 == spaceState) {
            if (!mCurrentSettings.isSymbolExcludedFromWordSeparators(primaryCode)) {
                if (isComposing) {
                    throw new RuntimeException("Should not be composing here");
                } else {
                    promotePhantomSpace();
                }
            }
        }

        boolean init = false;
        if (!isComposing && (
                isAlphabet(primaryCode)
                || (mCurrentSettings.useVniMethod() && isAlphaOrDigit(primaryCode))
                || mCurrentSettings.isSymbolExcludedFromWordSeparators(primaryCode))
                && (mCurrentSettings.isSuggestionsRequested(mDisplayOrientation)
                || (mCurrentSettings.isComposingEnabled() && mWordComposer.canComposeWithoutSuggestion())))
        {
            // An apostrophe does not start a new word
            isComposing = '\'' != primaryCode;
            resetComposingState(false);
            init = isComposing;
        }

        if (isComposing) {
            int keyX = x, keyY = y;
            // Real coordinates are converted to key-detector touch coordinates. Invalid ones are
            // passed to the composer unchanged.
            if (!KeyboardActionListener.Adapter.isInvalidCoordinate(x)
                && !KeyboardActionListener.Adapter.isInvalidCoordinate(y))
            {
                KeyDetector keyDetector = mKeyboardSwitcher.getMainKeyboardView().getKeyDetector();
                keyX = keyDetector.getTouchX(x);
                keyY = keyDetector.getTouchY(y);
            }
            // When a new word starts, try to resume composing on the word before the cursor
            boolean restarted = false;
            // Resuming on the word before the cursor is tried only when this character starts a
            // new word.
            if (init) {
                restarted = restartComposingOnWordBeforeCursor(primaryCode, keyX, keyY);
            }
            if (!restarted) {
                mWordComposer.add(primaryCode, keyX, keyY, false);
                if (mWordComposer.size() == 1) {
                    // If we just added the first character, store the capitalization mode state.
                    mWordComposer.setCapitalizedModeAtStartComposingTime(getActualCapsMode());
                }
                mConnection.setComposingText(getTextWithUnderline(mWordComposer.getTypedWord()), 1);
            }
        } else {
            // An x of -2 marks input coming from the suggestion strip
            didAutoCorrect = maybeStripSpace(primaryCode, spaceState, -2 == x);
            sendKeyCodePoint(primaryCode);
            // Only non-password input is fed to the learner here.
            if (isUserHistoryLearningEnabled() && null != mCurrentSettings && !mCurrentSettings.isPasswordInput())
                mUserHistoryLearner.addCodePoint(primaryCode);
            if (didAutoCorrect) {
                swapSwapperAndSpace();
                mSpaceState = 3;
            }
        }
        postUpdateSuggestionStrip();
    }

    private boolean handleSeparator(final int primaryCode, final int x,
                                    final int y, final int spaceState) {
        boolean didAutoCorrect = false;
        if (mWordComposer.isComposingWord()) {
            mWordComposer.finishWord();
            // Autocorrection runs unless the last composed word is flagged as a wrong correction
            // and the typed word equals, ignoring case, the word recorded as that wrong
            // correction; in that case the word is committed as typed.
            if (mCurrentSettings.mCorrectionEnabled && ((!mLastComposedWord.mIsCorrectionWrong)  || !mWordComposer.mTypedWord.toString().equalsIgnoreCase(mLastComposedWord.mWrongCorrectedWord))) {
                didAutoCorrect = true;
                String seperatorString = new String(new int[] {
                        primaryCode
                }, 0, 1);
                commitCurrentAutoCorrection(seperatorString);
            } else {
                String seperatorString = new String(new int[] {
                        primaryCode
                }, 0, 1);
                commitTyped(seperatorString);
            }
        }
        final boolean swapWeakSpace = maybeStripSpace(primaryCode, spaceState, -2 == x);

        if (4 == spaceState && mCurrentSettings.isPhantomSpacePromotingSymbol(primaryCode)) {
            promotePhantomSpace();
        }

        boolean advancedSpaceStripped = false;
        // When the previous state is 5 or 6, the space before the cursor was inserted
        // automatically. An allowed punctuation mark replaces it: the space is removed, the mark
        // is sent, and the space is sent again after it, so "word " plus "," gives "word, ". The
        // learner gets matching deleteLast(1) and addCodePoint calls so it stays in step with the
        // field.
        if ((5 == spaceState
                || 6 == spaceState)
                && ' ' != primaryCode
                && mCurrentSettings.allowAdvanceSpace(primaryCode))
        {
            mConnection.removeTrailingSpace();
            advancedSpaceStripped = true;
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.deleteLast(1);
        }
        sendKeyCodePoint(primaryCode);
        if (isUserHistoryLearningEnabled())
            mUserHistoryLearner.addCodePoint(primaryCode);
        if ((5 == spaceState || 6 == spaceState)
                && advancedSpaceStripped
                && mCurrentSettings.allowAdvanceSpace(primaryCode))
        {
            sendKeyCodePoint(' '); //send the space after the punctuation
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.addCodePoint(' ');
            // Restoring 5 or 6 here makes the smart-space branch below skip, so the space is not
            // inserted a second time.
            mSpaceState = spaceState; //restore the previous space state

        }

        postUpdateSuggestionStrip();

        // A space either completes a double space (state 1) or sets state 3, unless the
        // punctuation list is showing. Either way the double-space timer is restarted.
        if (' ' == primaryCode) {
            if (maybeDoubleSpace()) {
                mSpaceState = 1;
            } else if (!isShowingPunctuationList()) {
                mSpaceState = 3;
            }
            mHandler.startDoubleSpacesTimer();
        } else {
            if (swapWeakSpace) {
                swapSwapperAndSpace();
                mSpaceState = 2;
            } else if (4 == spaceState
                    && !mCurrentSettings.isWeakSpaceStripper(primaryCode)
                    && !mCurrentSettings.isPhantomSpacePromotingSymbol(primaryCode)) {
                mSpaceState = 4;
            } else if (mCurrentSettings.mSmartSpaceEnabled) {
                // This reads the field, not the parameter, so it sees the state restored above.
                if (mSpaceState != 5
                    && mSpaceState != 6) {
                    if (mCurrentSettings.allowAdvanceSpace(primaryCode) &&
                        !mKeyboardSwitcher.isUsingEmailKeyboardMode()
                        ) {
                        if (mCurrentSettings.isNumberSeparator(primaryCode)) {
                            final CharSequence beforeLastWord = getLastWordBeforeSeparator();
                            // For a number separator, a space is added only when the text since
                            // the last space or line break does not match the bypass regex. A null
                            // read from the field adds no space.
                            if (beforeLastWord != null
                                    && !beforeLastWord.toString().matches(mCurrentSettings.getByPassAdvanceSpaceRegex())
                                    ) {
                                //example 3.4
                                mAdvanceSpaceState = true;
                                final int space = ' ';
                                sendKeyCodePoint(space);
                                if (isUserHistoryLearningEnabled())
                                    mUserHistoryLearner.addCodePoint(space);
                                mSpaceState = 5;
                            }
                        } else {
                            final int space = ' ';
                            sendKeyCodePoint(space);
                            if (isUserHistoryLearningEnabled())
                                mUserHistoryLearner.addCodePoint(space);
                            mSpaceState = 5;
                        }
                    }
                }
            }
            setPunctuationSuggestions();
        }
        mKeyboardSwitcher.updateShiftState();
        return didAutoCorrect;
    }

    private CharSequence getLastWordBeforeSeparator()
    {
        // Reads up to 20 characters and returns the part after the last space or line break, so
        // "price 3" gives "3". A null read returns null.
        final int lengthNeedToGet = 20;
        CharSequence beforeLastWord = mConnection.getTextBeforeCursor(lengthNeedToGet, 0);
        // Keep only the text after the last space or line break
        int lastSpacePos = getLastSpacePosition(beforeLastWord);
        if (lastSpacePos > -1) {
            return beforeLastWord.subSequence(lastSpacePos + 1,beforeLastWord.length());
        }
        return beforeLastWord;
    }

    private CharSequence getTextWithUnderline(final CharSequence text) {
        return mIsAutoCorrectionIndicatorOn ? SuggestionSpanUtils.getTextWithAutoCorrectionIndicatorUnderline(this, text): text;
    }

    private void handleClose() {
        // The composing word is committed with an empty separator before the window is hidden.
        commitTyped("");
        requestHideSelf(0);
        final MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.closing();
        }
    }

    private boolean isShowingPunctuationList() {
        if (mSuggestionStripView == null) return false;
        // The suggestions are compared by reference with the settings' punctuation list.
        return mCurrentSettings.mSuggestPuncList == mSuggestionStripView.getSuggestions();
    }

}
