package com.quadeno.inputmethod.labankey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.accessibility.AccessibilityUtils;
import com.android.inputmethod.compat.InputMethodServiceCompatUtils;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardTipOverlayView;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.inputmethod.labankeycloud.async.UserHistoryBackupRestoreService;
import com.quadeno.labankey.CheckVersionInfoAsync;
import com.quadeno.labankey.VietComposer;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.controller.AdsWordBuffer;
import com.quadeno.labankey.ads.detector.PackageDetector;
import com.quadeno.labankey.emoji.ui.EmojiPalettesView;
import com.quadeno.labankey.emoji.ui.EmojiViewInterface;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.event.NoticeEventHelper;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import com.quadeno.labankey.settings.receiver.ExternalDictionaryDownloadReceiver;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Input method implementation for Qwerty'ish keyboard.
 */
public class LatinIME extends InputMethodService implements
        KeyboardActionListener,
        SuggestionStripView.Listener,
        TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener,
        SubtypeManager.SubtypeChangedListener, AddOnActionListener, AudioAndHapticFeedbackManager.Feedbackable {
    private static final String TAG = LatinIME.class.getSimpleName();
    private static boolean DEBUG;

    public static long sLastTypingTime;

    /**
     * -1 means not yet called in this process, so the first call always passes the hourly
     * throttle.
     */
    private long mLastCheckVersionCallTime = -1;
    private long mLastCheckMainDictUpdateCallTime = -1;

    private boolean mIsMainDictionaryAvailable;

    private Suggest mSuggest;
    private ShortcutDictionary mShortcutDictionary;
    private CompletionInfo[] mApplicationSpecifiedCompletions;
    private ApplicationInfo mTargetApplicationInfo;
    private UserHistoryDictionary mUserHistoryDictionary;
    private UserHistoryLearner mUserHistoryLearner;

    private PositionalInfoForUserDictPendingAddition mPositionalInfoForUserDictPendingAddition = null;

    private final VietComposer mVietComposer = new VietComposer();
    private final WordComposer mLatinComposer = new WordComposer();

    /**
     * Always one of the two composers above, chosen by subtype in onSubtypeChanged.
     */
    private WordComposer mWordComposer = mLatinComposer;

    private RichInputConnection mConnection = new RichInputConnection(this);
    private SettingsValues mCurrentSettings;

    private SharedPreferences mPrefs;

    private int mLastSelectionStart = -1;
    private int mLastSelectionEnd = -1;

    private int mDeleteCount;
    /**
     * Restored to 220 each time an input view starts.
     */
    private int mDeleteSpeed = 220;

    private boolean mShouldReInitFixedSizeSuggestion;

    private int mDisplayOrientation;
    private int mSpaceState;
    private CharSequence mEnteredText;
    public String mFocusAppPackageName;

    private SuggestionStripView mSuggestionStripView;
    private KeyboardTipOverlayView mCurrentSuggestionTip;

    private BroadcastReceiver mDictionaryPackInstallReceiver = new DictionaryPackInstallBroadcastReceiver(this);

    private BroadcastReceiver mExternalSuggestionDownloadedReceiver = new ExternalDictionaryDownloadReceiver(this);

    private BroadcastReceiver mDictionaryDownloadReceiver = new DictionaryDownloadManager.DictionaryDownloadCompletedReceiver(this);

    // Handler for delayed messages.
    public final UIHandler mHandler = new UIHandler(this);

    protected KeyboardAddOn mAttachedAddOn = null;

    private boolean mAllowToShowAdWhenIdleTyping;

    public TaskThread mTaskThread = new TaskThread("LabanKey worker", this);

    private final SubtypeSwitcher mSubtypeSwitcher = SubtypeSwitcher.getInstance();
    protected final KeyboardSwitcher mKeyboardSwitcher = KeyboardSwitcher.getInstance();
    private final boolean mIsHardwareAcceleratedDrawingEnabled =
            InputMethodServiceCompatUtils.enableHardwareAcceleration(this);

    private long mLastTrackingTime = -1;

    private void initSuggest() {
        final Locale subtypeLocale = mSubtypeSwitcher.getCurrentSubtypeLocale();

        // A language change closes every dictionary except the history ones and drops Suggest so a
        // new one is built for the new locale. The user history dictionary survives and is
        // reattached below.
        if (mSuggest != null && !TextUtils.equals(mSuggest.currentMainLanguage(), subtypeLocale.getLanguage())) {
            mSuggest.closeNonHistoryDictionaries();
            mSuggest = null;
        }

        mSuggest = mSuggest == null ? new Suggest(this, subtypeLocale, this) : mSuggest;

        // The threshold is only pushed when correction is on; otherwise Suggest keeps whatever
        // threshold it already had.
        if (mCurrentSettings.mCorrectionEnabled) {
            mSuggest.setAutoCorrectionThreshold(
                    mCurrentSettings.mAutoCorrectionThreshold);
        }

        final Suggest suggest = mSuggest;

        mIsMainDictionaryAvailable = DictionaryFactory.isDictionaryAvailable(this, subtypeLocale);

        if (mShortcutDictionary == null) {
            // Created once and always for the Vietnamese locale, whatever the current subtype.
            mShortcutDictionary = new ShortcutDictionary(this, LocaleUtils.VN);
        }

        suggest.setShortcutDictionary(mShortcutDictionary);

        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(LatinIME.this);
        }

        if (mUserHistoryDictionary == null) {
            mUserHistoryDictionary = UserHistoryDictionary.getDictionary(this);
        }

        if (mUserHistoryDictionary != null) {
            if (suggest != null) {

                // The learner is created once and bound to this service's input connection; later
                // calls reuse it.
                if (mUserHistoryLearner == null) {
                    mUserHistoryLearner = new UserHistoryLearner(mUserHistoryDictionary);
                    mUserHistoryLearner.setInputConnection(mConnection);
                }

                suggest.setUserHistoryDictionary(mUserHistoryDictionary);
            }
        }
    }

    void resetSuggestMainDict() {
        final Locale subtypeLocale = mSubtypeSwitcher.getCurrentSubtypeLocale();
        mSuggest.resetMainDict(this, subtypeLocale, this);
        mIsMainDictionaryAvailable = DictionaryFactory.isDictionaryAvailable(this, subtypeLocale);
    }

    @Override
    public void onDestroy() {
        if (mSuggest != null) {
            mSuggest.close();
            mSuggest = null;
        }

        mUserHistoryLearner = null;
        mUserHistoryDictionary = null;

        // Every receiver unregistered here must have been registered, or unregisterReceiver
        // throws.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mDictionaryPackInstallReceiver);
        unregisterReceiver(mExternalSuggestionDownloadedReceiver);
        unregisterReceiver(mDictionaryDownloadReceiver);

        // The worker thread is stopped before the superclass tears the service down.
        mTaskThread.quit();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration conf) {
        if (mSubtypeSwitcher.onConfigurationChanged(conf, this)) {
            // Keyboard state is saved before loadKeyboard so the current mode can be restored
            // afterwards.
            mHandler.saveKeyboardState();
            loadKeyboard();
        }

        // On rotation the typed word is committed and composing finished inside one batch edit so
        // the editor sees a single change. The fixed-size suggestion layout is flagged for
        // rebuild.
        if (mDisplayOrientation != conf.orientation) {
            mDisplayOrientation = conf.orientation;
            mHandler.startOrientationChanging();
            mConnection.beginBatchEdit();
            commitTyped("");
            mConnection.finishComposingText();
            mConnection.endBatchEdit();
            mShouldReInitFixedSizeSuggestion = true;
        }

        if (mAttachedAddOn != null) {
            onCustomRequest(27, mAttachedAddOn);
        }
        safeDismissFullScreenTip();
        super.onConfigurationChanged(conf);
    }

    @Override
    public View onCreateInputView() {
        InputView inputView = (InputView) mKeyboardSwitcher.onCreateInputView(mIsHardwareAcceleratedDrawingEnabled);
        inputView.setActionListener(this);
        // A new view invalidates any tip attached to the old one.
        mCurrentSuggestionTip = null;
        safeDismissFullScreenTip();
        return inputView;
    }

    public EmojiViewInterface onCreateEmojiView(Context context) {
        return (EmojiPalettesView) LayoutInflater.from(context).inflate(R.layout.emoji_palettes_view, null);
    }

    @Override
    public void setInputView(View view) {
        super.setInputView(view);
        onSetInputView(view);
    }

    public void onSetInputView(View view) {
        mSuggestionStripView = (SuggestionStripView) view.findViewById(R.id.suggestion_strip_view);
        if (mSuggestionStripView != null) {
            mSuggestionStripView.setListener(this, view);
            mSuggestionStripView.createIdleTypingChecker();
            mSuggestionStripView.setupConfigAd();
            mKeyboardSwitcher.setKeyboardLayoutChangeListener(mSuggestionStripView);
            // Runs before suggestionShown is read because it may hide the strip for the current
            // orientation.
            updateSuggestionStripView();
        }

        updateSoftInputWindowLayoutParameters();

        final boolean suggestionShown = (mSuggestionStripView != null
                && mSuggestionStripView.getVisibility() == View.VISIBLE);
        // The keyboard view is cast to the listener; a layout without R.id.keyboard_view would
        // throw on the next line.
        mSuggestionChangedListener = (MainKeyboardView) view.findViewById(R.id.keyboard_view);
        mSuggestionChangedListener.onSuggestionViewChanged(this, suggestionShown);
    }

    private OnSuggestionVisibilityChangedListener mSuggestionChangedListener;

    private void updateSuggestionStripView() {
        if (mSuggestionStripView != null) {
            mKeyboardSwitcher.applyExternalVisuals(mSuggestionStripView);
            mSuggestionStripView.setCurrentOrientation(mDisplayOrientation);
        }

        if (!mCurrentSettings.isSuggestionStripVisibleInOrientation(mDisplayOrientation)) {
            setSuggestionStripShown(false);
        }
    }

    private void reloadKeyboard(EditorInfo editorInfo) {
        mKeyboardSwitcher.loadKeyboard(editorInfo, mCurrentSettings);
    }

    @Override
    public void setCandidatesView(View view) {
        // To ensure that CandidatesView will never be set.
    }

    @Override
    public void onStartInput(EditorInfo editorInfo, boolean restarting) {
        mHandler.onStartInput(editorInfo, restarting);
    }

    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        mHandler.onStartInputView(editorInfo, restarting);

        resetPendingRequest();

        NoticeEventHelper.getInstance(this).loadEventsAsync(this, new NoticeEventHelper.OnNoticeEventLoaded() {
            @Override
            public void onNoticeLoaded(ArrayList<Notice> events) {
                mKeyboardSwitcher.updateNoticNotification(events);
            }
        });
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        mHandler.onFinishInputView(finishingInput);
    }

    @Override
    public void onFinishInput() {
        if (isUserHistoryLearningEnabled()) {
            // The learner is reset only when history learning is enabled.
            mUserHistoryLearner.reset();
        }
        mHandler.onFinishInput();
    }

    @Override
    public void onSubtypeChanged(InputMethodSubtype subtype) {
        // Finish and commit the word with the old composer before the subtype changes, since the
        // composer reference is swapped below.
        if (mWordComposer.isComposingWord()) {
            mWordComposer.finishWord();
            commitTyped("");
        }
        final SubtypeSwitcher subtypeSwitcher = mSubtypeSwitcher;
        subtypeSwitcher.updateSubtype(subtype);
        mKeyboardSwitcher.updateSubtype(subtype);
        loadKeyboard();

        // Only a locale string exactly equal to "vi" picks the Vietnamese composer; any other
        // value, including one with a region suffix, falls back to the Latin composer. Any word in
        // progress was already committed above, so no composing state is lost by the switch.
        mWordComposer = subtype.getLocale().equals("vi") ? mVietComposer
                : mLatinComposer;

        MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            // && binds tighter than ||, so the tone-mark gesture setting only counts when the
            // current language is Vietnamese; the other two settings enable gestures for any
            // language.
            mainKeyboardView.setGestureHandlingEnabledByUser(
                    mCurrentSettings.mGestureInputEnabled || mCurrentSettings.mDeleteHideGestureEnabled
                            || subtypeSwitcher.getCurrentSubtypeLocale().getLanguage().equals("vi") && mCurrentSettings.mToneMarkGestureEnabled
            );
            mainKeyboardView.setGesturePreviewMode(
                    subtypeSwitcher.getCurrentSubtypeLocale().getLanguage().equals("vi") && mCurrentSettings.mToneMarkGestureEnabled,
                    mCurrentSettings.mGestureFloatingPreviewTextEnabled
            );
        }

        final Locale subtypeLocale = mSubtypeSwitcher.getCurrentSubtypeLocale();

        mIsMainDictionaryAvailable = DictionaryFactory.isDictionaryAvailable(this, subtypeLocale);

        setSuggestionStripShownInternal(
                isSuggestionsStripVisible(), /* needsInputViewShown */ false);
        updateSuggestionStripView();
    }

    private void onStartInputInternal(EditorInfo editorInfo, boolean restarting) {
        // User history is learned from the previous field before the framework switches to the new
        // EditorInfo.
        addRemainingWordToUserHistory();
        learnAndClearUserHistory();

        // On a true field change the last typed word goes to the ad word buffer; the ad attempt
        // needs at least one keystroke recorded in sLastTypingTime.
        if (!restarting) {
            CharSequence typedWord = mWordComposer.getTypedWord();
            if (!TextUtils.isEmpty(typedWord)) {
                AdsWordBuffer.getInstance().push(typedWord.toString());
            }

            if (sLastTypingTime > 0) {
                tryToShowAdvertisementWhenEmptySuggestion();
            }
        }

        super.onStartInput(editorInfo, restarting);

        // A backup is started only when the history dictionary reports a new flush to disk.
        if (isUserHistoryLearningEnabled() && mUserHistoryDictionary.hasNewlyFlushedToDisk()) {
            startService(UserHistoryBackupRestoreService.getBackupIntent(this, false));
        }

        checkLatestVersion();
        checkDictAndToolbarType();
        logOpenKeyboardStat();
        prepareForAdvertising();
        prepareForNoticeKeyboard();
    }

    public void setupKeyboardView(final MainKeyboardView mainKeyboardView) {
        mainKeyboardView.setMainDictionaryAvailability(mIsMainDictionaryAvailable);
        mainKeyboardView.setKeyPreviewPopupEnabled(mCurrentSettings.mKeyPreviewPopupOn,
                mCurrentSettings.mKeyPreviewPopupDismissDelay);
        mainKeyboardView.setGestureHandlingEnabledByUser(
                mCurrentSettings.mGestureInputEnabled || mCurrentSettings.mDeleteHideGestureEnabled
                        || mSubtypeSwitcher.getCurrentSubtypeLocale().getLanguage()
                                .equals("vi") && mCurrentSettings.mToneMarkGestureEnabled
        );
        mainKeyboardView.setGesturePreviewMode(
                mSubtypeSwitcher.getCurrentSubtypeLocale().getLanguage().equals("vi") && mCurrentSettings.mToneMarkGestureEnabled,
                mCurrentSettings.mGestureFloatingPreviewTextEnabled);
        // Padding follows the strip's visibility; with no strip the keyboard is laid out as if it
        // were GONE.
        updateKeyboardViewPadding(mSuggestionStripView != null ? mSuggestionStripView.getVisibility() : View.GONE);
    }

    private void trackingInputView() {
        long now = System.currentTimeMillis();
        long dt = now - mLastTrackingTime;
        // Track at most once every 24 hours.
        if (dt / (1000 * 60 * 60) >= 24) {
            mLastTrackingTime = now;
            ((LabanKeyApp) getApplication()).trackingScreenAsync("InputView");
        }
    }

    private void checkLatestVersion() {
        final long time = System.currentTimeMillis();
        // In-memory throttle: the stored timestamp is read at most once per hour (3,600,000 ms)
        // per process; -1 means not yet checked.
        if (mLastCheckVersionCallTime < 0 || time - mLastCheckVersionCallTime > 3600000) {
            mLastCheckVersionCallTime = time;

            long lastCheckTime;
            // The default is the current time, so a missing key gives deltaTime 0 and triggers a
            // check on first use. A negative delta (clock set back) never triggers one. This
            // method never writes the key.
            lastCheckTime = mPrefs.getLong("last_time_check_version", time);
            long deltaTime = time - lastCheckTime;
            // check version interval: 24h
            if (deltaTime == 0 || deltaTime >= 24 * 60 * 60000) {
                if (LabanKeyUtils.isNetworkConnected(getApplicationContext())) {
                    new CheckVersionInfoAsync(getApplicationContext(), mPrefs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    private void checkDictAndToolbarType() {
        final long time = System.currentTimeMillis();
        // Same one-hour in-memory throttle as the version check, keyed on its own timestamp.
        if (mLastCheckMainDictUpdateCallTime < 0 || time - mLastCheckMainDictUpdateCallTime > 3600000) {
            mLastCheckMainDictUpdateCallTime = time;

            long lastCheckTime;
            lastCheckTime = mPrefs.getLong("com.quadeno.inputmethod.labankey.dictionarydownloader.lasttimecheck", time);
            long deltaTime = time - lastCheckTime;
            // check main dictionary interval: 24h
            if (deltaTime == 0 || deltaTime >= 24 * 60 * 60000) {
                if (LabanKeyUtils.isWiFiConnected(getApplicationContext())) {
                    Intent i = new Intent(this, DictionaryDownloadManager.class);
                    startService(i);
                }
            }
        } else {
            if (!DictionaryDownloadManager.checkExistFile(getApplicationContext(), 1) &&
                    LabanKeyUtils.isWiFiConnected(getApplicationContext())) {
                Intent i = new Intent(this, DictionaryDownloadManager.class);
                startService(i);
            }
        }
    }

    private void onStartInputViewInternal(final EditorInfo editorInfo, final boolean restarting) {
        final KeyboardSwitcher switcher = mKeyboardSwitcher;
        final MainKeyboardView mainKeyboardView = switcher.getMainKeyboardView();
        // A null EditorInfo throws only when LatinImeLogger.sDBG is set; otherwise the call is
        // silently ignored.
        if (editorInfo == null) {
            if (LatinImeLogger.sDBG) {
                throw new NullPointerException("Null EditorInfo in onStartInputView()");
            }
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "onStartInputView: editorInfo:"
                    + String.format("inputType=0x%08x imeOptions=0x%08x",
                            editorInfo.inputType, editorInfo.imeOptions));
            Log.d(TAG, "All caps = "
                    + ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0)
                    + ", sentence caps = "
                    + ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0)
                    + ", word caps = "
                    + ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0));
        }
        if (InputAttributes.inPrivateImeOptions(null, "nm", editorInfo)) {
            Log.w(TAG, "Deprecated private IME option specified: " + editorInfo.privateImeOptions);
            Log.w(TAG, "Use " + getPackageName() + ".noMicrophoneKey instead");
        }
        if (InputAttributes.inPrivateImeOptions(getPackageName(), "forceAscii", editorInfo)) {
            Log.w(TAG, "Deprecated private IME option specified: " + editorInfo.privateImeOptions);
            Log.w(TAG, "Use EditorInfo.IME_FLAG_FORCE_ASCII flag instead");
        }

        // Without a keyboard view nothing below can run; the deprecated-option warnings above are
        // still logged.
        if (mainKeyboardView == null) {
            return;
        }

        if (switcher.getEmojiPalettesView() != null) {
            switcher.getEmojiPalettesView().resume(editorInfo);
        }

        // Forward this event to the accessibility utilities, if enabled.
        final AccessibilityUtils accessUtils = AccessibilityUtils.getInstance();
        if (accessUtils.isTouchExplorationEnabled()) {
            accessUtils.onStartInputViewInternal(mainKeyboardView, editorInfo, restarting);
        }

        mTargetApplicationInfo = TargetApplicationGetter.getCachedApplicationInfo(editorInfo.packageName);
        if (mTargetApplicationInfo == null) {
            new TargetApplicationGetter(this, this).execute(editorInfo.packageName);
        }

        final boolean inputTypeChanged = !mCurrentSettings.isSameInputType(editorInfo);
        // The field counts as new when this is a fresh start or when a restart arrives with a
        // different input type.
        final boolean isDifferentTextField = !restarting || inputTypeChanged;
        if (isDifferentTextField) {
            final boolean currentSubtypeEnabled =
                    mSubtypeSwitcher.updateParametersOnStartInputViewAndReturnIfCurrentSubtypeEnabled();
            // If the current subtype was disabled, fall back to the framework's current subtype,
            // or the no-language subtype, before the keyboard is built.
            if (!currentSubtypeEnabled) {
                final InputMethodSubtype currentSubtype = ImfUtils.getCurrentInputMethodSubtype(
                        this, mSubtypeSwitcher.getNoLanguageSubtype());
                mSubtypeSwitcher.updateSubtype(currentSubtype);
                loadKeyboard();
            }
        }
        super.onStartInputView(editorInfo, restarting);
        updateFullscreenMode();


        mApplicationSpecifiedCompletions = null;

        mEnteredText = null;
        resetComposingState(true /* alsoResetLastComposedWord */);
        mDeleteCount = 0;
        mDeleteSpeed = 220;
        mSpaceState = 0;
        final SuggestionStripView suggestionStripView = mSuggestionStripView;
        if (suggestionStripView != null) {
            suggestionStripView.refreshSuggestionsOnStripCount(this);
        }
        // Caches are rebuilt from the field's initial cursor position since earlier cached text
        // belongs to a previous state.
        mConnection.resetCachesUponCursorMove(editorInfo.initialSelStart);

        // Settings must be reloaded before reloadKeyboard and setupKeyboardView below, which read
        // mCurrentSettings.
        if (isDifferentTextField || !isSameOrientation(getResources().getConfiguration())) {
            loadSettings();
        }

        mFocusAppPackageName = PackageDetector.getInstance().getOwnerPackageOfEditor(editorInfo);

        if (isDifferentTextField) {
            mainKeyboardView.closeExceptNavigation();
            if (mSuggest != null && mCurrentSettings.mCorrectionEnabled) {
                mSuggest.setAutoCorrectionThreshold(mCurrentSettings.mAutoCorrectionThreshold);
            }

            // While the navigation panel or an add-on is showing, the reload is deferred instead
            // of replacing the visible keyboard.
            if (!mainKeyboardView.isShowingGspotKeysPanel() && !isUsingAddon()) {
                reloadKeyboard(editorInfo);
            } else {
                mainKeyboardView.markToRequestLoadKeyboardAfterUsingNavigationSpot();
            }
        } else if (restarting) {
            // Same field restarted: return to the alphabet layout and recompute shift for the
            // cursor's new context.
            switcher.resetKeyboardStateToAlphabet();
            switcher.updateShiftState();
        }

        final boolean shouldShowSuggestionsStripUnlessPassword = isSuggestionsStripVisible();
        setSuggestionStripShownInternal(
                shouldShowSuggestionsStripUnlessPassword, false /* needsInputViewShown */);

        // Must be set before the pending user-dictionary addition below, which reads
        // mLastSelectionEnd.
        mLastSelectionStart = editorInfo.initialSelStart;
        mLastSelectionEnd = editorInfo.initialSelEnd;
        abortUpdateSuggestion();
        mHandler.cancelDoubleSpacesTimer();

        setupKeyboardView(mainKeyboardView);

        // The pending addition is cleared only when the replacement succeeds; otherwise it is
        // retried on the next input view start.
        if (mPositionalInfoForUserDictPendingAddition != null) {
            if (mPositionalInfoForUserDictPendingAddition.tryReplaceWithActualWord(
                    mConnection, editorInfo, mLastSelectionEnd)) {
                mPositionalInfoForUserDictPendingAddition = null;
            }
        }
        calculateMinDistanceToEnableHideKeyboardGesture();

        if (suggestionStripView != null && shouldShowSuggestionsStripUnlessPassword) {
            // Only ever set to true here; a hidden strip leaves the previous value.
            mAllowToShowAdWhenIdleTyping = true;
        }

        if (AdConfig.getInstance().isEnabled()) {
            final PackageDetector packageDetector = PackageDetector.getInstance();
            AdsWordBuffer.getInstance().updateBufferStageDependOnPackageName(
                    packageDetector.getOwnerPackageOfEditor(editorInfo));
            AdLogUtils.clearCachedInfo();
        }

        // While the strip shows an ad it is neither cleared nor is the add-on dismissed, so the ad
        // stays visible.
        if (suggestionStripView == null || !suggestionStripView.isShowingAd()) {
            trackingInputView();
            clearSuggestionStrip();

            // A hidden strip (for example a password field) leaves no place for an add-on, so it
            // is dismissed.
            if (!shouldShowSuggestionsStripUnlessPassword && isUsingAddon()) {
                dismissAddOn();
            }
        }
    }
}
