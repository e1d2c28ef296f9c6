package com.quadeno.inputmethod.labankey;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import com.android.inputmethod.compat.InputMethodManagerCompatWrapper;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.addon.KeyboardInputAddOn;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankeycloud.DriveAuthActivity;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.ads.controller.AdsWordBuffer;
import com.quadeno.labankey.emoji.RecentEmojiSupporter;
import com.quadeno.labankey.report.KeyLogger;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.settings.ui.activity.SoundSettingActivity;
import com.quadeno.labankey.settings.ui.activity.SuggestionAndCorrectionSettingsActivity;

/**
 * Input method implementation for Qwerty'ish keyboard.
 */
public class LatinIME extends InputMethodService implements KeyboardActionListener,
        SuggestionStripView.Listener, TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener,
        SubtypeManager.SubtypeChangedListener,
        AddOnActionListener, AudioAndHapticFeedbackManager.Feedbackable {

    /**
     * Keeps track of most recently inserted text.
     */
    private CharSequence mEnteredText;

    private AudioAndHapticFeedbackManager mFeedbackManager;

    private InputMethodManagerCompatWrapper mImm;

    private SuggestionStripView mSuggestionStripView;

    private final SubtypeState mSubtypeState = new SubtypeState();

    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
    private WordComposer mWordComposer = mLatinComposer;

    private RichInputConnection mConnection = new RichInputConnection(this);
    private KeyLogger mLogger = KeyLogger.instance();

    private boolean mIsAutoCorrectionIndicatorOn;

    private int mDeleteCount;
    private long mLastKeyTime;

    public static long sLastTypingTime = 0;

    private UserHistoryLearner mUserHistoryLearner;

    public final UIHandler mHandler = new UIHandler(this);

    // Working copy and machinery for live updating settings
    private SettingsValues mCurrentSettings;

    protected KeyboardAddOn mAttachedAddOn = null;

    /**
     * Whether we are expecting an onUpdateSelection event to fire. If it does when we don't
     * "expect" it, it means the user actually moved the cursor.
     */
    private boolean mExpectingUpdateSelection;

    private boolean mAdvanceSpaceState = false;

    private int mSpaceState;
    private int mUndoDeleteState;

    private ApplicationInfo mTargetApplicationInfo;

    public TaskSync mTaskSync = new TaskSync();

    private SharedPreferences mPrefs;
    private boolean mShouldReInitFixedSizeSuggestion;

    /**
     * Delete speed restored to 220 whenever the delete streak resets in onCodeInput.
     */
    private int mDeleteSpeed = 220;

    // Manages subtype and input language.
    private final SubtypeSwitcher mSubtypeSwitcher = SubtypeSwitcher.getInstance();
    protected final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();

    /**
     * Cleared the first time a bypass code arrives after the panel is dismissed.
     */
    private boolean mJustClickedOutsideWhenShowMoreSuggestion;

    // All Custom requests should be handled from here
    // Returns true if has performed
    @Override
    public boolean onCustomRequest(int requestCode) {
        // Returns true only when the request was handled. Unknown codes, code 8, and code 1 with a
        // single enabled IME or subtype return false.
        boolean hasPerformed = false;

        switch (requestCode) {
            case 1:
                if (ImfUtils.hasMultipleEnabledIMEsOrSubtypes(this, true)) {
                    mImm.showInputMethodPicker();
                    hasPerformed = true;
                }
                break;
            case 2:
                hasPerformed = true;
                launchSettings();
                break;
            case 3:
                mImm.switchToNextSubtype();
                tryToShowAdvertisementWhenEmptySuggestion();
                hasPerformed = true;
                break;
            case 4:
                mImm.switchToPreviousSubtype();
                tryToShowAdvertisementWhenEmptySuggestion();
                hasPerformed = true;
                break;
            case -27:
            case -26:
                mKeyboardSwitcher.onCodeInput(requestCode);
                hasPerformed = true;
                break;
            case -25:
                mKeyboardSwitcher.getCurrentInputView().openToolbar();
                RecentEmojiSupporter.getInstance().flushRecentEmojiToPrefs(this);
                hasPerformed = true;
                break;
            case -18:
                // A deferred request runs before a non-input add-on is dismissed.
                if (mAttachedAddOn != null && !(mAttachedAddOn instanceof KeyboardInputAddOn)) {
                    doPendingCustomRequest();
                    dismissAddOn();
                }
                mShouldReInitFixedSizeSuggestion = false;
                mKeyboardSwitcher.onCodeInput(requestCode);
                cancelPendingAd();
                hasPerformed = true;
                break;
            case -5:
                onSettingsKeyPressed();
                // fall through: the shift state is refreshed as well
            case 5:
                mKeyboardSwitcher.updateShiftState();
                hasPerformed = true;
                break;
            case 12:
                reloadKeyboardOnRunTime();
                mKeyboardSwitcher.getCurrentInputView().removeAddOn();
                hasPerformed = true;
                break;
            case 13:
                mCurrentSettings.softReload(this, mPrefs, getResources());
                reloadKeyboardOnRunTime();
                hasPerformed = true;
                break;
            case 15:
                mCurrentSettings.softReload(this, mPrefs, getResources());
                reloadKeyboardOnRunTime();
                if (mKeyboardSwitcher.getEmojiPalettesView() != null) {
                    mKeyboardSwitcher.getEmojiPalettesView().rebuild(this);
                }
                hasPerformed = true;
                break;
            case 16:
                handleClose();
                Bundle bundle = new Bundle();
                bundle.putBoolean("ThemeSlideActivity.EXTRA_OPEN_STORE", true);

                launchSubActivity(ThemeSettingsActivity.class, bundle);
                CounterLogger.log(this.getApplicationContext(), "lbk_otst", 1);
                hasPerformed = true;
                break;
            case 6:
                reloadKeyboard(getCurrentInputEditorInfo());
                hasPerformed = true;
                break;
            case 9:
                mCurrentSettings.softReload(this, mPrefs, getResources());
                mFeedbackManager.onRingerModeChanged();
                if (mCurrentSettings.mSoundOn) {
                    mFeedbackManager.onThemeChanged(this, mKeyboardSwitcher.getCurrentTheme());
                    mFeedbackManager.playKeyClick(0);
                }
                hasPerformed = true;
                break;
            case 10:
                // Settings will be only updated without notify Handler

                mCurrentSettings.softReload(this, mPrefs, getResources());
                if (mCurrentSettings.mVibrateOn) {
                    vibrateFeedback();
                }
                hasPerformed = true;
                break;
            case 20:
            case 21:
            case 23:
            case 38:
                resetSuggestMainDict();
                hasPerformed = true;
                break;
            // Reported as handled even when the subtype has no external dictionary and nothing is
            // reset.
            case 19:
                if (isCurrentSubtypeSupportExternalDictionary()) {
                    // okay, just reset Suggest
                    resetSuggestMainDict();
                }
                hasPerformed = true;
                break;
            case 7:
                handleClose();
                launchSubActivity(SoundSettingActivity.class);
                hasPerformed = true;
                break;
            case 8:
                // Opens the suggestion settings but is not reported as handled
                Bundle extrasCorrection = new Bundle();

                launchSubActivity(SuggestionAndCorrectionSettingsActivity.class, extrasCorrection);
                break;
            case 39:
                launchSubActivity(DriveAuthActivity.class);
                hasPerformed = true;
                break;
            case 18:
                mFeedbackManager.playGspotCursorMoveSound();
                hasPerformed = true;
                break;
            default:
                break;
        }

        return hasPerformed;
    }

    /**
     * A value of 0 means no pending request.
     */
    private int mPendingCustomRequest = 0;

    @Override
    public boolean onPendingCustomRequest(int code) {
        // Only the latest code is kept; the request is deferred, so false is returned.
        mPendingCustomRequest = code;
        return false;
    }

    /**
     * The pending code is cleared in finally, so a request that throws is not run again on the
     * next call.
     */
    private boolean doPendingCustomRequest() {
        boolean result = false;
        if (mPendingCustomRequest != 0) {
            try {
                result = onCustomRequest(mPendingCustomRequest);
            } finally {
                resetPendingRequest();
            }
        }
        return result;
    }

    private void resetPendingRequest() {
        mPendingCustomRequest = 0;
    }

    private void reloadKeyboardOnRunTime() {
        // The keyboard state is saved before loadKeyboard replaces the keyboard.
        mHandler.saveKeyboardState();
        loadKeyboard();
        fixCursorPositionAndUpdateSelection();
        mKeyboardSwitcher.onHideWindow();

        abortUpdateSuggestion();

        // Without a suggestion strip, the padding is computed as if the strip were GONE.
        int visibility = View.GONE;
        if (mSuggestionStripView != null) {
            visibility = mSuggestionStripView.getVisibility();
        }
        updateKeyboardViewPadding(visibility);
    }

    /**
     * Re-marks the part of the word before the cursor as composing. For example, with "hello
     * wor|ld", mCharsBefore is 3 and the cursor is at 9, so the region is 6 to 9 and the composer
     * gets "wor". Nothing happens when the cursor position is unknown (-1) or no characters
     * precede it.
     */
    private void fixCursorPositionAndUpdateSelection() {
        RichInputConnection.Range range = mConnection.getWordRangeNoSeparatorsAtCursor(mCurrentSettings);
        if (range != null && range.mCharsBefore > 0) {
            int currentPosition = mConnection.getCursorPosition();
            if (currentPosition != -1) {
                mConnection.setComposingRegion(currentPosition - range.mCharsBefore, currentPosition);
                mWordComposer.setComposingWord(range.mWord.subSequence(0, range.mCharsBefore), mKeyboardSwitcher.getKeyboard());
                mConnection.setComposingText(getTextWithUnderline(range.mWord.subSequence(0, range.mCharsBefore)), 1);
            }
        }
    }

    // Implementation of {@link KeyboardActionListener}.
    @Override
    public boolean isDemoKeyboardActionListener() {
        return false;
    }

    @Override
    public boolean isSupportGspotNavigation() {
        return true;
    }

    /**
     * A missing keyboard yields IME_ACTION_NONE.
     */
    private static int getActionId(Keyboard mKeyboard) {
        return (mKeyboard != null) ? mKeyboard.mId.imeActionId() : EditorInfo.IME_ACTION_NONE;
    }

    private void performEditorAction(int actionId) {
        mConnection.performEditorAction(actionId);
    }

    private void handleLanguageSwitchKey() {
        // Subtype switching needs the token of the IME window.
        final IBinder token = getWindow().getWindow().getAttributes().token;
        mSubtypeState.switchSubtype(token, mImm, this);
    }

    private void handleHideKeyboardKey() {
        hideWindow();
    }

    /**
     * Both events share eventTime as their down time, so the up event reads as the end of the same
     * press.
     */
    private void sendDownUpKeyEventForBackwardCompatibility(final int code) {
        final long eventTime = SystemClock.uptimeMillis();
        mConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        mConnection.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime,
                KeyEvent.ACTION_UP, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    /**
     * Digits become KEYCODE_0 plus the digit (for example, '7' gives KEYCODE_7), which relies on
     * the digit key codes being consecutive. With an input add-on attached, the digit is committed
     * as text instead. Digits also go to the ads number buffer, and a space pushes that buffer.
     */
    private void sendKeyCodePoint(final int code) {
        // Digits are sent as key events unless an input add-on is attached
        if (code >= '0' && code <= '9') {
            if (isAttachedInputAddOn()) {
                commitChosenWord(String.valueOf(code - '0'), 0, "");
            } else {
                sendDownUpKeyEventForBackwardCompatibility(code - '0' + KeyEvent.KEYCODE_0);
            }
            AdsWordBuffer.getInstance().addNumberCodePoint(code);
        } else {
            if (' ' == code) {
                AdsWordBuffer.getInstance().pushNumberBuffer();
            }
            // Apps targeting below Jelly Bean, or fields with a null input type, get a newline as
            // an ENTER key event instead of committed text, and nothing else is committed.
            if ('\n' == code)
                if ((mTargetApplicationInfo != null && (mTargetApplicationInfo.targetSdkVersion < Build.VERSION_CODES.JELLY_BEAN)) || mCurrentSettings.isInputTypeNull()) {
                    sendDownUpKeyEventForBackwardCompatibility(KeyEvent.KEYCODE_ENTER);
                    return;
                }
            // Building from a code point keeps characters outside the BMP intact as a surrogate
            // pair.
            final String text = new String(new int[]{code}, 0, 1);
            mConnection.commitText(text, 1);
        }
    }

    private boolean isComposingEmail() {
        // Any '@' in the typed word counts as composing an email address.
        return mWordComposer.isComposingWord() && mWordComposer.getTypedWord().indexOf('@') != -1;
    }

    @Override
    public void onCodeInput(int primaryCode, int x, int y) {
        synchronized (mTaskSync) {
            // Ensure UpdateSuggestion task does not run outside onCodeInput
            mTaskSync.setNewData();
            // When the previous touch dismissed the more-suggestions panel and this code is one of
            // the bypass codes, the key is swallowed once: only the flag is cleared, and no
            // editing, feedback or logging happens.
            boolean shouldEscapeFromDismissMoreSuggestion = mJustClickedOutsideWhenShowMoreSuggestion && isByPassCodeAfterDismissMoreSuggestion(primaryCode);
            if (shouldEscapeFromDismissMoreSuggestion) {
                mJustClickedOutsideWhenShowMoreSuggestion = false;
            } else {
                // Any key other than delete ends the undo-delete sequence
                if (-4 != primaryCode) {
                    mAdvanceSpaceState = false;
                    mUndoDeleteState = 0;
                }

                final long when = SystemClock.uptimeMillis();
                // The delete streak survives only for deletes less than 200 ms apart. For example,
                // deletes 150 ms apart keep counting, while a 250 ms pause or any other key drops
                // the count to 0 and the speed back to 220.
                if (primaryCode != -4 || when > mLastKeyTime + 200L) {
                    mDeleteCount = 0;
                    mDeleteSpeed = 220;
                }
                mLastKeyTime = when;
                // Paired with endBatchEdit below so the editor sees the key's edits as one change.
                // The search-mode path ends the batch itself before returning.
                mConnection.beginBatchEdit();
                final KeyboardSwitcher switcher = mKeyboardSwitcher;
                // The space state depends only on the last character pressed and its own previous
                // state. Each character handling is free to override the state as it sees fit.
                final int spaceState = mSpaceState;

                // A space typed in state 6 is consumed here: the state drops to 0 and the rest of
                // the handling, including the switcher update, is skipped.
                if (mSpaceState == 6 && primaryCode == ' ') {
                    mSpaceState = 0;
                } else {
                    // The auto-correction indicator is only kept while a word is being composed.
                    if (!mWordComposer.isComposingWord()) mIsAutoCorrectionIndicatorOn = false;

                    if (primaryCode != ' ') {
                        mHandler.cancelDoubleSpacesTimer();
                    }

                    // Cancel Update suggestion task before trying to update strip
                    abortUpdateSuggestion();

                    boolean didAutoCorrect = false;
                    switch (primaryCode) {
                        case -28:
                            handleSwitchToSearchMode();
                            return;
                        case -4:
                            // The state is cleared, but handleBackspace still gets the earlier
                            // state from the snapshot.
                            mSpaceState = 0;
                            handleBackspace(spaceState);
                            mDeleteCount++;
                            break;
                        // These codes are handled only by the switcher call after the switch.
                        case -22:
                        case -11:
                        case -1:
                            break;
                        case -21:
                            handleHideKeyboardKey();
                            break;
                        case -20:
                        case -19:
                            switcher.onCodeInput(primaryCode);
                            break;
                        case -18:
                            mShouldReInitFixedSizeSuggestion = false;
                            RecentEmojiSupporter.getInstance().flushRecentEmojiToPrefs(this);
                            break;
                        case -5:
                            onSettingsKeyPressed();
                            break;
                        case -6:
                            mSubtypeSwitcher.switchToShortcutIME(this);
                            return;
                        case -8:
                            performEditorAction(EditorInfo.IME_ACTION_NEXT);
                            break;
                        case -9:
                            performEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
                            break;
                        case -10:
                            handleLanguageSwitchKey();
                            tryToShowAdvertisementWhenEmptySuggestion();
                            break;
                        case -7:
                            commitTyped("");
                            performEditorAction(getActionId(switcher.getKeyboard()));
                            if (isUserHistoryLearningEnabled()) {
                                mUserHistoryLearner.addCodePoint('\n');
                            }
                            postUpdateSuggestionStrip();
                            break;
                        case '\n':
                            mSpaceState = 0;

                            EditorInfo editorInfo = getCurrentInputEditorInfo();
                            int actionId = InputTypeUtils.getImeOptionsActionIdFromEditorInfo(editorInfo);
                            if (256 == actionId) {
                                // Custom action label: perform the editor's own action id
                                performEditorAction(editorInfo.actionId);
                            } else if (EditorInfo.IME_ACTION_NONE != actionId) {
                                // The current word is committed before the action runs, so the
                                // action sees the finished text.
                                commitCurrentWordComposer();
                                performEditorAction(actionId);
                            } else {
                                // With no editor action, enter acts as a word separator.
                                didAutoCorrect = handleSeparator(primaryCode, x, y, spaceState);
                                mExpectingUpdateSelection = true;
                            }
                            mLastComposedWord.mIsCorrectionWrong = false;
                            break;
                        case -14:
                            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                            break;
                        case -15:
                            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                            break;
                        case -16:
                            if (!(isGspotNavigationEnabled() && mConnection.isCursorAtTheBeginningOfInputView())) {
                                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
                            }
                            break;
                        case -17:
                            if (!(isGspotNavigationEnabled() && mConnection.isCursorAtTheEndOfInputView())) {
                                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
                            }
                            break;
                        case -13:
                            mKeyboardSwitcher.getMainKeyboardView().openNavigationPanel();
                            break;
                        case -2:
                            if (mShouldReInitFixedSizeSuggestion) {
                                mSuggestionStripView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSuggestionStripView.reInitFixedView();
                                        mShouldReInitFixedSizeSuggestion = false;
                                    }
                                });
                            }
                            // Feedback only for real touches; programmatic calls pass -1
                            // coordinates.
                            if (x != -1 && y != -1) {
                                hapticAndAudioFeedback(primaryCode);
                            }
                            RecentEmojiSupporter.getInstance().flushRecentEmojiToPrefs(this);
                            break;
                        default:
                            mSpaceState = 0;
                            // A '.' while composing an email address stays part of the word. For
                            // example, after "name@mail", the '.' is handled as a character
                            // instead of a separator.
                            if ((mCurrentSettings.isWordSeparator(primaryCode)
                                    || Character.getType(primaryCode) == Character.OTHER_SYMBOL)
                                    && !(isComposingEmail() && primaryCode == '.')) {
                                didAutoCorrect = handleSeparator(primaryCode, x, y, spaceState);
                                mExpectingUpdateSelection = true;
                            } else {
                                if (primaryCode == '.') mLastComposedWord.mIsCorrectionWrong = false;
                                // Phantom space: commit the typed word first
                                if (4 == spaceState) {
                                    commitTyped("");
                                }
                                final Keyboard currentKeyboard = mKeyboardSwitcher.getKeyboard();
                                final int adjustedX, adjustedY;
                                // Touch coordinates are passed on only when the keyboard has
                                // proximity correction for this code; otherwise -1, -1 tells the
                                // composer to ignore the position.
                                if (currentKeyboard != null && currentKeyboard.hasProximityCharsCorrection(primaryCode)) {
                                    adjustedX = x;
                                    adjustedY = y;
                                } else {
                                    adjustedX = -1;
                                    adjustedY = -1;
                                }
                                final int oldLen = mWordComposer.getTypedWord().length();
                                handleCharacter(primaryCode, adjustedX, adjustedY, spaceState);
                                // A selection update is expected only if the typed word really
                                // changed length.
                                mExpectingUpdateSelection = oldLen != mWordComposer.getTypedWord().length();
                            }
                            // The committed word is learned between two resets, so no earlier or
                            // later context is attached to it, and it is learned only once.
                            if (mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord) {
                                mUserHistoryLearner.reset();
                                addToUserHistoryDictionary(mLastComposedWord.mCommittedWord);
                                mUserHistoryLearner.reset();
                                mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
                                mLogger.increaseUnwillingCorrectionCounter();
                            }
                            break;
                    }
                    switcher.onCodeInput(primaryCode);
                    // Reset after any single keystroke
                    if (!didAutoCorrect && primaryCode != -1 && primaryCode != -2
                            && mUndoDeleteState != 1) {
                        mLastComposedWord.deactivate();
                    }
                    // The recorded entered text survives deletes only; any other key clears it.
                    if (-4 != primaryCode) mEnteredText = null;
                    mConnection.endBatchEdit();
                    mLogger.increaseKeyStrokeCounter();

                    // Dismiss or cancel ads while the user is typing
                    if (AdConfig.getInstance().isEnabled()) {
                        if (mSuggestionStripView != null && AdConfig.getInstance().isCloseAdWhenTyping()) {
                            long now = System.currentTimeMillis();
                            if (mSuggestionStripView.isShowingAd()) {
                                if (mSuggestionStripView.displayEnoughMinTime(now)) {
                                    mSuggestionStripView.forceDismissAdvertisement();
                                } else {
                                    mSuggestionStripView.reScheduleDismissCurrentAd(now);
                                }
                            } else {
                                cancelPendingAd();
                            }
                        }
                        if (AdConfig.getInstance().isTriggerCharCodeEnable() && mCurrentSettings.isSuggestionsEnabled()) {
                            if (mCurrentSettings.isAdvertisementTrigger(primaryCode)) {
                                showAdWhenTypedTriggerCode();
                            } else if (AdsWordBuffer.getInstance().isEmpty() && ' ' != primaryCode) {
                                AdsController.getInstance().clearFoundKeywordAds();
                            }
                        }
                    }
                    // Wall-clock time of the last fully handled keystroke; it stays 0 until the
                    // first one.
                    sLastTypingTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Ends the composing text and the batch edit opened by onCodeInput, then replays a full press,
     * input and release of -2. Passing -1, -1 keeps the -2 handler from playing feedback, and the
     * nested onCodeInput can re-enter the mTaskSync monitor because Java monitors are reentrant.
     */
    private void handleSwitchToSearchMode() {
        mConnection.finishComposingText();
        mLastComposedWord.deactivate();
        mConnection.endBatchEdit();
        onPressKey(-2);
        onCodeInput(-2, -1, -1);
        onReleaseKey(-2, false);
        CounterLogger.log(this, "emsbtn");
    }

    private void showAdWhenTypedTriggerCode() {
        AdsWordBuffer.getInstance().pushNumberBuffer();
        tryToShowAdvertisementWhenEmptySuggestion();
        // The number buffer is pushed first, so the emptiness check covers the digits just typed.
        if (AdsWordBuffer.getInstance().isEmpty()) {
            AdsController.getInstance().clearFoundKeywordAds();
        }
        AdsWordBuffer.getInstance().clearBuffer();
    }

    // Implementation of {@link KeyboardActionListener}.
    @Override
    public void onTextInput(final CharSequence rawText) {
        mConnection.beginBatchEdit();
        if (mWordComposer.isComposingWord()) {
            commitCurrentAutoCorrection(rawText.toString());
        } else {
            resetComposingState(true);
        }
        postUpdateSuggestionStrip();
        final CharSequence text = specificTldProcessingOnTextInput(rawText);
        // A pending phantom space is promoted before the text is committed, so the inserted text
        // is separated from the previous word.
        if (4 == mSpaceState) {
            promotePhantomSpace();
        }
        mConnection.commitText(text, 1);
        mConnection.endBatchEdit();
        mSpaceState = 0;
        mKeyboardSwitcher.updateShiftState();
        // -3 tells the switcher that text, not a single key, was input.
        mKeyboardSwitcher.onCodeInput(-3);
        mEnteredText = text;
    }

    @Override
    public void onDataInput(Uri uri, String mimeType, String description) {
        InputContentInfoCompat info = new InputContentInfoCompat(uri, new ClipDescription(description, new String[]{mimeType}), null);
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        InputConnection inputConnection = super.getCurrentInputConnection();
        int flags = 0;
        // From N_MR1 on, read access travels with commitContent through the flag. Before that, it
        // is granted explicitly to the editor's package, and a failed grant is only printed while
        // the content is still committed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            flags |= InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
        else try {
            grantUriPermission(editorInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle opts = new Bundle();
        opts.putInt("type", 3);
        InputConnectionCompat.commitContent(inputConnection, editorInfo, info, flags, opts);
    }

    @Override
    public void onStartBatchInput() {
        // Gesture start is ignored unless gesture input is enabled in the settings.
        if (mCurrentSettings.mGestureInputEnabled) {
            BatchInputUpdater.getInstance().onStartBatchInput();
            mConnection.beginBatchEdit();
            if (mWordComposer.isComposingWord()) {
                // A one-character word is auto-corrected, a longer one is committed as typed
                if (mWordComposer.size() <= 1) {
                    commitCurrentAutoCorrection("");
                } else {
                    commitTyped("");
                }
                mExpectingUpdateSelection = true;
                mSpaceState = 4;
            } else {
                final int codePointBeforeCursor = mConnection.getCodePointBeforeCursor();
                // A character right before the cursor that is not whitespace, not a phantom-space
                // promoting symbol and not a weak-space stripper also calls for state 4; -1 means
                // no character is known.
                if (-1 != codePointBeforeCursor
                        && !Character.isWhitespace(codePointBeforeCursor)
                        && !mCurrentSettings.isPhantomSpacePromotingSymbol(codePointBeforeCursor)
                        && !mCurrentSettings.isWeakSpaceStripper(codePointBeforeCursor)) {
                    mSpaceState = 4;
                }
            }
            mConnection.endBatchEdit();
            // Caps mode is read after the batch edit ends, so it reflects the committed text.
            mWordComposer.setCapitalizedModeAtStartComposingTime(getActualCapsMode());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        // Get Unicode -- without Meta. key flag include ALT KEY and META KEY
        final int c = event.getUnicodeChar();
        // DEL maps to -4 and any key with a Unicode value goes through onCodeInput with
        // coordinates 0, 0. Only the remaining keys reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            onCodeInput(-4, 0, 0);
        } else if (c > 0) {
            onCodeInput(c, 0, 0);
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

}
