package com.quadeno.inputmethod.labankey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.PrintWriterPrinter;
import android.util.Printer;
import android.view.inputmethod.InputMethodSubtype;

import com.android.inputmethod.accessibility.AccessibilityUtils;
import com.android.inputmethod.accessibility.AccessibleKeyboardViewProxy;
import com.android.inputmethod.compat.InputMethodManagerCompatWrapper;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardTipOverlayView;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.android.inputmethod.keyboard.PointerTracker;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.UserGuideManager;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.data.AdFrequencyTracker;
import com.quadeno.labankey.ads.content.data.AdsData;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.ads.controller.AdsWordBuffer;
import com.quadeno.labankey.report.KeyLogger;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import com.quadeno.labankey.report.adlog.AdUtils;
import com.quadeno.labankey.service.ad.AdvertisementService;
import com.quadeno.labankey.settings.ui.activity.LbKeySettingsActivity;
import com.quadeno.labankey.settings.ui.suggestion.ExternalDictionary;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Input method implementation for Qwerty'ish keyboard.
 */
public class LatinIME extends InputMethodService implements
        KeyboardActionListener, SuggestionStripView.Listener,
        TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener,
        SubtypeManager.SubtypeChangedListener,
        AddOnActionListener,
        AudioAndHapticFeedbackManager.Feedbackable {
    private static final String TAG = LatinIME.class.getSimpleName();
    private ApplicationInfo mTargetApplicationInfo;
    private static boolean DEBUG = false;

    private AudioAndHapticFeedbackManager mFeedbackManager;

    private int mDisplayOrientation;

    /**
     * When set, reverting a commit deletes one extra character.
     */
    private boolean mAdvanceSpaceState = false;

    private InputMethodManagerCompatWrapper mImm;

    // Store the last composed word.
    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;

    // Store the currently composing word.
    private WordComposer mWordComposer = mLatinComposer;

    /**
     * Holds the committed word that the last revert replaced.
     */
    private CharSequence mWrongCorrectedWord = null;

    private boolean mJustClickedOutsideWhenShowMoreSuggestion;

    public static long sAdLastRunTime;
    private boolean mAllowToShowAdWhenIdleTyping;
    public static long sAdLastUpdateTracker;

    private boolean mGestureHandledByGspot;
    private SuggestionStripView mSuggestionStripView;
    private RichInputConnection mConnection = new RichInputConnection(this);
    private KeyLogger mLogger = KeyLogger.instance();
    private boolean isKeyboardHide = false;
    private int mMinDistanceToEnableHideKeyboardGesture;

    private SettingsValues mCurrentSettings;

    private UserHistoryDictionary mUserHistoryDictionary;
    private UserHistoryLearner mUserHistoryLearner;

    private KeyboardTipOverlayView mCurrentSuggestionTip;

    protected final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();

    /**
     * Undoes the last auto-commit by deleting the committed word and its separator, then commits
     * the originally typed word. It expects no word to be in composition; the debug check throws
     * otherwise.
     */
    private void revertCommit() {
        final String previousWord = mLastComposedWord.mTypedWord;
        final CharSequence committedWord = mLastComposedWord.mCommittedWord;
        final int cancelLength = committedWord.length();
        final int separatorLength = LastComposedWord.getSeparatorLength(mLastComposedWord.mSeparatorString);
        // The deletion spans the committed word, its separator, and one more character when
        // mAdvanceSpaceState is set. For example, committed "hello" with a one-char separator and
        // advance space gives 5 + 1 + 1 = 7.
        final int deleteLength = cancelLength + separatorLength
                + (mAdvanceSpaceState ? 1 : 0);
        mWrongCorrectedWord = committedWord;
        if (DEBUG) {
            if (mWordComposer.isComposingWord()) {
                throw new RuntimeException("revertCommit, but we are composing a word");
            }
            // Debug-only check. The first cancelLength chars of the deleteLength chars before the
            // cursor must equal the committed word, or this throws.
            final String wordBeforeCursor = mConnection.getTextBeforeCursor(deleteLength, 0)
                    .subSequence(0, cancelLength).toString();
            if (!TextUtils.equals(committedWord, wordBeforeCursor)) {
                throw new RuntimeException("revertCommit check failed: we thought we were "
                        + "reverting \"" + committedWord
                        + "\", but before the cursor we found \"" + wordBeforeCursor + "\"");
            }
        }
        // With suggestions disabled, one character fewer than deleteLength is removed before the
        // typed word is committed again.
        if (mCurrentSettings.isSuggestionsEnabled())
            mConnection.deleteSurroundingText(deleteLength, 0);
        else
            mConnection.deleteSurroundingText(deleteLength - 1, 0);
        mConnection.commitText(previousWord, 1);
        // The learner is trimmed by the full deleteLength in both branches above, so it is trimmed
        // by one more than the field lost when suggestions are disabled.
        mUserHistoryLearner.deleteLast(deleteLength);
        // This runs only with suggestions disabled and a non-empty typed word. The original word
        // and its separator are then recorded as typed, and a flush is forced.
        if (!mCurrentSettings.isSuggestionsEnabled() && !TextUtils.isEmpty(previousWord)) {
            // Add original and separate strings to the dictionary.
            addToUserHistoryDictionary(previousWord);
            addToUserHistoryDictionary(mLastComposedWord.mSeparatorString);
            mUserHistoryDictionary.setForceFlush(true);
        }
        mLogger.decreaseCorrectedWordsCounter();
        mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
        mLastComposedWord.mIsCorrectionWrong = true;
        mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = true;
        mLastComposedWord.mWrongCorrectedWord = previousWord;
        mUserHistoryDictionary.setModified(true);
        postUpdateSuggestionStrip();
    }

    public void promotePhantomSpace() {
        if (mCurrentSettings.shouldInsertSpacesAutomatically()) {
            // Code point 32 is a space. It is mirrored into the learner so history matches the
            // field.
            sendKeyCodePoint(32);
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.addCodePoint(32);
        }
    }

    /**
     * Returns true only when the settings allowed a space after lastInputCode and one was sent.
     */
    public boolean insertSpace(int lastInputCode) {
        boolean done = false;
        if (mCurrentSettings.allowAdvanceSpace(lastInputCode)) {
            sendKeyCodePoint(32);
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.addCodePoint(32);
            done = true;
        }
        return done;
    }

    private void loadKeyboard() {
        if(DEBUG) Log.d(TAG,"loadKeyboard CALLED");
        initSuggest();
        loadSettings();
        // The keyboard is reloaded only once a main view exists. The strip update is posted either
        // way.
        if (mKeyboardSwitcher.getMainKeyboardView() != null) {
            reloadKeyboard(getCurrentInputEditorInfo());
        }
        postUpdateSuggestionStrip();
    }

    public AudioAndHapticFeedbackManager getFeedbackManager() {
        return mFeedbackManager;
    }

    /**
     * Receive a Feedbackable event
     * @param primaryCode code of target key
     */
    @Override
    public void hapticAndAudioFeedback(final int primaryCode) {
        mFeedbackManager.hapticAndAudioFeedback(primaryCode, mKeyboardSwitcher.getMainKeyboardView());
    }


    /**
     * Receive a give vibration feedback from Feedbackable interface. The caller of this function will only
     * perform the vibration (haptic) feedback.
     */
    @Override
    public void vibrateFeedback() {
        mFeedbackManager.vibrateFeedback(mKeyboardSwitcher.getMainKeyboardView());
    }

    @Override
    public void onPressKey(int primaryCode) {
        // Any key press while more suggestions are shown cancels that panel and flags the press,
        // so onReleaseKey can drop the matching release.
        if (mSuggestionStripView != null && mSuggestionStripView.isShowingMoreSuggestion()) {
            mJustClickedOutsideWhenShowMoreSuggestion = true;
            onCancelInput();
        }
        mKeyboardSwitcher.onPressKey(primaryCode);
    }

    @Override
    public void onReleaseKey(int primaryCode, boolean withSliding) {
        // A release is swallowed only if its press dismissed the more-suggestions panel and its
        // code is not in the bypass list. The flag is cleared only in that case.
        if (mJustClickedOutsideWhenShowMoreSuggestion && isByPassCodeAfterDismissMoreSuggestion(primaryCode)) {
            mJustClickedOutsideWhenShowMoreSuggestion = false;
        } else {
            mKeyboardSwitcher.onReleaseKey(primaryCode, withSliding);
            // Under touch exploration, code -1 announces the shift state and -2 the symbols state.
            if (AccessibilityUtils.getInstance().isTouchExplorationEnabled()) {
                switch (primaryCode) {
                    case -1:
                        AccessibleKeyboardViewProxy.getInstance().notifyShiftState();
                        break;
                    case -2:
                        AccessibleKeyboardViewProxy.getInstance().notifySymbolsState();
                        break;
                }
            }
            // After a delete, a lone high surrogate left before the cursor is removed too, so no
            // half of a surrogate pair stays in the field.
            if (-4 == primaryCode) {
                final CharSequence lastChar = mConnection.getTextBeforeCursor(1, 0);
                if (!TextUtils.isEmpty(lastChar) && Character.isHighSurrogate(lastChar.charAt(0)))
                    mConnection.deleteSurroundingText(1, 0);
            }
        }
    }

    private void launchSettings(android.os.Bundle extra) {
        // The keyboard is closed before settings open.
        handleClose();
        launchSubActivity(LbKeySettingsActivity.class, extra);
    }

    private void launchSettings() {
        launchSettings(null);
    }

    private void launchSubActivity(Class<? extends Activity> activityToLaunch) {
        launchSubActivity(activityToLaunch, null);
    }

    private void launchSubActivity(Class<? extends Activity> activityToLaunch, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(LatinIME.this, activityToLaunch);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses an
        // existing instance of the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    private void showSubtypeSelectorAndSettings() {
        launchSettings();
    }

    /**
     * Always throws. It needs mTargetApplicationInfo and mCurrentSettings to be set.
     */
    public void debugDumpStateAndCrashWithException(String context) {
        final StringBuilder s = new StringBuilder();
        s.append("Target application : ")
                .append(mTargetApplicationInfo.name)
                .append("\nPackage : ")
                .append(mTargetApplicationInfo.packageName)
                .append("\nTarget app sdk version : ")
                .append(mTargetApplicationInfo.targetSdkVersion)
                .append("\nAttributes : ")
                .append(mCurrentSettings.getInputAttributesDebugString())
                .append("\nContext : ")
                .append(context);
        throw new RuntimeException(s.toString());
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        super.dump(fd, fout, args);

        final Printer p = new PrintWriterPrinter(fout);
        p.println("LatinIME state :");
        final Keyboard keyboard = mKeyboardSwitcher.getKeyboard();
        // The mode is -1 when no keyboard is loaded.
        final int keyboardMode = keyboard != null ? keyboard.mId.mMode : -1;
        p.println("  Keyboard mode = " + keyboardMode);
        p.println("  mIsSuggestionsSuggestionsRequested = " +
                mCurrentSettings.isSuggestionsRequested(mDisplayOrientation));
        p.println("  mCorrectionEnabled=" + mCurrentSettings.mCorrectionEnabled);
        p.println("  isComposingWord=" + mWordComposer.isComposingWord());
        p.println("  mSoundOn=" + mCurrentSettings.mSoundOn);
        p.println("  mVibrateOn=" + mCurrentSettings.mVibrateOn);
        p.println("  mKeyPreviewPopupOn=" + mCurrentSettings.mKeyPreviewPopupOn);
        p.println("  inputAttributes=" + mCurrentSettings.getInputAttributesDebugString());
    }

    public SettingsValues getCurrentSettings() {
        return mCurrentSettings;
    }

    private void calculateMinDistanceToEnableHideKeyboardGesture() {

        if (mKeyboardSwitcher == null) {
            return;
        }
        Keyboard keyboard = mKeyboardSwitcher.getKeyboard();

        if (keyboard == null) {
            return;
        }

        // This is 1.15 times the most common key height, with any fraction truncated; a height of
        // 100 gives about 115. The field keeps its previous value when there is no switcher or no
        // keyboard.
        mMinDistanceToEnableHideKeyboardGesture = (int) (keyboard.mMostCommonKeyHeight * 1.15);
    }

    /**
     * Returns true only when the panel was actually opened. It returns false if the panel is
     * already showing or the main view is absent or hidden.
     */
    public boolean showGspotNavigationView() {
        // Do not allow to show G-SPOT panel when it is already opened
        if (isGspotNavigationEnabled()) {
            return false;
        }

        final MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            if (mainKeyboardView.isShown()) {
                if (mainKeyboardView.openGspotNavigationPanel()) {
                    PointerTracker.setGspotEnabledByUser(true);
                    PointerTracker.setReleasedKeyGraphicsToAllKeys();
                    // Mark that the G-SPOT tip should not be shown again
                    if (UserGuideManager.shouldShowGuide()
                            && UserGuideManager.getInstance().shouldShowGspotTip()) {
                        UserGuideManager.getInstance().markDoNotShowGspotTip();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isGspotNavigationEnabled() {
        if (mKeyboardSwitcher != null) {
            final MainKeyboardView mainKeyboardView = mKeyboardSwitcher
                    .getMainKeyboardView();
            if (mainKeyboardView != null) {
                return mainKeyboardView.isShowingGspotKeysPanel();
            }
        }
        return false;
    }

    public void startGspotHandleProcess() {
        mGestureHandledByGspot = true;
    }

    public void finishGspotHandleProcess() {
        mGestureHandledByGspot = false;
    }

    private void checkShouldDisplayGspotShowCase() {
        if (!UserGuideManager.shouldShowGuide()
                || !UserGuideManager.getInstance().shouldShowGspotTip()) {
            return;
        }

        CharSequence textBeforeCursor = mConnection.getTextBeforeCursor(4, 0);
        CharSequence textAfterCursor = mConnection.getTextAfterCursor(4, 0);

        // The showcase needs at least 4 chars on each side of the cursor and the alphabet
        // keyboard, and only while the tip is still due.
        if (!TextUtils.isEmpty(textBeforeCursor)
                && !TextUtils.isEmpty(textAfterCursor)
                && textBeforeCursor.length() >= 4
                && textAfterCursor.length() >= 4) {
            if (mKeyboardSwitcher.isInAlphabetMode()) {
                final MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
                if (mainKeyboardView != null) {
                    mainKeyboardView.displayShowcaseView();
                }
            }
        }
    }

    private CharSequence applyCurrentKeyboardShiftState(final CharSequence suggestionWord) {
        final String capitalizedSuggestionWord;
        if (!TextUtils.isEmpty(suggestionWord)) {
            final int currentShiftState = mKeyboardSwitcher.getKeyboardShiftMode();
            // Shift modes 1, 2, 5 and 6 capitalize the first code point ("hello" becomes "Hello").
            // Mode 3 upper-cases the whole word ("HELLO") using the default locale. Other modes
            // leave the word unchanged.
            switch (currentShiftState) {
                case 1:
                case 2:
                case 5:
                case 6:
                    //Capitalize the first letter
                    capitalizedSuggestionWord = StringUtils.capitalizeFirstCodePoint(suggestionWord.toString());
                    break;
                case 3:
                    //Should capitalize full word
                    capitalizedSuggestionWord = suggestionWord.toString().toUpperCase();
                    break;
                default:
                    capitalizedSuggestionWord = suggestionWord.toString();
                    break;
            }
        } else {
            // A null or empty suggestion yields "".
            capitalizedSuggestionWord = "";
        }
        return capitalizedSuggestionWord;
    }

    private boolean isCurrentSubtypeSupportExternalDictionary() {
        // Returns false when there is no manager or no current subtype.
        if (mImm != null) {
            final InputMethodSubtype currentInputMethodSubtype = mImm.getCurrentInputMethodSubtype();
            if (currentInputMethodSubtype != null) {
                // The locale of subtype
                final String currentLocale = currentInputMethodSubtype.getLocale().toString();
                return ExternalDictionary.isDownloadableFromLabanServer(currentLocale);
            }
        }
        return false;
    }

    /**
     * Returns false for the listed codes, so those keys still take effect after the panel is
     * dismissed. Every other code returns true, and its release is swallowed.
     */
    private boolean isByPassCodeAfterDismissMoreSuggestion(final int primaryCode) {
        switch (primaryCode) {
            case -4:
            case -2:
            case -1:
            case -17:
            case -16:
            case -15:
            case -14:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void dismissAdvertisement() {
        // Acts only while suggestions are disabled. The popup is dismissed only when the strip is
        // not itself showing an ad.
        if (!mCurrentSettings.isSuggestionsEnabled()) {
            mSuggestionStripView.clearAdContentCache();
            if (!mSuggestionStripView.isShowingAd()) {
                mSuggestionStripView.safeDismissShowingAdPopup();
                if (!mCurrentSettings.isSuggestionsEnabled())
                    hideSuggestionWhenFinishAd();
            }
        }
    }

    @Override
    public void closeAdvertisement() {
        mSuggestionStripView.clearAdContentCache();
        if (!mCurrentSettings.isSuggestionsEnabled())
            hideSuggestionWhenFinishAd();
        else {
            // Posted to the strip view's queue, so the rebuild runs after the current event
            // finishes.
            mSuggestionStripView.post(new Runnable() {
                @Override
                public void run() {
                    mSuggestionStripView.reInitFixedView();
                    mSuggestionStripView.clearSuggestionView();
                    mSuggestionStripView.forceUpdateSuggestion();
                }
            });
        }
    }

    private void hideSuggestionWhenFinishAd() {
        updateSuggestionStripView();
        mKeyboardSwitcher.getMainKeyboardView().invalidateAllKeys();
    }

    @Override
    public void idleTypingTooLong() {
        // Idle-typing ads are not shown while an add-on or the emoji palettes are open.
        if (mAllowToShowAdWhenIdleTyping && !mKeyboardSwitcher.isShowingAddon()
                && !mKeyboardSwitcher.isShowingEmojiPalettes()) {
            tryToShowAdvertisementWhenEmptySuggestion();
        }
    }

    private void initAdvertisement(final Context context) {
        // The directory and preference config are set up on the calling thread, before the worker
        // checks isEnabled.
        AdConfig.getInstance().createAdDirectory(context);
        AdConfig.getInstance().getConfigFromPreference(context);

        sAdLastRunTime = AdUtils.getLastTimeAdServiceRun(context);

        // Expired-ad updates, ad data and stored counters load off the calling thread. The
        // word-buffer listener is attached only after they are loaded.
        Thread initAdThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (AdConfig.getInstance().isEnabled()) {
                    // update expired ads
                    AdFrequencyTracker.getInstance().updateExpiredAd(context);
                    initAdsData(context);
                    AdsController.getInstance()
                            .setDisplayAdsCount(
                                    AdUtils.getAdDisplayCounter(context));
                    AdsController.getInstance()
                            .setLastDisplayAdsTime(
                                    AdUtils.getAdLastDisplayTime(context));
                    AdsWordBuffer.getInstance().setListener(AdsController.getInstance().getAdsWordBufferListener());
                }
            }
        });
        initAdThread.setPriority(Thread.NORM_PRIORITY);
        initAdThread.start();

    }

    private void initAdsData(final Context context) {
        if (!AdsData.getInstance().isInited()) {
            AdsData.getInstance().initAds(context);
        }
    }

    private void clearAdsCached() {
        AdsController.getInstance().clearFoundKeywordAds();
    }

    private void tryToShowOnStartInputAdvertisement() {
        if (mSuggestionStripView != null && AdsController.getInstance().isAllowedToDisplay()
                && isAllowToDisplayWithCurrentKeyboardMode() && !isUsingAddon()
                && AdConfig.getInstance().isEnabled()) {
            final Advertisement advertisement = AdsController.getInstance()
                    .findAdvertisementWhenStartInput(this, AdsWordBuffer.getInstance().getCurrentAppPackageName());
            // The package name is passed to ad logging whether or not an ad is found.
            AdLogUtils.setCurrentAppPackageName(AdsWordBuffer.getInstance()
                    .getCurrentAppPackageName());
            if (advertisement != null && mSuggestionStripView != null
                    && !mSuggestionStripView.isShowingAd()
                    && LabanKeyUtils.isScreenOn(this)
                    && !advertisement.isBanned(System.currentTimeMillis())
                    && !advertisement.isExpired()
                    && advertisement.isTargetToCurrentUserType(this)
                    && advertisement.canBeDisplayWithCurrentNetwork(this)) {
                // With the strip hidden, the ad is marked pending and posted after the start-input
                // delay. The strip is shown before the ad. cancelPendingAd can drop the pending ad
                // before it runs.
                if (!isSuggestionsStripVisible()) {
                    mSuggestionStripView.markHasPendingAd();
                    mSuggestionStripView.getSuggestionStripViewAdHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            setSuggestionStripShownInternal(true, /* needsInputViewShown */false);
                            mSuggestionStripView.showAdInSuggestionViewOnCurrentThread(advertisement);
                        }
                    }, AdConfig.getInstance().getStartInputDelayTimeMillis());
                } else {
                    mSuggestionStripView.showAdInSuggestionViewOnUiThread(advertisement,
                            AdConfig.getInstance().getStartInputDelayTimeMillis());
                }
            }
        }

    }

    private void tryToShowAdvertisementWhenEmptySuggestion() {
        if (!isKeyboardHide && mCurrentSettings != null
                && mCurrentSettings.isSuggestionStripVisibleInOrientation(mDisplayOrientation)
                && mSuggestionStripView != null
                && !mSuggestionStripView.isShowingMoreSuggestion()
                && isAllowToDisplayWithCurrentKeyboardMode() && !isUsingAddon()
                && AdConfig.getInstance().isEnabled()
                && AdsController.getInstance().isAllowedToDisplay()) {

            // A conditional ad that is missing, expired, banned or not allowed on the current
            // network is replaced by the next unconditional ad. The replacement is not checked
            // against those conditions.
            Advertisement advertisement = AdsController.getInstance()
                    .getConditionalAdvertisementWithForceDisplay(this);
            if (advertisement == null || advertisement.isExpired()
                    || advertisement.isBanned(System.currentTimeMillis())
                    || !advertisement.canBeDisplayWithCurrentNetwork(this)) {
                AdsController.getInstance().findNextUnconditionalAd(this);
                advertisement = AdsController.getInstance().getUnconditionalAd();
            }
            // No ad is shown over a suggestion tip that is currently showing.
            if (advertisement != null && (mCurrentSuggestionTip == null || !mCurrentSuggestionTip.isShowing()))
                mSuggestionStripView.showAdInSuggestionViewOnUiThread(advertisement, 0L);
        }
    }

    private boolean isAllowToDisplayWithCurrentKeyboardMode() {
        final int keyboardMode = mKeyboardSwitcher.getKeyboardMode();

        // Ads are blocked in keyboard modes 4 and 5 and in password fields.
        return (keyboardMode != 5)
                && (keyboardMode != 4)
                && !mCurrentSettings.isPasswordInput();
    }

    private void checkUpdateAdService() {
        // 86400000 ms is 24 hours. The service run is scheduled 10 s ahead only on Wi-Fi;
        // sAdLastRunTime is not updated here.
        if (System.currentTimeMillis() - sAdLastRunTime > 86400000L) {
            if (NetworkUtils.isWifiConnected(this)) {
                AdvertisementService.scheduleNexRunAfterMillisecond(this, 10000L);
            }
        }
    }

    private void prepareForAdvertising() {
        final long currentTime = System.currentTimeMillis();
        // Once a day: when 24 hours have passed since the stored day counter, the display counter
        // is reset and the controller's count is reloaded from it.
        if (currentTime - AdUtils.getAdCounterForDay(this) >= 86400000L) {
            AdUtils.setAdCounterForNewDay(this);
            AdUtils.resetAdDisplayCounter(this);
            AdsController.getInstance().setDisplayAdsCount(
                    AdUtils.getAdDisplayCounter(this));
            AdLogUtils.createAdLogForDateAsync(this, currentTime);
        }
        if (currentTime - sAdLastUpdateTracker >= 86400000L) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    AdFrequencyTracker.getInstance().updateExpiredAd(
                            LatinIME.this);
                }
            }).start();
            // Stores the day-start value for currentTime rather than currentTime itself, so the
            // next 24-hour check is measured from that value.
            sAdLastUpdateTracker = AdLogUtils.getStartDateTimeOfDayInMillis(currentTime);
        }
        checkUpdateAdService();
    }

    private void prepareForNoticeKeyboard() {

    }

    /**
     * Cancels only when an ad is pending.
     */
    public void cancelPendingAd() {
        if (mSuggestionStripView.hasPendingAd())
            mSuggestionStripView.cancelAllPendingAd();
    }

    @Override
    public void switchToEmojiKeyboard() {
        mKeyboardSwitcher.openEmoji();
    }

}
