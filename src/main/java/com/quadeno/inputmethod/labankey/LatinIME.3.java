package com.quadeno.inputmethod.labankey;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.android.inputmethod.keyboard.ViewLayoutUtils;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.labankey.UserGuideManager;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.emoji.RecentEmojiSupporter;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.report.KeyLogger;
import com.quadeno.labankey.report.actionloglib.app.AppCounterLogger;
import com.quadeno.labankey.report.actionloglib.stat.StatLogger;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import java.util.ArrayList;

public class LatinIME extends InputMethodService implements KeyboardActionListener,
        SuggestionStripView.Listener, TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener,
        SubtypeManager.SubtypeChangedListener, AddOnActionListener, AudioAndHapticFeedbackManager.Feedbackable {

    private static final String TAG = LatinIME.class.getSimpleName();

    private static boolean DEBUG;

    private final SubtypeState mSubtypeState = new SubtypeState();

    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;

    private WordComposer mWordComposer = mLatinComposer;

    private RichInputConnection mConnection = new RichInputConnection(this);
    private KeyLogger mLogger = KeyLogger.instance();
    private SettingsValues mCurrentSettings;

    public static long sLastTypingTime;
    private long mLastCheckOpenKeyboardTime = 0;
    private boolean mAllowToShowAdWhenIdleTyping = false;

    private int mLastSelectionStart = -1;
    private int mLastSelectionEnd = -1;
    private boolean mExpectingUpdateSelection;
    private int mLastWordStart = -1;
    private int mLastWordEnd = -1;
    private int mSpaceState;

    private int mDisplayOrientation;

    public final UIHandler mHandler = new UIHandler(this);
    private boolean isKeyboardHide = false;

    protected KeyboardAddOn mAttachedAddOn = null;

    private SharedPreferences mPrefs;

    private final SubtypeSwitcher mSubtypeSwitcher = SubtypeSwitcher.getInstance();
    protected final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();

    private CompletionInfo[] mApplicationSpecifiedCompletions;
    private SuggestionStripView mSuggestionStripView;
    private OnSuggestionVisibilityChangedListener mSuggestionChangedListener;

    public String mFocusAppPackageName;
    private ApplicationInfo mTargetApplicationInfo;
    private UserHistoryDictionary mUserHistoryDictionary;
    private UserHistoryLearner mUserHistoryLearner;

    private boolean isSameOrientation(Configuration configuration) {
        return mDisplayOrientation == configuration.orientation;
    }

    private void logOpenKeyboardStat() {
        final long now = System.currentTimeMillis();
        // At most one stat per day per service instance. The field starts at 0, so the first call
        // always logs.
        if (now - mLastCheckOpenKeyboardTime >= DateUtils.DAY_IN_MILLIS) {
            mLastCheckOpenKeyboardTime = now;
            StatLogger.logOpenAppAsync(this);
        }
    }

    @Override
    public void onTargetApplicationKnown(ApplicationInfo info) {
        mTargetApplicationInfo = info;
    }

    @Override
    public void onWindowShown() {
        isKeyboardHide = false;
        if (mKeyboardSwitcher.getEmojiStripView() != null) {
            mKeyboardSwitcher.getEmojiStripView().resume();
        }
        if (AdConfig.getInstance().isEnabled()) {
            tryToShowOnStartInputAdvertisement();
        }
        super.onWindowShown();
    }

    @Override
    public void onWindowHidden() {
        // Here super runs first; in onWindowShown it runs last.
        super.onWindowHidden();
        MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.closing();
        }
        InputView currentInputView = mKeyboardSwitcher.getCurrentInputView();
        if (currentInputView != null) currentInputView.release();
    }

    private void onFinishInputInternal() {
        super.onFinishInput();
        MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.closeExceptNavigation();
        }
    }

    private void onFinishInputViewInternal(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        mKeyboardSwitcher.onFinishInputView();
        mKeyboardSwitcher.deallocateMemory();
        MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.cancelAllMessages();
        }
        abortUpdateSuggestion();
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int composingSpanStart, int composingSpanEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                composingSpanStart, composingSpanEnd);
        if (DEBUG) {
            Log.i(TAG, "onUpdateSelection: oss=" + oldSelStart
                    + ", ose=" + oldSelEnd
                    + ", lss=" + mLastSelectionStart
                    + ", lse=" + mLastSelectionEnd
                    + ", nss=" + newSelStart
                    + ", nse=" + newSelEnd
                    + ", cs=" + composingSpanStart
                    + ", ce=" + composingSpanEnd);
        }

        // This compares against mLastSelectionStart, which still holds the previous update's
        // value, because it is only overwritten at the end of this method.
        final boolean selectionChanged = (newSelStart != oldSelStart || newSelEnd != oldSelEnd)
                && mLastSelectionStart != newSelStart;
        final boolean noComposingSpan =
                composingSpanStart == -1 && composingSpanEnd == -1;
        // Only react to selection changes that were not caused by our own edits
        if (!mExpectingUpdateSelection
                && !mConnection.isBelatedExpectedUpdate(oldSelStart, newSelStart)) {
            mSpaceState = 0;
            // Resetting drops the word being composed. That happens when nothing is being
            // composed, when the caret really moved, or when the editor reports no composing span
            // (both ends -1).
            if (!mWordComposer.isComposingWord() || selectionChanged || noComposingSpan) {
                resetEntireInputState(newSelStart);

                // Move the cursor to the end of the word it was placed in
                if (mConnection != null && mCurrentSettings.mAutoMoveCursor && newSelStart == newSelEnd
                        && (newSelStart < oldSelStart - 1 || newSelStart > oldSelEnd + 1)) {
                    // Spaces, tab, newline, carriage return, period, hyphen, slash and percent all
                    // count as word boundaries here.
                    RichInputConnection.Range wordRange = mConnection.getWordRangeAtCursor(" \t\n\r.-/%", 0);
                    if (wordRange != null) {
                        int move = newSelStart + wordRange.mCharsAfter;
                        // The caret moves only when it sits strictly inside a word and outside the
                        // span last recorded. For "hello" with the caret after "he", mCharsBefore
                        // is 2 and mCharsAfter is 3, so it moves 3 ahead. Recording that span
                        // keeps a second tap inside the same word where it was placed.
                        if (wordRange.mCharsAfter > 0 && wordRange.mCharsAfter < wordRange.mWord.length() &&
                                (mLastWordStart == -1 || mLastWordEnd == -1 || newSelStart < mLastWordStart || newSelStart > mLastWordEnd)) {
                            mConnection.setSelection(move, move);
                        }
                        mLastWordStart = newSelStart - wordRange.mCharsBefore;
                        mLastWordEnd = newSelStart + wordRange.mCharsAfter;
                    }
                }
            }

            final MainKeyboardView mainKeyboardView
                    = mKeyboardSwitcher.getMainKeyboardView();
            dismissGspotTip(mainKeyboardView);
            if (UserGuideManager.shouldShowGuide() && UserGuideManager.getInstance().shouldShowGspotTip()
                    && mainKeyboardView != null && !mainKeyboardView.isShowingNavigationPanel() && !isUsingAddon()) {
                checkShouldDisplayGspotShowCase();
            }
            if (mainKeyboardView != null && !mainKeyboardView.isShowingGspotKeysPanel()) {
                mKeyboardSwitcher.updateShiftState();
            }
        }

        // This is cleared on every update, so one expected flag covers only the next update.
        mExpectingUpdateSelection = false;

        // Make a note of the cursor position
        mLastSelectionStart = newSelStart;
        mLastSelectionEnd = newSelEnd;
        mSubtypeState.currentSubtypeUsed();
    }

    @Override
    public void onViewClicked(boolean focusChanged) {
        super.onViewClicked(focusChanged);
        mKeyboardSwitcher.removeAddonIfExists();
        doPendingCustomRequest();
        mKeyboardSwitcher.closeEmojiIfShowing();
    }

    @Override
    public void onExtractedTextClicked() {
        mKeyboardSwitcher.removeAddonIfExists();
        doPendingCustomRequest();

        // While suggestions are requested for the current orientation, the framework's default
        // handling of extracted-text clicks is skipped; cursor movement below follows the same
        // rule.
        if (!mCurrentSettings.isSuggestionsRequested(mDisplayOrientation)) {
            super.onExtractedTextClicked();
        }
    }

    @Override
    public void onExtractedCursorMovement(final int dx, final int dy) {
        if (!mCurrentSettings.isSuggestionsRequested(mDisplayOrientation)) {
            super.onExtractedCursorMovement(dx, dy);
        }
    }

    @Override
    public void hideWindow() {
        // This flag is set first, before any of the cleanup below, and super.hideWindow runs last.
        isKeyboardHide = true;
        mLastComposedWord.mIsCorrectionWrong = false;
        mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
        // Pending user history is written out before the strip and caches are cleared.
        if (isUserHistoryLearningEnabled() && mUserHistoryDictionary != null
                && mUserHistoryDictionary.needsToFlush()) {
            mUserHistoryDictionary.asyncFlushBinaryDictionary();
        }
        mKeyboardSwitcher.onHideWindow();
        // window hidden -> suggestion strip should be hidden too
        if (mSuggestionStripView != null &&
                mSuggestionStripView.getVisibility() == View.VISIBLE) {
            mSuggestionStripView.onHideWindow();
        }
        clearSuggestionStrip();
        mLogger.flushCounter(this);
        AppCounterLogger.logAsync(this, mFocusAppPackageName, 1);
        clearAdsCached();
        AdLogUtils.clearCachedInfo();
        RecentEmojiSupporter.getInstance().flushRecentEmojiToPrefs(this);
        // A value of -1 means there has been no typing since the window was hidden.
        LatinIME.sLastTypingTime = -1;
        mAllowToShowAdWhenIdleTyping = false;
        safeDismissFullScreenTip();
        super.hideWindow();
    }

    /**
     * Shows the completions supplied by the application in the suggestion strip.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] applicationSpecifiedCompletions) {
        if (DEBUG) {
            Log.i(TAG, "Received completions:");
            if (applicationSpecifiedCompletions != null) {
                for (int i = 0; i < applicationSpecifiedCompletions.length; i++) {
                    Log.i(TAG, "  #" + i + ": " + applicationSpecifiedCompletions[i]);
                }
            }
        }
        if (mCurrentSettings.isApplicationSpecifiedCompletionsOn()) {
            mApplicationSpecifiedCompletions = applicationSpecifiedCompletions;
            // The null is stored before returning, so earlier completions are dropped as well.
            if (applicationSpecifiedCompletions == null) {
                clearSuggestionStrip();
                return;
            }

            final ArrayList<SuggestedWords.SuggestedWordInfo> applicationSuggestedWords =
                    SuggestedWords.getFromApplicationSpecifiedCompletions(
                            applicationSpecifiedCompletions);
            final SuggestedWords suggestedWords = new SuggestedWords(applicationSuggestedWords,
                    null, false, false,
                    false, 4);
            setSuggestionStrip(suggestedWords, SuggestedWords.EMPTY, false);
            setAutoCorrectionIndicator(false);
            // The auto-correction is set to the typed word itself, so committing it keeps what was
            // typed.
            mWordComposer.setAutoCorrection(mWordComposer.getTypedWord());
            setSuggestionStripShown(true);
        }
    }

    private void setSuggestionStripShownInternal(final boolean shown,
                                                 final boolean needsInputViewShown) {
        if (onEvaluateInputViewShown() && mSuggestionStripView != null) {
            final boolean shouldShowSuggestions = shown
                    && (needsInputViewShown ?
                    mKeyboardSwitcher.isShowingAddon() || mKeyboardSwitcher.isShowingMainKeyboardOrEmojiPalettes()
                    : true);
            if (isFullscreenMode()) {
                // In fullscreen the hidden strip gives up its space. Otherwise it stays INVISIBLE,
                // keeping its height so the keyboard does not shift.
                mSuggestionStripView.setVisibility(shouldShowSuggestions ? View.VISIBLE : View.GONE);
            } else {
                mSuggestionStripView.setVisibility(shouldShowSuggestions ? View.VISIBLE : View.INVISIBLE);
            }
            // The keyboard padding follows the strip's actual visibility, which may differ from
            // the requested one.
            updateKeyboardViewPadding(mSuggestionStripView.getVisibility());
        }
        // The listener is told even when the input view is not shown or the strip is null; in that
        // case it receives false.
        if (mSuggestionChangedListener != null) {
            mSuggestionChangedListener.onSuggestionViewChanged(this,
                    mSuggestionStripView != null &&
                            mSuggestionStripView.getVisibility() == View.VISIBLE);
        }
    }

    private void updateKeyboardViewPadding(int suggestionStripVisibility) {
        View keyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (keyboardView != null) {
            final boolean shouldShowSuggestions = suggestionStripVisibility == View.VISIBLE;
            final boolean shouldMoveEmojiShortcutKeyDown = mKeyboardSwitcher.isEmojiStripVisible();
            // The top padding equals the strip height only while the strip is visible, and is 0
            // otherwise.
            final int paddingTop = (shouldShowSuggestions
                    ? (int) getResources().getDimension(R.dimen.suggestions_strip_height) : 0);
            keyboardView.setPadding(0, paddingTop, 0, 0);

            if (shouldMoveEmojiShortcutKeyDown) {
                // The emoji strip view is taken as non-null whenever isEmojiStripVisible is true.
                // Its top margin follows the same strip height as the padding.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mKeyboardSwitcher.getEmojiStripView().getLayoutParams();
                if (shouldShowSuggestions) {
                    lp.topMargin = (int) getResources().getDimension(R.dimen.suggestions_strip_height);
                } else {
                    lp.topMargin = 0;
                }
                mKeyboardSwitcher.getCurrentInputView().requestLayout();
            }
        }
    }


    private void setSuggestionStripShown(boolean shown) {
        // A request to hide is ignored while the strip shows an ad. A request to show always goes
        // through.
        if (shown || mSuggestionStripView == null || !mSuggestionStripView.isShowingAd())
            setSuggestionStripShownInternal(shown, /* needsInputViewShown */true);
    }

    private void updateSoftInputWindowLayoutParameters() {
        // Expand the input method window to the entire screen.
        final Window window = getWindow().getWindow();
        ViewLayoutUtils.updateLayoutHeightOf(window, ViewGroup.LayoutParams.MATCH_PARENT);
        // In non-fullscreen mode, the input view and its parent inputArea expand to
        // the entire screen and are placed at the bottom of the window.
        if (mKeyboardSwitcher.getCurrentInputView() != null) {
            // WRAP_CONTENT is used only in fullscreen mode, and only when
            // "pref_disable_fullscreen_mode" is off. Every other case fills the screen.
            final int layoutHeight = isFullscreenMode()
                    && !mPrefs.getBoolean("pref_disable_fullscreen_mode", false)
                    ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            final View inputArea = window.findViewById(android.R.id.inputArea);
            ViewLayoutUtils.updateLayoutHeightOf(inputArea, layoutHeight);
            ViewLayoutUtils.updateLayoutGravityOf(inputArea, Gravity.BOTTOM);

            ViewLayoutUtils.updateLayoutHeightOf(
                    mKeyboardSwitcher.getCurrentInputView(), layoutHeight);
        }
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (mKeyboardSwitcher.getCurrentInputView() == null) {
            return;
        }

        // Past the early return, the main keyboard view and the suggestion strip are used without
        // null checks.
        final View visibleKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        final int inputHeight = mKeyboardSwitcher.getCurrentInputView().getHeight();
        final int keyboardHeight = mKeyboardSwitcher.isShowingEmojiPalettes()
                ? mKeyboardSwitcher.getEmojiPalettesView().getHeight()
                : visibleKeyboardView.getHeight();
        final int attachedAddOnHeight = isAttachedInputAddOn()
                ? mKeyboardSwitcher.getCurrentInputView().getAttachedAddOnViewHeight() : 0;

        final int imeAreaHeight = keyboardHeight + attachedAddOnHeight;
        // The visible top is measured up from the bottom of the input view. With an input height
        // of 1200, a keyboard of 600 and an add-on of 100, it is 500.
        final int visibleTopY = inputHeight - imeAreaHeight;
        mSuggestionStripView.setMoreSuggestionsHeight(visibleTopY);

        if (visibleKeyboardView.isShown()) {
            final int touchLeft = 0;
            final int touchTop = visibleTopY;
            final int touchRight = visibleKeyboardView.getWidth();
            final int touchBottom = inputHeight +
                    100; // Extend touchable region below the keyboard
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
            outInsets.touchableRegion.set(touchLeft, touchTop, touchRight, touchBottom);
        }
        // The content inset starts below the add-on, so it is 600 in the example above, while the
        // visible inset stays at 500.
        outInsets.contentTopInsets = visibleTopY + attachedAddOnHeight;
        outInsets.visibleTopInsets = visibleTopY;
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        final boolean isFullscreenModeAllowed =
                SettingsValues.isFullscreenModeAllowed(getResources());
        if (super.onEvaluateFullscreenMode() && isFullscreenModeAllowed) {
            // NO_EXTRACT_UI is treated as implying no fullscreen.
            final EditorInfo ei = getCurrentInputEditorInfo();
            // With no editor info, fullscreen is allowed if the framework and settings allow it.
            return ei == null
                    || (ei.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0;
        } else {
            return false;
        }
    }

    @Override
    public void updateFullscreenMode() {
        super.updateFullscreenMode();
        updateSoftInputWindowLayoutParameters();
    }

    private void resetEntireInputState(int newCursorPosition) {
        // The remaining typed word must reach user history before resetComposingState clears the
        // composer, or it would be lost.
        addRemainingWordToUserHistory(); // Add remaining typed word to user history
        learnAndClearUserHistory();
        resetComposingState(true /* alsoResetLastComposedWord */);
        if (mCurrentSettings.mBigramPredictionEnabled) {
            clearSuggestionStrip();
        } else {
            setSuggestionStrip(mCurrentSettings.mSuggestPuncList, SuggestedWords.EMPTY, false);
        }
        // The connection caches are reset last, using the new cursor position.
        mConnection.resetCachesUponCursorMove(newCursorPosition);
    }

    /**
     * Add the word remained in WordComposer to User History
     */
    private void addRemainingWordToUserHistory() {
        if (isUserHistoryLearningEnabled()) {
            CharSequence typedWord = mWordComposer.getTypedWord();
            if (!TextUtils.isEmpty(typedWord)) {
                addToUserHistoryDictionary(typedWord);
            }
        }
    }

    /**
     * learn new user history words and clear User History Memory
     */
    private void learnAndClearUserHistory() {
        if (isUserHistoryLearningEnabled()) {
            mUserHistoryLearner.reset();
        }
    }

    /**
     * Resets the word composer and, if asked, the last composed word.
     */
    private void resetComposingState(boolean alsoResetLastComposedWord) {
        mWordComposer.reset();
        if (alsoResetLastComposedWord) {
            mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
        }
    }

    private void commitCurrentWordComposer() {
        commitTyped("");
    }

    /**
     * Commit the typed string to the editor and remember the last separator string.
     *
     * @param separatorString the separator that's causing the commit, or an empty string
     *   if there is no separator.
     */
    private void commitTyped(String separatorString) {
        if (mWordComposer.isComposingWord()) {
            CharSequence typedWord = mWordComposer.getTypedWord();
            // An empty typed word is never committed.
            if (typedWord.length() > 0) {
                commitChosenWord(typedWord, 0, separatorString);
            }
        }
    }

    // Get the current auto-caps state, factoring in the space state
    public int getCurrentAutoCapsState() {
        // This returns 0 when auto-caps is off or there is no editor info.
        int caps = 0;
        if (mCurrentSettings.mAutoCap) {
            final EditorInfo ei = getCurrentInputEditorInfo();
            if (ei != null) {
                final int inputType = ei.inputType;
                // Warning: this depends on mSpaceState, which may not be the most current value. If
                // mSpaceState gets updated later, whoever called this may need to be told about it.
                caps = mConnection.getCursorCapsMode(inputType, mSubtypeSwitcher.getCurrentSubtypeLocale(),
                        mSpaceState == 4);
            }
        }
        return caps;
    }

    /**
     * Get the current caps mode from the keyboard switcher, resolving the automatic
     * mode from the editor's auto-caps state.
     *
     * @return the current actual caps mode of the keyboard.
     */
    private int getActualCapsMode() {
        final int keyboardShiftMode = mKeyboardSwitcher.getKeyboardShiftMode();
        // Any shift mode other than 5 is returned unchanged. Mode 5 is resolved from the editor's
        // caps state: character caps gives 7, any other caps gives 5, and none gives 0.
        if (keyboardShiftMode != 5) {
            return keyboardShiftMode;
        }
        final int auto = getCurrentAutoCapsState();
        if (0 != (auto & TextUtils.CAP_MODE_CHARACTERS)) {
            return 7;
        }
        if (0 != auto) {
            return 5;
        }
        return 0;
    }

    private void swapSwapperAndSpace() {
        // This turns a space followed by one character into that character followed by a space,
        // e.g. " ," becomes ", ". A non-breaking space counts as a space.
        CharSequence lastTwo = mConnection.getTextBeforeCursor(2, 0);
        if (lastTwo != null && lastTwo.length() == 2
                && (lastTwo.charAt(0) == ' ' || lastTwo.charAt(0) == '\u00a0')) {
            mConnection.deleteSurroundingText(2, 0);
            mConnection.commitText(lastTwo.charAt(1) + " ", 1);

            mKeyboardSwitcher.updateShiftState();
        }
    }

    private boolean maybeDoubleSpace() {
        if (!mCurrentSettings.mDoubleSpaceEnabled) return false;

        if (!mHandler.isAcceptingDoubleSpaces())
            return false;

        // Two spaces after a character that can end a sentence become a period and a space, e.g.
        // "word  " becomes "word. ". Only the two trailing characters are deleted.
        CharSequence lastThree = mConnection.getTextBeforeCursor(3, 0);
        if (lastThree != null
                && lastThree.length() == 3
                && StringUtils.canBeFollowedByPeriod(lastThree.charAt(0))
                && (lastThree.charAt(1) == ' ' || lastThree.charAt(1) == '\u00a0')
                && (lastThree.charAt(2) == ' ' || lastThree.charAt(2) == '\u00a0')) {
            mHandler.cancelDoubleSpacesTimer();
            mConnection.deleteSurroundingText(2, 0);
            mConnection.commitText(". ", 1);
            mKeyboardSwitcher.updateShiftState();
            if (AdConfig.getInstance().isEnabled() && mCurrentSettings.isSuggestionsEnabled()) {
                showAdWhenTypedTriggerCode();
            }
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.handleDoubleSpacePeriod();
            return true;
        }

        return false;
    }

    private static boolean isAlphabet(int code) {
        return Character.isLetter(code);
    }

    private static boolean isAlphaOrDigit(int code) {
        return Character.isLetterOrDigit(code);
    }

    private void onSettingsKeyPressed() {
        showSubtypeSelectorAndSettings();
    }


    @Override
    public boolean onCustomRequest(int requestCode, Object extra) {
        switch (requestCode) {
            case 27: {
                if (mAttachedAddOn != null) {
                    // Listeners are told of the detach before the add-on's own onDetached runs,
                    // and only then is the field cleared.
                    onAddOnDetached(mAttachedAddOn);
                    mAttachedAddOn.onDetached(this);
                    mAttachedAddOn = null;
                }
                break;
            }
            case 28: {
                clearSuggestionStrip();
                break;
            }
            case 22: {
                // The keyboard closes before the activity starts.
                handleClose();
                startActivity((Intent) extra);
                break;
            }
            case 17: {
                handleClose();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse((String) extra));
                // NEW_TASK is required because the activity is started from a service context, not
                // from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                break;
            }
            case 36: {
                if (extra != null) {
                    showNoticeKeyboardPopup((Notice) extra);
                }
                break;
            }
            case 31: {
                if (mAttachedAddOn != null) {
                    mKeyboardSwitcher.getCurrentInputView().removeAddOn();
                }
                doPendingCustomRequest();
                break;
            }
            case 24: {
                // User history is flushed even when the add-on switch is then skipped because a
                // tip was force-dismissed or extra is null.
                learnAndClearUserHistory();
                if (extra != null && !forceDismissGspotTip()) {
                    switchTo((KeyboardAddOn)extra);
                }
                break;
            }
            default:
                break;
        }
        // Every request code, including unknown ones, reports true.
        return true;
    }
}
