/*
 * Turns touches, gestures and hardware keys into edits on the focused editor, and keeps the word
 * being typed in a composer until a separator, a suggestion pick or a cursor move commits it. Key
 * codes arrive in onCodeInput, which dispatches to handleCharacter, handleSeparator and
 * handleBackspace. Those methods write through RichInputConnection and track the spacing in
 * mSpaceState, a small state machine. After each edit, suggestions are requested off the main
 * thread. The results come back through UIHandler, which also rearranges the platform's start and
 * finish callbacks around an orientation change. Add-ons, emoji, notices and advertisements share
 * the suggestion strip and the input view.
 */
package com.quadeno.inputmethod.labankey;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.PrintWriterPrinter;
import android.util.Printer;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.android.inputmethod.accessibility.AccessibilityUtils;
import com.android.inputmethod.accessibility.AccessibleKeyboardViewProxy;
import com.android.inputmethod.compat.InputMethodManagerCompatWrapper;
import com.android.inputmethod.compat.InputMethodServiceCompatUtils;
import com.android.inputmethod.compat.SuggestionSpanUtils;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.KeyDetector;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardTipOverlayView;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.android.inputmethod.keyboard.PointerTracker;
import com.android.inputmethod.keyboard.ViewLayoutUtils;
import com.quadeno.customviews.NewRobotoTextView;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.addon.KeyboardInputAddOn;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankeycloud.DriveAuthActivity;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.inputmethod.labankeycloud.async.UserHistoryBackupRestoreService;
import com.quadeno.labankey.CheckVersionInfoAsync;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;
import com.quadeno.labankey.UserGuideManager;
import com.quadeno.labankey.VietComposer;
import com.quadeno.labankey.VietIme;
import com.quadeno.labankey.VietImeOptions;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.data.AdFrequencyTracker;
import com.quadeno.labankey.ads.content.data.AdsData;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.ads.controller.AdsWordBuffer;
import com.quadeno.labankey.ads.detector.PackageDetector;
import com.quadeno.labankey.emoji.EmojiDrawableMapping;
import com.quadeno.labankey.emoji.EmojiFilter;
import com.quadeno.labankey.emoji.RecentEmojiSupporter;
import com.quadeno.labankey.emoji.ui.EmojiPalettesView;
import com.quadeno.labankey.emoji.ui.EmojiViewInterface;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.db.NoticeDb;
import com.quadeno.labankey.notice.event.NoticeEventHelper;
import com.quadeno.labankey.report.KeyLogger;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.app.AppCounterLogger;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.report.actionloglib.stat.StatLogger;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import com.quadeno.labankey.report.adlog.AdUtils;
import com.quadeno.labankey.service.ad.AdvertisementService;
import com.quadeno.labankey.settings.receiver.ExternalDictionaryDownloadReceiver;
import com.quadeno.labankey.settings.ui.activity.KeyboardLayoutSettingsActivity;
import com.quadeno.labankey.settings.ui.activity.LbKeySettingsActivity;
import com.quadeno.labankey.settings.ui.activity.SoundSettingActivity;
import com.quadeno.labankey.settings.ui.activity.SuggestionAndCorrectionSettingsActivity;
import com.quadeno.labankey.settings.ui.suggestion.ExternalDictionary;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * One service object plays several roles. It is the keyboard's action listener, the suggestion
 * strip's listener, the add-on host and the feedback target. Much of its state is shared by these
 * paths: mWordComposer, mSpaceState, mLastComposedWord and the cached selection. onCodeInput
 * updates that state while holding mTaskSync, so a suggestion lookup running elsewhere sees either
 * the old word or the new word, not a half-updated one.
 */
public class LatinIME extends InputMethodService implements KeyboardActionListener,
        SuggestionStripView.Listener, TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener,
        SubtypeManager.SubtypeChangedListener, AddOnActionListener,
        AudioAndHapticFeedbackManager.Feedbackable {

    /**
     * Request codes for the two onCustomRequest overloads. The int-only overload handles most of
     * them. The overload that takes an extra object handles the codes that need a payload: add-on,
     * intent, URL and notice requests. A code sent to the wrong overload falls into that switch's
     * default branch and does nothing.
     */
    public static final int CODE_SHOW_INPUT_METHOD_PICKER = 1;
    public static final int CODE_SWITCH_NEXT_SUBTYPE = 3;
    public static final int CODE_SWITCH_PREVIOUS_SUBTYPE = 4;
    public static final int CODE_UPDATE_CAPS_MODE = 5;
    public static final int CODE_RELOAD_KEYBOARD = 6;
    public static final int CODE_OPEN_SOUND_PICKER = 7;
    public static final int CODE_OPEN_SUGGESTION_SETTINGS = 8;
    public static final int CODE_SOUND_SETTING_CHANGED = 9;
    public static final int CODE_VIBRATION_SETTING_CHANGED = 10;
    public static final int CODE_THEME_CHANGED = 12;
    public static final int CODE_KEYBOARD_HEIGHT_CHANGED = 13;
    public static final int CODE_NUMBER_ROW_CHANGED = 15;
    public static final int CODE_OPEN_THEME_STORE = 16;
    public static final int CODE_OPEN_URL = 17;
    /**
     * Throttle for checkLatestVersion, kept in memory per service instance: 1000 * 60 * 60 =
     * 3,600,000 ms. The persisted 24-hour check in preferences is only consulted after this
     * interval has passed.
     */
    private static final long CHECK_VERSION_CALL_INTERVAL = 1000 * 60 * 60; // one hour
    public static final int CODE_PLAY_CURSOR_MOVE_SOUND = 18;
    public static final int CODE_RELOAD_EXTERNAL_SUGGESTION = 19;
    public static final int CODE_RELOAD_MAIN_DICT = 20;
    public static final int CODE_RELOAD_EMOJI_DICT = 21;
    public static final int CODE_OPEN_INTENT = 22;
    public static final int CODE_RELOAD_SEARCH_EMOJI_DICT = 23;
    public static final int CODE_OPEN_ADDON = 24;
    public static final int CODE_CLOSE_ADDON = 31;
    public static final int CODE_EMOJI_TAB_CHANGED = 32;
    public static final int CODE_ON_ATTACHED_ADDON_REMOVED = 27;
    public static final int CODE_OPEN_SETTINGS = 2;
    public static final int CODE_SHOW_TOOLBAR = 28;
    public static final int CODE_OPEN_NOTICE_KEYBOARD = 36;
    public static final int CODE_OPEN_EMOJI_ROW_SETTING = 38;
    public static final int CODE_REQUEST_SIGN_IN = 39;
    public static final int CODE_SEARCH_STICKER = 39;

    private static final String TAG = LatinIME.class.getSimpleName();
    private static boolean DEBUG;
    private static final boolean TRACE = false;

    private static final String SCHEME_PACKAGE = "package";

    /**
     * handleBackspace compares mDeleteCount against this value. Once more than 12 backspaces have
     * come in quick succession, deletion switches from one character to a whole word, or to
     * clearing the composing word.
     */
    private static final int DELETE_ACCELERATE_AT = 12;
    private static final int ACCELERATE_DELETE_WORD_TIME = 4;

    private static final double MIN_GESTURE_SCORE = 20.0;

    /**
     * A backspace that arrives more than 200 ms after the previous key resets mDeleteCount and
     * mDeleteSpeed. Only a fast run of presses therefore reaches word deletion.
     */
    private static final int QUICK_PRESS = 200;
    /**
     * mDeleteSpeed starts at 220 ms and deletePreviousWord lowers it by 4 ms per deleted word, but
     * never below 200 ms. The sequence is 220, 216, 212, 208, 204, 200, so word deletion speeds up
     * over five steps and then stays constant.
     */
    private static final int MIN_ACCELERATE_DELAY_TIME = 200;
    private static final int MAX_ACCELERATE_DELAY_TIME = 220;

    /**
     * onComputeInsets extends the touchable region this many pixels below the bottom of the input
     * view.
     */
    private static final int EXTENDED_TOUCHABLE_REGION_HEIGHT = 100;

    /**
     * After the first onStartInputView that follows a rotation, UIHandler keeps a marker message
     * queued for 800 ms. While that message is pending, finish callbacks are recorded instead of
     * executed, so the rebuild caused by rotation does not tear down the keyboard.
     */
    private static final int PENDING_IMS_CALLBACK_DURATION = 800;

    /**
     * Space states, read and written mainly by onCodeInput, handleSeparator, handleBackspace and
     * pickSuggestionManually. NONE means there is nothing special about the last space. DOUBLE is
     * set after two spaces became ". ". A backspace in that state undoes it through
     * revertDoubleSpace.
     */
    private static final int SPACE_STATE_NONE = 0;
    private static final int SPACE_STATE_DOUBLE = 1;
    /**
     * Set when punctuation was swapped in front of a weak space. A backspace in this state tries
     * revertSwapPunctuation first, and a newline in this state strips the trailing space.
     */
    private static final int SPACE_STATE_SWAP_PUNCTUATION = 2;
    /**
     * Set after a typed space. If the next character comes from the suggestion strip, a weak-space
     * stripper removes this space and a weak-space swapper is moved in front of it.
     */
    private static final int SPACE_STATE_WEAK = 3;
    /**
     * A space that is owed but not yet written. promotePhantomSpace writes it when the next word
     * or a space-promoting symbol arrives. A weak-space stripper arriving instead means the space
     * is never written.
     */
    private static final int SPACE_STATE_PHANTOM = 4;
    /**
     * Smart space already wrote a space after punctuation or a picked suggestion. handleSeparator
     * removes it again when punctuation allowed by allowAdvanceSpace follows, then writes the
     * space after that punctuation.
     */
    private static final int SPACE_STATE_ADVANCE = 5;
    /**
     * Set after a suggestion pick when smart space is off. The next typed space is swallowed by
     * onCodeInput, because pickSuggestionManually already inserted one.
     */
    private static final int SPACE_STATE_IGNORE = 6;

    /**
     * Two-step undo of a committed word, driven by handleBackspace. NORMAL is the resting state.
     * PRE means the first backspace has been taken. While in PRE, the reverted correction is
     * offered first in the suggestions, and onCodeInput keeps mLastComposedWord active.
     */
    private static final int UNDO_CORRECT_NORMAL = 0;
    private static final int UNDO_CORRECT_PRE = 1;

    private static final int NOT_A_CURSOR_POSITION = -1;

    private static final String WORD_SEPARATORS = " \t\n\r.-/%";

    /**
     * Hours between input-view tracking calls. trackingInputView divides the elapsed milliseconds
     * by one hour with integer division, so 23.9 hours counts as 23 and does not qualify.
     */
    private static final int GA_TRACKING_INPUT_VIEW_PERIOD = 24;

    /**
     * The static times below are shared with other code. sAdLastRunTime is compared with the
     * current time in checkUpdateAdService, and a gap of one day or more triggers a reschedule.
     */
    public static long sAdLastRunTime = 0;
    public static long sNotificationLastRunTime = 0;
    /**
     * Set on every keystroke, suggestion pick and emoji pick. onCreate and hideWindow reset it to
     * -1. onStartInputInternal only tries an advertisement when this value is positive, meaning
     * typing happened since the last reset.
     */
    public static long sLastTypingTime;

    /**
     * Marks when prepareForAdvertising last swept expired ads. The next sweep runs once the
     * current time is at least 86,400,000 ms past this value.
     */
    public static long sAdLastUpdateTracker = 0;

    /**
     * After an emoji has replaced its keyword once in this input session, later emoji picks append
     * instead of replacing. onStartInputViewInternal clears the flag for each new field.
     */
    private static boolean isCurrentSessionEmojiPicked = false;

    private Resources mResources;
    private SharedPreferences mPrefs;
    private VietIme mVietEngine;
    protected final KeyboardSwitcher mKeyboardSwitcher;
    private final SubtypeSwitcher mSubtypeSwitcher;
    private UserHistoryLearner mUserHistoryLearner;
    private Suggest mSuggest;
    private ShortcutDictionary mShortcutDictionary;
    private UserHistoryDictionary mUserHistoryDictionary;
    private InputMethodManagerCompatWrapper mImm;
    private OnSuggestionVisibilityChangedListener mSuggestionChangedListener;
    private SettingsValues mCurrentSettings;
    /**
     * Completions the editor supplied, kept only while application completions are on.
     * pickSuggestionManually indexes this array with the strip index, so it must stay in the order
     * onDisplayCompletions showed.
     */
    private CompletionInfo[] mApplicationSpecifiedCompletions;
    private ApplicationInfo mTargetApplicationInfo;
    /**
     * Package that owns the focused editor, as PackageDetector reports it. hideWindow passes it to
     * the per-app counter log.
     */
    public String mFocusAppPackageName;

    /**
     * mTaskSync guards the data shared with the suggestion worker. onCodeInput calls setNewData
     * under its lock, and results computed before that point report outdatedOrAborted and are
     * dropped.
     */
    public TaskSync mTaskSync;
    public TaskThread mTaskThread;
    /**
     * These receivers are registered in onCreate and unregistered in onDestroy. The pack-install
     * receiver is registered twice, once for package changes and once for new dictionaries. A
     * single unregisterReceiver call removes both registrations.
     */
    private BroadcastReceiver mDictionaryPackInstallReceiver = new DictionaryPackInstallBroadcastReceiver(this);
    private BroadcastReceiver mDictionaryDownloadReceiver =
            new DictionaryDownloadManager.DictionaryDownloadCompletedReceiver(this);
    private BroadcastReceiver mExternalSuggestionDownloadedReceiver = new ExternalDictionaryDownloadReceiver(this);

    /**
     * Text committed by the last onTextInput. If the very next key is backspace and this text
     * still sits right before the cursor, handleBackspace deletes it whole. Any key other than
     * delete clears it.
     */
    private CharSequence mEnteredText;
    private boolean mIsMainDictionaryAvailable;
    private int mDisplayOrientation;

    /**
     * Enabled when a field starts with the strip visible, disabled in hideWindow.
     * idleTypingTooLong only shows an advertisement while this is true.
     */
    private boolean mAllowToShowAdWhenIdleTyping;
    private KeyboardTipOverlayView mCurrentSuggestionTip;
    /**
     * Number of consecutive quick backspaces. It is reset in onCodeInput by any other key, or by a
     * backspace that comes after more than QUICK_PRESS ms.
     */
    private int mDeleteCount;
    /**
     * Set just before the service's own edits, so that the onUpdateSelection they cause is not
     * taken as a user cursor move. A user move would reset the composing word. onUpdateSelection
     * clears the flag every time it runs.
     */
    private boolean mExpectingUpdateSelection;
    private AudioAndHapticFeedbackManager mFeedbackManager;
    private PopupWindow mFullScreenTipDialog;
    /**
     * True while a gesture is being handled by the G-spot navigation, between
     * startGspotHandleProcess and finishGspotHandleProcess. When it is false, onEndBatchInput
     * treats the stroke as a tone-mark or delete/hide gesture.
     */
    private boolean mGestureHandledByGspot;
    private GestureLibrary mGestures;
    /**
     * Whether the composing text currently carries the auto-correction underline.
     * getTextWithUnderline reads this flag each time composing text is rewritten.
     */
    private boolean mIsAutoCorrectionIndicatorOn;
    /**
     * Set when a key press dismissed the "more suggestions" panel. The following onCodeInput and
     * onReleaseKey then swallow most keys, so that tap only closes the panel.
     */
    private boolean mJustClickedOutsideWhenShowMoreSuggestion;
    private LanguageSwitcher mLanguageSwitcher;
    /**
     * Starts at 0, so the first logOpenKeyboardStat call always logs. After that, it logs at most
     * once per day.
     */
    private long mLastCheckOpenKeyboardTime;
    private long mLastKeyTime;
    /**
     * Set after rotation. The next symbol-switch key re-lays out the fixed-size suggestion view
     * once. The emoji key clears this flag without re-laying out.
     */
    private boolean mShouldReInitFixedSizeSuggestion;
    private int mSpaceState;
    private SuggestionStripView mSuggestionStripView;
    private int mUndoDeleteState;
    /**
     * The -1 start values below mean "never". In trackingInputView, -1 makes the elapsed time now
     * + 1 ms, which is far above 24 hours, so the first call always tracks. The two check methods
     * test explicitly for a value below 0.
     */
    private long mLastTrackingTime = -1L;
    private long mLastCheckVersionCallTime = -1L;
    private long mLastCheckMainDictUpdateCallTime = -1L;
    /**
     * True after smart space inserted a space following a number separator. revertCommit then
     * deletes one extra character.
     */
    private boolean mAdvanceSpaceState = false;
    /**
     * The committed word that revertCommit took back. While in UNDO_CORRECT_PRE, getSuggestedWords
     * puts it first in the strip, so the undone correction can be picked again.
     */
    private CharSequence mWrongCorrectedWord = null;
    /**
     * Set when suggestions are on and a backspace reverts a commit. showSuggestionStrip then calls
     * fixCursorPositionAndUpdateSelection once, to turn the restored word back into a composing
     * word.
     */
    private boolean mUndoCorrectNeedUpdatePos = false;
    private final SubtypeState mSubtypeState = new SubtypeState();
    /**
     * The last word committed by commitChosenWord, with its separator. handleBackspace checks it
     * for canRevertCommit. It also carries the flags that teach the user history a correction the
     * user rejected.
     */
    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
    private PositionalInfoForUserDictPendingAddition mPositionalInfoForUserDictPendingAddition = null;
    private final VietComposer mVietComposer = new VietComposer();
    private final WordComposer mLatinComposer = new WordComposer();
    /**
     * Points at mVietComposer or mLatinComposer. onCreate and onSubtypeChanged choose between them
     * from the subtype language.
     */
    private WordComposer mWordComposer = mLatinComposer;
    private RichInputConnection mConnection = new RichInputConnection(this);
    /**
     * Selection as of the last onUpdateSelection, or the field's initial selection.
     * handleBackspace uses these values to delete a selected range without asking the editor.
     */
    private int mLastSelectionStart = -1;
    private int mLastSelectionEnd = -1;
    /**
     * Span of the word the auto-move cursor logic last visited. A second tap inside the same span
     * is left where the user put it.
     */
    private int mLastWordStart = -1;
    private int mLastWordEnd = -1;
    private int mDeleteSpeed = MAX_ACCELERATE_DELAY_TIME;
    private long mLastAccelerateDeleteTime = 0L;
    /**
     * A request code to run on the next click in the editor or on add-on close. 0 means none. Only
     * one request is held, and a newer one overwrites an older one.
     */
    private int mPendingCustomRequest = 0;

    /**
     * Public so that BatchInputUpdater, which runs on its own thread, can post gesture results to
     * the main thread.
     */
    public final UIHandler mHandler = new UIHandler(this);
    private boolean mShouldShowGspotTip;
    /**
     * Set in hideWindow and cleared in onWindowShown. tryToShowAdvertisementWhenEmptySuggestion
     * does nothing while it is true.
     */
    private boolean isKeyboardHide = false;

    /**
     * The add-on currently open in the input view, or null. While it is a KeyboardInputAddOn,
     * getCurrentInputConnection returns the add-on's connection instead of the editor's.
     */
    protected KeyboardAddOn mAttachedAddOn = null;

    private KeyLogger mLogger = KeyLogger.instance();

    /**
     * Runs before onCreate. It fetches the switcher singletons and asks whether hardware drawing
     * can be enabled. It also creates the worker thread, which onCreate starts last and onDestroy
     * quits.
     */
    public LatinIME() {
        super();
        mSubtypeSwitcher = SubtypeSwitcher.getInstance();
        mKeyboardSwitcher = KeyboardSwitcher.getInstance();
        mIsHardwareAcceleratedDrawingEnabled =
                InputMethodServiceCompatUtils.enableHardwareAcceleration(this);
        Log.i(TAG, "Hardware accelerated drawing: " + mIsHardwareAcceleratedDrawingEnabled);

        mTaskSync = new TaskSync();
        mTaskThread = new TaskThread("LabanKey worker", this);
    }

    public static void setAdLastRunTime(long runTime) {
        sAdLastRunTime = runTime;
    }

    public static void setNotificationLastRunTime(long runTime) {
        sNotificationLastRunTime = runTime;
    }

    /**
     * Queues a suggestion refresh on the worker, delayed by the configured
     * mDelayUpdateSuggestions.
     */
    private void postUpdateSuggestionStrip() {
        mTaskThread.postUpdateSuggestionStrip(mDelayUpdateSuggestions);
    }

    /**
     * Two steps are needed. Cancelling the queued refresh is not enough, because a lookup may
     * already be running. Aborting mTaskSync makes that lookup's outdatedOrAborted checks fail, so
     * its results are dropped.
     */
    private void abortUpdateSuggestion() {
        mTaskThread.cancelUpdateSuggestionStrip();
        mTaskSync.abort();
    }

    /**
     * Read from resources both in onCreate and in UIHandler.onCreate, before the worker thread
     * starts.
     */
    private int mDelayUpdateSuggestions;

    /**
     * Minimum stroke length for the downward "nang" gesture to hide the keyboard.
     * calculateMinDistanceToEnableHideKeyboardGesture sets it for each field.
     */
    private int mMinDistanceToEnableHideKeyboardGesture;

    /**
     * Forwards connectivity changes to the subtype switcher and ringer changes to the feedback
     * manager. It is registered in onCreate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mSubtypeSwitcher.onNetworkStateChanged(intent);
            } else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                mFeedbackManager.onRingerModeChanged();
            }
        }
    };

    /**
     * Fixed in the constructor. onCreateInputView passes it on, and all later input views are
     * built with the same choice.
     */
    private final boolean mIsHardwareAcceleratedDrawingEnabled;

    /**
     * A notice of type 5 gets a two-button layout whose OK button runs the notice's action id
     * through onCustomRequest. Every other type shows HTML content in a WebView with a single
     * dismiss button. Both popups fill the input view, take focus and ignore outside touches.
     * Titles and content are set only when the configuration language is "en" or "vi". For any
     * other language, the layout keeps its own defaults.
     */
    private void showNoticeKeyboardPopup(final Notice notice) {
        if (notice != null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (notice.getType() == 5) {
                //create notice for action
                final View popupView = layoutInflater.inflate(R.layout.notice_popup_action, null);
                final PopupWindow popupWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // The popup does not need the input method window, and it keeps taps from reaching
                // the keyboard until one of its buttons is used.
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(mKeyboardSwitcher.getCurrentInputView(), Gravity.TOP, 0, 0);
                final TextView msg = (TextView) popupView.findViewById(R.id.message);
                final TextView mNoticeTitle = (TextView) popupView.findViewById(R.id.title);
                //get current language
                if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
                    mNoticeTitle.setText(notice.getTitleEn());
                    msg.setText(notice.getContentEn());
                } else if (getResources().getConfiguration().locale.getLanguage().equals("vi")) {
                    mNoticeTitle.setText(notice.getTitleVi());
                    msg.setText(notice.getContentVi());
                }
                // One listener serves both buttons. OK runs the action and leaves the popup open.
                // Cancel marks the notice as read and closes the popup.
                OnClickListener onClick = new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.btnOk) {
                            onCustomRequest(notice.getActionId());
                        } else if (view.getId() == R.id.btnCancel) {
                            NoticeDb.getInstance(LatinIME.this).markNoticeAsRead(notice.getId());
                            popupWindow.dismiss();
                        }
                    }
                };
                popupView.findViewById(R.id.btnOk).setOnClickListener(onClick);
                popupView.findViewById(R.id.btnCancel).setOnClickListener(onClick);

            } else {
                final View popupView = layoutInflater.inflate(R.layout.notice_popup, null);
                final PopupWindow popupWindow = new PopupWindow(popupView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.showAtLocation(mKeyboardSwitcher.getCurrentInputView(), Gravity.TOP, 0, 0);
                final WebView mWebView = (WebView) popupView.findViewById(R.id.notice_content_wbview);
                final Button dismissBtn = (Button) popupView.findViewById(R.id.dismiss_btn);
                final NewRobotoTextView mNoticeTitle = (NewRobotoTextView) popupView.findViewById(R.id.notice_title);
                // The HTML is loaded with loadDataWithBaseURL and a null base URL, using UTF-8 for
                // both the MIME encoding and the default text encoding, so Vietnamese text renders
                // correctly.
                WebSettings settings = mWebView.getSettings();
                settings.setDefaultTextEncodingName("utf-8");
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

                // Get Notice Content
                if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
                    mNoticeTitle.setText(notice.getTitleEn());
                    mWebView.loadDataWithBaseURL(null, notice.getContentEn(),
                            "text/html", "utf-8", null);
                } else if (getResources().getConfiguration().locale.getLanguage().equals("vi")) {
                    mNoticeTitle.setText(notice.getTitleVi());
                    mWebView.loadDataWithBaseURL(null, notice.getContentVi(),
                            "text/html", "utf-8", null);
                }

                // News notices use the news icon
                if (notice.getType() == Notice.NOTE_NEWS) {
                    ImageView mNoticeIcon = (ImageView) popupView.findViewById(R.id.notice_icon);
                    mNoticeIcon.setImageResource(R.drawable.ic_news);
                }

                // Dismissing marks the notice as read in NoticeDb before the popup closes.
                dismissBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NoticeDb.getInstance(LatinIME.this).markNoticeAsRead(notice.getId());
                        popupWindow.dismiss();
                    }
                });
            }
        }
    }

    /**
     * The switchers and settings must exist before super.onCreate, since the platform may ask for
     * views soon after. loadSettings must run before initSuggest, because initSuggest reads
     * mCurrentSettings. The worker thread starts last, once mDelayUpdateSuggestions is known.
     */
    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(TAG, "onCreate CALLED");
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        InputMethodManagerCompatWrapper.init(this);
        SubtypeSwitcher.init(this, false);
        mLanguageSwitcher = new LanguageSwitcher(this);
        mLanguageSwitcher.loadLocales(mPrefs);
        KeyboardSwitcher.init(this, mPrefs);
        AccessibilityUtils.init(this);
        super.onCreate();
        mImm = InputMethodManagerCompatWrapper.getInstance();
        // Subtype changes from the system reach onSubtypeChanged through this listener.
        mImm.setSubtypeChangedListener(this);
        mHandler.onCreate();
        // The debug flag is copied from the logger only here, so any debug logging earlier in
        // onCreate uses the previous static value.
        DEBUG = LatinImeLogger.sDBG;
        mResources = getResources();
        mVietEngine = VietIme.getInstance();
        mVietEngine.setMacroFileName(this, ShortcutManager.VIET_MACRO_FILE);

        loadSettings();
        initSuggest();
        mDisplayOrientation = mResources.getConfiguration().orientation;

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(mReceiver, filter);

        final IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme(SCHEME_PACKAGE);
        registerReceiver(mDictionaryPackInstallReceiver, packageFilter);

        // These actions are plain strings. Only broadcasts that carry exactly one of these action
        // names reach the dictionary receivers.
        final IntentFilter externalSuggestionFilter =
                new IntentFilter("com.quadeno.inputmethod.labankey.external.suggestion.newDict");
        registerReceiver(mExternalSuggestionDownloadedReceiver, externalSuggestionFilter);

        final IntentFilter dictionaryDownloadIntentFilter = new IntentFilter();
        dictionaryDownloadIntentFilter.addAction("TYPE_DICTIONARY");
        dictionaryDownloadIntentFilter.addAction("DICT_EMOJI");
        dictionaryDownloadIntentFilter.addAction("DICT_SEARCH_EMOJI");
        dictionaryDownloadIntentFilter.addAction("DICT_YOUTUBE");
        registerReceiver(mDictionaryDownloadReceiver,dictionaryDownloadIntentFilter);

        final IntentFilter newDictFilter = new IntentFilter("com.quadeno.inputmethod.labankey.dictionarypack.newdict");
        registerReceiver(mDictionaryPackInstallReceiver, newDictFilter);
        // The composer is picked from the current subtype: Vietnamese uses the tone-aware
        // composer, and every other language uses the Latin one.
        mWordComposer = (mSubtypeSwitcher.getCurrentSubtypeLocale().getLanguage().equals("vi"))?mVietComposer:mLatinComposer;

        // The G-spot tip preference is read once here. When it is off, the user guide state is not
        // loaded from preferences at all.
        mShouldShowGspotTip = mPrefs.getBoolean("show_gspot_tip", true);

        if(mShouldShowGspotTip) {
            UserGuideManager.getInstance().readFromPrefs(mPrefs);
        }

        mLogger.initLogCounter(this);

        // The advertisement, emoji filter and emoji drawable setup run once per service instance.
        // The advertisement's data loading continues on its own thread.
        initAdvertisement(this);
        initEmojiFilter(this);
        initEmojiDrawableMapping(this);

        RecentEmojiSupporter.getInstance().upDateRecentEmoji(this);

        sLastTypingTime = -1; // On each start of keyboard reset typing idle time

        initKeyboardNotice();

        mDelayUpdateSuggestions = mResources.getInteger(R.integer.config_delay_update_suggestions);
        // Starting the worker last means no suggestion refresh can run before the dictionaries and
        // settings above exist.
        mTaskThread.start();
    }

    /**
     * Called again on subtype change, on a new text field and on orientation change. Each call
     * rebuilds SettingsValues for the current editor and the fullscreen flag. The SettingsValues
     * is built inside RunInLocale, so resources are resolved in the keyboard's locale rather than
     * the system's. The feedback manager is then recreated with the new values, followed by the
     * Vietnamese engine options, the shortcut dictionary and the animation configuration.
     */
    private void loadSettings() {
        if (DEBUG) {
            Log.d(TAG, "loadSettings CALLED");
        }
        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        final InputAttributes inputAttributes = new InputAttributes(
                getCurrentInputEditorInfo(), isFullscreenMode());
        mCurrentSettings = new LocaleUtils.RunInLocale<SettingsValues>() {
            @Override
            protected SettingsValues job(Resources res) {
                return new SettingsValues(inputAttributes,LatinIME.this);
            }
        }.runInLocale(mResources, mSubtypeSwitcher.getCurrentSubtypeLocale());

        mFeedbackManager = new AudioAndHapticFeedbackManager(this,mCurrentSettings);
        loadVietSettings();
        loadShortCutSettings();
        loadAnimSettings();
        onSettingsValueLoaded();
    }
    
    private void onSettingsValueLoaded() {
        if (mKeyboardSwitcher.getEmojiStripView() != null) {
            mKeyboardSwitcher.getEmojiStripView().setFeedbackManager(this);
        }
    }

    /**
     * Pushes the current settings into the Vietnamese engine as 0/1 flags. Macros are on only when
     * shortcuts are allowed and either the strip is hidden or shortcuts are allowed alongside
     * suggestions. For example, shortcuts on, strip visible and mAllowShortcutWithSuggestion false
     * gives macroEnabled 0, so the macro file is not loaded.
     */
    private void loadVietSettings() {
        VietIme.setInputMethod(mCurrentSettings.mVietnameseInputMethod);
        final VietImeOptions options = new VietImeOptions();
        VietIme.getOptions(options);
        options.enhancedTelex = (mCurrentSettings.mEnhancedTelex ? 1 : 0);
        options.modernStyle = (mCurrentSettings.mModernVietnamese ? 1 : 0);
        options.spellCheckOn = (mCurrentSettings.mVietnameseSpellCheck ? 1 : 0);
        options.quickPrefix = (mCurrentSettings.mVietnameseQuickPrefix ? 1 : 0);
        options.quickSuffix = (mCurrentSettings.mVietnameseQuickSuffix ? 1 : 0);
        options.macroEnabled =
                (mCurrentSettings.mIsAllowShortcut && (!isSuggestionsStripVisible() || mCurrentSettings.mAllowShortcutWithSuggestion)) ? 1 : 0;
        VietIme.setOptions(options);

        if (options.macroEnabled != 0) {
            mVietEngine.loadMacroFile();
        }

        // The gesture library is needed only for tone-mark or delete/hide gestures. It is loaded
        // once from the raw resource and kept across calls. If loading fails, it is set back to
        // null, and recognizeGesture then logs and returns.
        if (!mCurrentSettings.mToneMarkGestureEnabled && !mCurrentSettings.mDeleteHideGestureEnabled) {
            mGestures = null;
        } else {
            if (mGestures == null) {
                mGestures = GestureLibraries.fromRawResource(this, R.raw.gestures);
                mGestures.setOrientationStyle(2);
                mGestures.setSequenceType(1);
                if (!mGestures.load()) {
                    mGestures = null;
                }
            }
        }
    }

    /**
     * Does nothing until initSuggest has created mSuggest. Afterwards it detaches or re-attaches
     * the shortcut dictionary to match the setting, without creating a second dictionary.
     */
    private void loadShortCutSettings() {
        if (mSuggest == null) {
            return;
        }

        if (!mCurrentSettings.mIsAllowShortcut) {
            mSuggest.removeShortcutDictionary();
        } else if (!mSuggest.hasShortcutDictionary()) {
             mSuggest.setShortcutDictionary(mShortcutDictionary);
        }
    }

    private void loadAnimSettings() {
        LbKeyDevicePerformanceConfigDetector.getDevicePerformanceConfig(LatinIME.this);
    }

    /**
     * The keyboard view is told too, and a newly available main dictionary is handed to the
     * history learner. Without it, the learner keeps working without one.
     */
    @Override
    public void onUpdateMainDictionaryAvailability(boolean isMainDictionaryAvailable) {
        mIsMainDictionaryAvailable = isMainDictionaryAvailable;
        final MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.setMainDictionaryAvailability(isMainDictionaryAvailable);
        }
        if (mIsMainDictionaryAvailable && mSuggest != null) {
            final Dictionary mainDict = mSuggest.getMainDictionary();
            if (mainDict != null && mUserHistoryLearner != null) {
                mUserHistoryLearner.setMainDictionary(mainDict);
            }
        }
    }

    /**
     * Reuses the existing Suggest while its main language still matches the subtype language. On a
     * change, for example from "en" to "vi", the non-history dictionaries are closed and a new
     * Suggest is built. The shortcut dictionary is always created for the VN locale and only once.
     * The user history dictionary and its learner are created once and bound to mConnection. After
     * that, they survive language changes and are only re-attached.
     */
    private void initSuggest() {
        final Locale subtypeLocale = mSubtypeSwitcher.getCurrentSubtypeLocale();

        if (mSuggest != null && !TextUtils.equals(mSuggest.currentMainLanguage(), subtypeLocale.getLanguage())) {
            mSuggest.closeNonHistoryDictionaries();
            mSuggest = null;
        }

        mSuggest = mSuggest == null ? new Suggest(this, subtypeLocale, this) : mSuggest;

        // The threshold is applied only when correction is enabled. Otherwise Suggest keeps
        // whatever threshold it already had.
        if (mCurrentSettings.mCorrectionEnabled) {
            mSuggest.setAutoCorrectionThreshold(
                    mCurrentSettings.mAutoCorrectionThreshold);
        }

        final Suggest suggest = mSuggest;

        mIsMainDictionaryAvailable = DictionaryFactory.isDictionaryAvailable(this, subtypeLocale);

        if (mShortcutDictionary == null) {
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

                if (mUserHistoryLearner == null) {
                    mUserHistoryLearner = new UserHistoryLearner(mUserHistoryDictionary);
                    mUserHistoryLearner.setInputConnection(mConnection);
                }

                suggest.setUserHistoryDictionary(mUserHistoryDictionary);
            }
        }
    }

    /**
     * Requires mSuggest to exist. It reloads only the main dictionary in place, keeping the
     * history and shortcut dictionaries attached.
     */
    void resetSuggestMainDict() {
        final Locale subtypeLocale = mSubtypeSwitcher.getCurrentSubtypeLocale();
        mSuggest.resetMainDict(this, subtypeLocale, this);
        mIsMainDictionaryAvailable = DictionaryFactory.isDictionaryAvailable(this, subtypeLocale);
    }

    /**
     * Closing Suggest and dropping the learner first means no flush or lookup starts after the
     * receivers are gone. The worker thread is quit before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (mSuggest != null) {
            mSuggest.close();
            mSuggest = null;
        }

        mUserHistoryLearner = null;
        mUserHistoryDictionary = null;

        unregisterReceiver(mReceiver);
        unregisterReceiver(mDictionaryPackInstallReceiver);
        unregisterReceiver(mExternalSuggestionDownloadedReceiver);
        unregisterReceiver(mDictionaryDownloadReceiver);

        mTaskThread.quit();

        super.onDestroy();
    }

    /**
     * If the subtype switcher reports a locale change, the keyboard is saved and reloaded. On a
     * new orientation, the composing word is committed and the composing span finished inside one
     * batch edit, so the rebuilt views start with no composition. The fixed-size suggestion view
     * is marked to be re-laid out. Any attached add-on is detached through
     * CODE_ON_ATTACHED_ADDON_REMOVED.
     */
    @Override
    public void onConfigurationChanged(final Configuration conf) {
        if (mSubtypeSwitcher.onConfigurationChanged(conf, this)) {
            mHandler.saveKeyboardState();
            loadKeyboard();
        }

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
            onCustomRequest(CODE_ON_ATTACHED_ADDON_REMOVED, mAttachedAddOn);
        }
        safeDismissFullScreenTip();
        super.onConfigurationChanged(conf);
    }

    /**
     * A new input view starts with no suggestion tip and no fullscreen tip, because those belonged
     * to the old view.
     */
    @Override
    public View onCreateInputView() {
        InputView inputView = (InputView) mKeyboardSwitcher.onCreateInputView(mIsHardwareAcceleratedDrawingEnabled);
        inputView.setActionListener(this);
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

    /**
     * Wires the strip found in the new view to this service and to layout changes. Then it sets
     * the window height and tells the keyboard view whether the strip is visible. The view is
     * expected to contain a keyboard_view that implements OnSuggestionVisibilityChangedListener.
     */
    public void onSetInputView(View view) {
        mSuggestionStripView = (SuggestionStripView) view.findViewById(R.id.suggestion_strip_view);
        if (mSuggestionStripView != null) {
            mSuggestionStripView.setListener(this, view);
            mSuggestionStripView.createIdleTypingChecker();
            mSuggestionStripView.setupConfigAd();
            mKeyboardSwitcher.setKeyboardLayoutChangeListener(mSuggestionStripView);
            updateSuggestionStripView();
        }

        updateSoftInputWindowLayoutParameters();

        final boolean suggestionShown = (mSuggestionStripView != null
                && mSuggestionStripView.getVisibility() == View.VISIBLE);
        mSuggestionChangedListener = (MainKeyboardView) view.findViewById(R.id.keyboard_view);
        mSuggestionChangedListener.onSuggestionViewChanged(this, suggestionShown);
    }

    /**
     * Re-applies the theme visuals and the orientation to the strip. It also hides the strip when
     * the settings turn it off for this orientation.
     */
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

    /**
     * Left empty on purpose, so the platform's candidates area is never used. Suggestions live in
     * the strip inside the input view.
     */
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
                mKeyboardSwitcher.updateNoticeNotification(events);
            }
        });
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        mHandler.onFinishInputView(finishingInput);
    }

    /**
     * Learning state is cleared right away, even when UIHandler postpones the rest of the finish
     * handling.
     */
    @Override
    public void onFinishInput() {
        if (isUserHistoryLearningEnabled()) {
            mUserHistoryLearner.reset();
        }
        mHandler.onFinishInput();
    }

    /**
     * Any word being composed is committed first. Switching the composer below would otherwise
     * lose it. Then the subtype, keyboard and settings are reloaded, and the composer is chosen
     * again: mVietComposer only when the subtype locale string is exactly "vi". Gesture handling
     * is enabled if gesture typing or delete/hide gestures are on, or if tone-mark gestures are on
     * for Vietnamese.
     */
    @Override
    public void onSubtypeChanged(InputMethodSubtype subtype) {
        if (mWordComposer.isComposingWord()) {
            mWordComposer.finishWord();
            commitTyped("");
        }
        final SubtypeSwitcher subtypeSwitcher = mSubtypeSwitcher;
        subtypeSwitcher.updateSubtype(subtype);
        mKeyboardSwitcher.updateSubtype(subtype);
        loadKeyboard();

        mWordComposer = subtype.getLocale().equals("vi") ? mVietComposer
                : mLatinComposer;

        MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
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

        // The last argument is false, so the strip visibility is applied even if no keyboard is
        // showing yet.
        setSuggestionStripShownInternal(
                isSuggestionsStripVisible(), /* needsInputViewShown */ false);
        updateSuggestionStripView();
    }

    /**
     * The leftover typed word is learned before the field changes. When this is a new field rather
     * than a restart, the word is also fed to the advertisement word buffer. If the user typed
     * since the last hide, an advertisement may be shown. Backups, version checks, dictionary
     * checks and daily statistics each carry their own throttle, so calling them on every field
     * start is cheap.
     */
    private void onStartInputInternal(EditorInfo editorInfo, boolean restarting) {
        addRemainingWordToUserHistory();
        learnAndClearUserHistory();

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

        // Only a dictionary that has flushed new data to disk triggers a backup service run, so an
        // unchanged history is not uploaded again.
        if (isUserHistoryLearningEnabled() && mUserHistoryDictionary.hasNewlyFlushedToDisk()) {
            startService(UserHistoryBackupRestoreService.getBackupIntent(this, false));
        }

        checkLatestVersion();
        checkDictAndToolbarType();
        logOpenKeyboardStat();
        prepareForAdvertising();
        prepareForNoticeKeyboard();
    }

    /**
     * Applies the settings that affect the keyboard view. The gesture condition is the same one
     * used in onSubtypeChanged. The top padding follows the strip visibility, and is treated as
     * GONE when there is no strip.
     */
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
        updateKeyboardViewPadding(mSuggestionStripView != null ? mSuggestionStripView.getVisibility() : View.GONE);
    }

    /**
     * Example: 30 hours after the last track, 108,000,000 / 3,600,000 = 30, which is at least 24,
     * so the screen is tracked and the time recorded.
     */
    private void trackingInputView() {
        long now = System.currentTimeMillis();
        long dt = now - mLastTrackingTime;
        // Track at most once every 24 hours.
        if (dt / (1000 * 60 * 60) >= GA_TRACKING_INPUT_VIEW_PERIOD) {
            mLastTrackingTime = now;
            ((LabanKeyApp) getApplication()).trackingScreenAsync("InputView");
        }
    }

    /**
     * Two throttles apply. The first is in memory: at most one pass per hour. The second is
     * persisted: a check needs 24 hours since the stored time. A missing preference defaults to
     * the current time, which gives deltaTime 0, so a first-ever run checks at once. The check
     * also needs a network connection.
     */
    private void checkLatestVersion() {
        final long time = System.currentTimeMillis();
        if (mLastCheckVersionCallTime < 0 || time - mLastCheckVersionCallTime > CHECK_VERSION_CALL_INTERVAL) {
            mLastCheckVersionCallTime = time;

            long lastCheckTime;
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

    /**
     * Uses the same two throttles as checkLatestVersion, and starts the dictionary download
     * service only on Wi-Fi. Within the hourly window, a missing file for argument 1 still starts
     * a download when Wi-Fi is present.
     */
    private void checkDictAndToolbarType() {
        final long time = System.currentTimeMillis();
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

    /**
     * The main per-field setup. Several values feed each other. isDifferentTextField is true for a
     * fresh start or a changed input type. It decides whether the subtype is checked, the settings
     * reloaded and the keyboard rebuilt. A restart in the same field only returns the keyboard to
     * alphabet mode.
     */
    private void onStartInputViewInternal(final EditorInfo editorInfo, final boolean restarting) {
        final KeyboardSwitcher switcher = mKeyboardSwitcher;
        final MainKeyboardView mainKeyboardView = switcher.getMainKeyboardView();
        // Returns without touching any state when EditorInfo is null. Debug builds throw instead,
        // so the caller is found.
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

        // Without a keyboard view, nothing below can be set up. The method stops after the option
        // warnings.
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

        // The target application's information is cached by package. On a miss, it is fetched
        // asynchronously, and sendKeyCodePoint treats the target SDK as unknown until
        // onTargetApplicationKnown stores it.
        mTargetApplicationInfo = TargetApplicationGetter.getCachedApplicationInfo(editorInfo.packageName);
        if (mTargetApplicationInfo == null) {
            new TargetApplicationGetter(this, this).execute(editorInfo.packageName);
        }

        final boolean inputTypeChanged = !mCurrentSettings.isSameInputType(editorInfo);
        final boolean isDifferentTextField = !restarting || inputTypeChanged;
        if (isDifferentTextField) {
            final boolean currentSubtypeEnabled =
                    mSubtypeSwitcher.updateParametersOnStartInputViewAndReturnIfCurrentSubtypeEnabled();
            // If the user disabled the current subtype, the system's current subtype is adopted,
            // or the no-language subtype as fallback, and the keyboard is reloaded for it.
            if (!currentSubtypeEnabled) {
                final InputMethodSubtype currentSubtype = ImfUtils.getCurrentInputMethodSubtype(
                        this, mSubtypeSwitcher.getNoLanguageSubtype());
                mSubtypeSwitcher.updateSubtype(currentSubtype);
                loadKeyboard();
            }
        }
        super.onStartInputView(editorInfo, restarting);
        updateFullscreenMode();


        // Everything tied to the previous field is dropped: completions, entered text,
        // composition, delete acceleration and space state. The connection caches are restarted at
        // the field's initial cursor.
        mApplicationSpecifiedCompletions = null;

        mEnteredText = null;
        isCurrentSessionEmojiPicked = false;
        resetComposingState(true /* alsoResetLastComposedWord */);
        mDeleteCount = 0;
        mDeleteSpeed = MAX_ACCELERATE_DELAY_TIME;
        mSpaceState = SPACE_STATE_NONE;
        final SuggestionStripView suggestionStripView = mSuggestionStripView;
        if (suggestionStripView != null) {
            suggestionStripView.refreshSuggestionsOnStripCount(this);
        }
        mConnection.resetCachesUponCursorMove(editorInfo.initialSelStart);

        // Settings depend on the input type and the fullscreen state, so they are rebuilt for a
        // new field or a new orientation.
        if (isDifferentTextField || !isSameOrientation(getResources().getConfiguration())) {
            loadSettings();
        }

        mFocusAppPackageName = PackageDetector.getInstance().getOwnerPackageOfEditor(editorInfo);

        if (isDifferentTextField) {
            mainKeyboardView.closeExceptNavigation();
            if (mSuggest != null && mCurrentSettings.mCorrectionEnabled) {
                mSuggest.setAutoCorrectionThreshold(mCurrentSettings.mAutoCorrectionThreshold);
            }

            // While the G-spot keys panel or an add-on is showing, the keyboard is not rebuilt
            // now. The panel is asked to request the load after navigation ends.
            if (!mainKeyboardView.isShowingGspotKeysPanel() && !isUsingAddon()) {
                reloadKeyboard(editorInfo);
            } else {
                mainKeyboardView.markToRequestLoadKeyboardAfterUsingNavigationSpot();
            }
        } else if (restarting) {
            switcher.resetKeyboardStateToAlphabet();
            switcher.updateShiftState();
        }

        final boolean shouldShowSuggestionsStripUnlessPassword = isSuggestionsStripVisible();
        setSuggestionStripShownInternal(
                shouldShowSuggestionsStripUnlessPassword, false /* needsInputViewShown */);

        // Cached selection is taken from the field. Stale suggestion work and the double-space
        // timer from the previous field are cancelled.
        mLastSelectionStart = editorInfo.initialSelStart;
        mLastSelectionEnd = editorInfo.initialSelEnd;
        abortUpdateSuggestion();
        mHandler.cancelDoubleSpacesTimer();

        setupKeyboardView(mainKeyboardView);

        // A word waiting to be added to the user dictionary is replaced in the editor once the
        // editor holds the real word. The pending entry is dropped only when
        // tryReplaceWithActualWord succeeds.
        if (mPositionalInfoForUserDictPendingAddition != null) {
            if (mPositionalInfoForUserDictPendingAddition.tryReplaceWithActualWord(
                    mConnection, editorInfo, mLastSelectionEnd)) {
                mPositionalInfoForUserDictPendingAddition = null;
            }
        }
        calculateMinDistanceToEnableHideKeyboardGesture();

        if (suggestionStripView != null && shouldShowSuggestionsStripUnlessPassword) {
            mAllowToShowAdWhenIdleTyping = true;
        }

        if (AdConfig.getInstance().isEnabled()) {
            final PackageDetector packageDetector = PackageDetector.getInstance();
            AdsWordBuffer.getInstance().updateBufferStageDependOnPackageName(
                    packageDetector.getOwnerPackageOfEditor(editorInfo));
            AdLogUtils.clearCachedInfo();
        }

        // A showing advertisement is left alone. Otherwise the strip is cleared. An add-on is
        // dismissed when this field shows no strip.
        if (suggestionStripView == null || !suggestionStripView.isShowingAd()) {
            trackingInputView();
            clearSuggestionStrip();

            if (!shouldShowSuggestionsStripUnlessPassword && isUsingAddon()) {
                dismissAddOn();
            }
        }
    }

    private boolean isSameOrientation(Configuration configuration) {
        return mDisplayOrientation == configuration.orientation;
    }

    private void logOpenKeyboardStat() {
        final long now = System.currentTimeMillis();
        if (now - mLastCheckOpenKeyboardTime >= DateUtils.DAY_IN_MILLIS) {
            mLastCheckOpenKeyboardTime = now;
            StatLogger.logOpenAppAsync(this);
        }
    }

    @Override
    public void onTargetApplicationKnown(ApplicationInfo info) {
        mTargetApplicationInfo = info;
    }

    /**
     * Resumes the emoji strip and may queue the start-input advertisement before the platform
     * shows the window.
     */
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

    /**
     * Closes the keyboard's popups and releases the input view's resources after the platform has
     * hidden the window.
     */
    @Override
    public void onWindowHidden() {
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

    /**
     * Runs when input view finishing is not deferred. Keyboard memory is freed and pending
     * keyboard messages and suggestion work are dropped, so nothing updates a view that is going
     * away.
     */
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

    /**
     * Reacts only to moves the service did not cause. mExpectingUpdateSelection covers edits sent
     * in this pass, and isBelatedExpectedUpdate covers late reports of earlier edits. A user move
     * resets the space state. If the move leaves the composing word, or there is no composing
     * span, the whole input state is reset at the new cursor.
     */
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

        // A change counts only if it differs both from the old selection the editor reports and
        // from the last position this service recorded.
        final boolean selectionChanged = (newSelStart != oldSelStart || newSelEnd != oldSelEnd)
                && mLastSelectionStart != newSelStart;
        final boolean noComposingSpan =
                composingSpanStart == -1 && composingSpanEnd == -1;
        // Only react to selection changes that were not caused by our own edits
        if (!mExpectingUpdateSelection
                && !mConnection.isBelatedExpectedUpdate(oldSelStart, newSelStart)) {
            mSpaceState = SPACE_STATE_NONE;
            if (!mWordComposer.isComposingWord() || selectionChanged || noComposingSpan) {
                resetEntireInputState(newSelStart);

                // Move the cursor to the end of the word it was placed in
                if (mConnection != null && mCurrentSettings.mAutoMoveCursor && newSelStart == newSelEnd
                        && (newSelStart < oldSelStart - 1 || newSelStart > oldSelEnd + 1)) {
                    // Auto-move example: in "hello world", a tap between "wo" and "rld" gives
                    // mCharsBefore 2 and mCharsAfter 3, with word length 5. Since 0 < 3 < 5, the
                    // cursor moves 3 forward to the end of "world", and that word's span is
                    // remembered. A second tap inside the span is left in place. A tap at a word
                    // end has mCharsAfter 0 and never moves.
                    RichInputConnection.Range wordRange = mConnection.getWordRangeAtCursor(" \t\n\r.-/%", 0);
                    if (wordRange != null) {
                        int move = newSelStart + wordRange.mCharsAfter;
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
            // Any user cursor move closes the G-spot showcase. The tip may be offered again when
            // the guide still wants it and no navigation panel or add-on is open.
            dismissGspotTip(mainKeyboardView);
            if (UserGuideManager.shouldShowGuide() && UserGuideManager.getInstance().shouldShowGspotTip()
                    && mainKeyboardView != null && !mainKeyboardView.isShowingNavigationPanel() && !isUsingAddon()) {
                checkShouldDisplayGspotShowCase();
            }
            if (mainKeyboardView != null && !mainKeyboardView.isShowingGspotKeysPanel()) {
                mKeyboardSwitcher.updateShiftState();
            }
        }

        // Cleared on every update, so each expected-update flag covers only the single update it
        // was set for.
        mExpectingUpdateSelection = false;

        // Make a note of the cursor position
        mLastSelectionStart = newSelStart;
        mLastSelectionEnd = newSelEnd;
        // Records that the current subtype was used, which SubtypeState reads when the language
        // key is pressed.
        mSubtypeState.currentSubtypeUsed();
    }

    /**
     * A tap in the editor removes any add-on, runs a pending request and closes the emoji palette.
     */
    @Override
    public void onViewClicked(boolean focusChanged) {
        super.onViewClicked(focusChanged);
        mKeyboardSwitcher.removeAddonIfExists();
        doPendingCustomRequest();
        mKeyboardSwitcher.closeEmojiIfShowing();
    }

    /**
     * With suggestions requested, taps and cursor moves in the extracted-text view are not passed
     * to the platform, which would otherwise commit or alter the composing text on its own.
     */
    @Override
    public void onExtractedTextClicked() {
        mKeyboardSwitcher.removeAddonIfExists();
        doPendingCustomRequest();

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

    /**
     * Hiding ends the undo and learning window for the last word and flushes the user history if
     * needed. It clears the strip, counters, advertisement caches and recent emoji, and resets the
     * typing time. These steps come before super.hideWindow, so the views still exist while they
     * run.
     */
    @Override
    public void hideWindow() {
        isKeyboardHide = true;
        mLastComposedWord.mIsCorrectionWrong = false;
        mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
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
        // Completions are used only when the setting allows them. A null array clears the strip.
        // Otherwise each completion becomes a strip entry with no auto-correction, and the typed
        // word is kept as the composer's correction, so a separator commits exactly what was
        // typed.
        if (mCurrentSettings.isApplicationSpecifiedCompletionsOn()) {
            mApplicationSpecifiedCompletions = applicationSpecifiedCompletions;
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
            mWordComposer.setAutoCorrection(mWordComposer.getTypedWord());
            setSuggestionStripShown(true);
        }
    }

    /**
     * The strip is shown only if asked for and, when needsInputViewShown is set, only while an
     * add-on, the main keyboard or the emoji palette is showing. In fullscreen mode a hidden strip
     * is GONE and frees its space. Otherwise it is INVISIBLE and keeps its space. The keyboard
     * padding and the visibility listener are then updated to match.
     */
    private void setSuggestionStripShownInternal(final boolean shown,
                                                 final boolean needsInputViewShown) {
        if (onEvaluateInputViewShown() && mSuggestionStripView != null) {
            final boolean shouldShowSuggestions = shown
                    && (needsInputViewShown ?
                    mKeyboardSwitcher.isShowingAddon() || mKeyboardSwitcher.isShowingMainKeyboardOrEmojiPalettes()
                    : true);
            if (isFullscreenMode()) {
                mSuggestionStripView.setVisibility(shouldShowSuggestions ? View.VISIBLE : View.GONE);
            } else {
                mSuggestionStripView.setVisibility(shouldShowSuggestions ? View.VISIBLE : View.INVISIBLE);
            }
            updateKeyboardViewPadding(mSuggestionStripView.getVisibility());
        }
        if (mSuggestionChangedListener != null) {
            mSuggestionChangedListener.onSuggestionViewChanged(this,
                    mSuggestionStripView != null &&
                            mSuggestionStripView.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * The keyboard view is padded down by the strip height while the strip is visible. When the
     * emoji strip is visible, its top margin is shifted the same way and the input view is laid
     * out again.
     */
    private void updateKeyboardViewPadding(int suggestionStripVisibility) {
        View keyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (keyboardView != null) {
            final boolean shouldShowSuggestions = suggestionStripVisibility == View.VISIBLE;
            final boolean shouldMoveEmojiShortcutKeyDown = mKeyboardSwitcher.isEmojiStripVisible();
            final int paddingTop = (shouldShowSuggestions
                    ? (int) getResources().getDimension(R.dimen.suggestions_strip_height) : 0);
            keyboardView.setPadding(0, paddingTop, 0, 0);

            if (shouldMoveEmojiShortcutKeyDown) {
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


    /**
     * A request to hide is ignored while the strip shows an advertisement. Requests to show always
     * go through.
     */
    private void setSuggestionStripShown(boolean shown) {
        if (shown || mSuggestionStripView == null || !mSuggestionStripView.isShowingAd())
            setSuggestionStripShownInternal(shown, /* needsInputViewShown */true);
    }

    /**
     * The window always fills the screen. The input area and view wrap their content only in
     * fullscreen mode when the disable-fullscreen preference is off. Otherwise they match the
     * parent and sit at the bottom.
     */
    private void updateSoftInputWindowLayoutParameters() {
        // Expand the input method window to the entire screen.
        final Window window = getWindow().getWindow();
        ViewLayoutUtils.updateLayoutHeightOf(window, ViewGroup.LayoutParams.MATCH_PARENT);
        // In non-fullscreen mode, the input view and its parent inputArea expand to
        // the entire screen and are placed at the bottom of the window.
        if (mKeyboardSwitcher.getCurrentInputView() != null) {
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

    /**
     * Example: input view height 1000, keyboard 600, no add-on. Then visibleTopY is 400, the
     * touchable region is x 0..width and y 400..1100, and both content and visible insets are 400.
     * An attached input add-on of height 150 gives visibleTopY 250 and content inset 400. This
     * requires the strip to exist, since the more-suggestions panel is sized from visibleTopY.
     */
    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (mKeyboardSwitcher.getCurrentInputView() == null) {
            return;
        }

        final View visibleKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        final int inputHeight = mKeyboardSwitcher.getCurrentInputView().getHeight();
        final int keyboardHeight = mKeyboardSwitcher.isShowingEmojiPalettes()
                ? mKeyboardSwitcher.getEmojiPalettesView().getHeight()
                : visibleKeyboardView.getHeight();
        final int attachedAddOnHeight = isAttachedInputAddOn()
                ? mKeyboardSwitcher.getCurrentInputView().getAttachedAddOnViewHeight() : 0;

        final int imeAreaHeight = keyboardHeight + attachedAddOnHeight;
        final int visibleTopY = inputHeight - imeAreaHeight;
        mSuggestionStripView.setMoreSuggestionsHeight(visibleTopY);

        if (visibleKeyboardView.isShown()) {
            final int touchLeft = 0;
            final int touchTop = visibleTopY;
            final int touchRight = visibleKeyboardView.getWidth();
            final int touchBottom = inputHeight +
                    EXTENDED_TOUCHABLE_REGION_HEIGHT; // Extend touchable region below the keyboard
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
            outInsets.touchableRegion.set(touchLeft, touchTop, touchRight, touchBottom);
        }
        outInsets.contentTopInsets = visibleTopY + attachedAddOnHeight;
        outInsets.visibleTopInsets = visibleTopY;
    }

    /**
     * Fullscreen is used only when both the platform and the resources allow it. An editor flagged
     * NO_EXTRACT_UI then vetoes it. With no editor info at all, fullscreen stays allowed.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        final boolean isFullscreenModeAllowed =
                SettingsValues.isFullscreenModeAllowed(getResources());
        if (super.onEvaluateFullscreenMode() && isFullscreenModeAllowed) {
            // NO_EXTRACT_UI is treated as implying no fullscreen.
            final EditorInfo ei = getCurrentInputEditorInfo();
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

    /**
     * Learns and clears the word in progress, then shows either an empty strip or the punctuation
     * list, and resets the connection caches at the new cursor.
     */
    private void resetEntireInputState(int newCursorPosition) {
        addRemainingWordToUserHistory(); // Add remaining typed word to user history
        learnAndClearUserHistory();
        resetComposingState(true /* alsoResetLastComposedWord */);
        if (mCurrentSettings.mBigramPredictionEnabled) {
            clearSuggestionStrip();
        } else {
            setSuggestionStrip(mCurrentSettings.mSuggestPuncList, SuggestedWords.EMPTY, false);
        }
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
        // Does nothing unless a non-empty word is being composed. Otherwise the typed word is
        // committed unchanged, with commit type 0.
        if (mWordComposer.isComposingWord()) {
            CharSequence typedWord = mWordComposer.getTypedWord();
            if (typedWord.length() > 0) {
                commitChosenWord(typedWord, 0, separatorString);
            }
        }
    }

    // Get the current auto-caps state, factoring in the space state
    public int getCurrentAutoCapsState() {
        // Returns 0 when auto-caps is off or there is no editor. Phantom space is passed on
        // because a pending space changes whether the next letter starts a sentence.
        int caps = 0;
        if (mCurrentSettings.mAutoCap) {
            final EditorInfo ei = getCurrentInputEditorInfo();
            if (ei != null) {
                final int inputType = ei.inputType;
                // Warning: this depends on mSpaceState, which may not be the most current value. If
                // mSpaceState gets updated later, whoever called this may need to be told about it.
                caps = mConnection.getCursorCapsMode(inputType, mSubtypeSwitcher.getCurrentSubtypeLocale(),
                        mSpaceState == SPACE_STATE_PHANTOM);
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
        // Any keyboard shift mode other than 5 is returned unchanged. For 5, the editor's
        // auto-caps state decides: character caps gives 7, any other caps gives 5, and none gives
        // 0.
        final int keyboardShiftMode = mKeyboardSwitcher.getKeyboardShiftMode();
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

    /**
     * Example: with "word ." before the cursor, the last two characters are " .". Both are deleted
     * and ". " committed, giving "word. ". A no-break space counts as a space here.
     */
    private void swapSwapperAndSpace() {
        CharSequence lastTwo = mConnection.getTextBeforeCursor(2, 0);
        if (lastTwo != null && lastTwo.length() == 2
                && (lastTwo.charAt(0) == ' ' || lastTwo.charAt(0) == '\u00a0')) {
            mConnection.deleteSurroundingText(2, 0);
            mConnection.commitText(lastTwo.charAt(1) + " ", 1);

            mKeyboardSwitcher.updateShiftState();
        }
    }

    /**
     * Runs after the second space has already been sent. Example: "end  " typed within the
     * double-space timeout gives last three "d  ", and 'd' can be followed by a period, so the two
     * spaces are replaced with ". ". The caller then sets SPACE_STATE_DOUBLE, and a backspace can
     * revert it.
     */
    private boolean maybeDoubleSpace() {
        if (!mCurrentSettings.mDoubleSpaceEnabled) return false;

        if (!mHandler.isAcceptingDoubleSpaces())
            return false;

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


    /**
     * Requests that carry a payload. Every code returns true, including unknown ones, so the
     * caller cannot tell whether anything happened.
     */
    @Override
    public boolean onCustomRequest(int requestCode, Object extra) {
        switch (requestCode) {
            // Detaching runs the service's clean-up before the add-on's own, then clears the
            // field, so the add-on is not reused.
            case CODE_ON_ATTACHED_ADDON_REMOVED: {
                if (mAttachedAddOn != null) {
                    onAddOnDetached(mAttachedAddOn);
                    mAttachedAddOn.onDetached(this);
                    mAttachedAddOn = null;
                }
                break;
            }
            case CODE_SHOW_TOOLBAR: {
                clearSuggestionStrip();
                break;
            }
            case CODE_EMOJI_TAB_CHANGED: {
                // A changed emoji category tab clicks like a key.
                hapticAndAudioFeedback(0);
                break;
            }
            // The keyboard is closed and any composing word committed before another activity
            // starts.
            case CODE_OPEN_INTENT: {
                handleClose();
                startActivity((Intent) extra);
                break;
            }
            case CODE_OPEN_URL: {
                handleClose();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse((String) extra));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
                break;
            }
            case CODE_OPEN_NOTICE_KEYBOARD: {
                if (extra != null) {
                    showNoticeKeyboardPopup((Notice) extra);
                }
                break;
            }
            case CODE_CLOSE_ADDON: {
                if (mAttachedAddOn != null) {
                    mKeyboardSwitcher.getCurrentInputView().removeAddOn();
                }
                doPendingCustomRequest();
                break;
            }
            // The first tap only closes a visible G-spot showcase. A second tap opens the add-on.
            case CODE_OPEN_ADDON: {
                learnAndClearUserHistory();
                if (extra != null && !forceDismissGspotTip()) {
                    switchTo((KeyboardAddOn)extra);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    // All Custom requests should be handled from here
    // Returns true if has performed
    @Override
    public boolean onCustomRequest(int requestCode) {
        boolean hasPerformed = false;

        switch (requestCode) {
            case CODE_SHOW_INPUT_METHOD_PICKER:
                if (ImfUtils.hasMultipleEnabledIMEsOrSubtypes(this, true)) {
                    mImm.showInputMethodPicker();
                    hasPerformed = true;
                }
                break;
            case CODE_OPEN_SETTINGS:
                hasPerformed = true;
                launchSettings();
                break;
            // Switching subtypes leaves the strip empty, which is a point where an advertisement
            // may be shown.
            case CODE_SWITCH_NEXT_SUBTYPE:
                mImm.switchToNextSubtype();
                tryToShowAdvertisementWhenEmptySuggestion();
                hasPerformed = true;
                break;
            case CODE_SWITCH_PREVIOUS_SUBTYPE:
                mImm.switchToPreviousSubtype();
                tryToShowAdvertisementWhenEmptySuggestion();
                hasPerformed = true;
                break;
            case Keyboard.CODE_CLOSE_ADDON:
            case Keyboard.CODE_OPEN_ADDON:
                mKeyboardSwitcher.onCodeInput(requestCode);
                hasPerformed = true;
                break;
            case Keyboard.CODE_TOOLBOX:
                mKeyboardSwitcher.getCurrentInputView().openToolbar();
                RecentEmojiSupporter.getInstance().flushRecentEmojiToPrefs(this);
                hasPerformed = true;
                break;
            // A non-input add-on is closed first, after its pending request has run. An input
            // add-on stays, because the emoji palette can type into it.
            case Keyboard.CODE_EMOJI:
                if (mAttachedAddOn != null && !(mAttachedAddOn instanceof KeyboardInputAddOn)) {
                    doPendingCustomRequest();
                    dismissAddOn();
                }
                mShouldReInitFixedSizeSuggestion = false;
                mKeyboardSwitcher.onCodeInput(requestCode);
                cancelPendingAd();
                hasPerformed = true;
                break;
            case Keyboard.CODE_SETTINGS:
                onSettingsKeyPressed();
                // fall through: the shift state is refreshed as well
            case CODE_UPDATE_CAPS_MODE:
                mKeyboardSwitcher.updateShiftState();
                hasPerformed = true;
                break;
            case CODE_THEME_CHANGED:
                reloadKeyboardOnRunTime();
                mKeyboardSwitcher.getCurrentInputView().removeAddOn();
                hasPerformed = true;
                break;
            // softReload refreshes the values from preferences without building a new
            // SettingsValues. The keyboard is then rebuilt at run time so the change shows at
            // once.
            case CODE_KEYBOARD_HEIGHT_CHANGED:
                mCurrentSettings.softReload(this, mPrefs, getResources());
                reloadKeyboardOnRunTime();
                hasPerformed = true;
                break;
            case CODE_NUMBER_ROW_CHANGED:
                mCurrentSettings.softReload(this, mPrefs, getResources());
                reloadKeyboardOnRunTime();
                if (mKeyboardSwitcher.getEmojiPalettesView() != null) {
                    mKeyboardSwitcher.getEmojiPalettesView().rebuild(this);
                }
                hasPerformed = true;
                break;
            case CODE_OPEN_THEME_STORE:
                handleClose();
                Bundle bundle = new Bundle();
                bundle.putBoolean("ThemeSlideActivity.EXTRA_OPEN_STORE", true);

                launchSubActivity(ThemeSettingsActivity.class, bundle);
                CounterLogger.log(this.getApplicationContext(), "lbk_otst", 1);
                hasPerformed = true;
                break;
            case CODE_RELOAD_KEYBOARD:
                reloadKeyboard(getCurrentInputEditorInfo());
                hasPerformed = true;
                break;
            // After reloading, a sound sample is played immediately when sound is on, so the user
            // hears the new choice.
            case CODE_SOUND_SETTING_CHANGED:
                mCurrentSettings.softReload(this, mPrefs, getResources());
                mFeedbackManager.onRingerModeChanged();
                if (mCurrentSettings.mSoundOn) {
                    mFeedbackManager.onThemeChanged(this, mKeyboardSwitcher.getCurrentTheme());
                    mFeedbackManager.playKeyClick(0);
                }
                hasPerformed = true;
                break;
            case CODE_VIBRATION_SETTING_CHANGED:
                // Settings will be only updated without notify Handler

                mCurrentSettings.softReload(this, mPrefs, getResources());
                if (mCurrentSettings.mVibrateOn) {
                    vibrateFeedback();
                }
                hasPerformed = true;
                break;
            // All three dictionary-reload codes reload only the main dictionary of the current
            // subtype.
            case CODE_RELOAD_MAIN_DICT:
            case CODE_RELOAD_EMOJI_DICT:
            case CODE_RELOAD_SEARCH_EMOJI_DICT:
                resetSuggestMainDict();
                hasPerformed = true;
                break;
            case CODE_OPEN_EMOJI_ROW_SETTING:
                // The sub-key row's settings screen.
                handleClose();
                launchSubActivity(KeyboardLayoutSettingsActivity.class);
                hasPerformed = true;
                break;
            // Only subtypes whose locale can be downloaded externally reload. For the rest the
            // request still reports success.
            case CODE_RELOAD_EXTERNAL_SUGGESTION:
                if (isCurrentSubtypeSupportExternalDictionary()) {
                    // okay, just reset Suggest
                    resetSuggestMainDict();
                }
                hasPerformed = true;
                break;
            case CODE_OPEN_SOUND_PICKER:
                handleClose();
                launchSubActivity(SoundSettingActivity.class);
                hasPerformed = true;
                break;
            case CODE_OPEN_SUGGESTION_SETTINGS:
                // Opens the suggestion settings but is not reported as handled
                Bundle extrasCorrection = new Bundle();

                launchSubActivity(SuggestionAndCorrectionSettingsActivity.class, extrasCorrection);
                break;
            case CODE_REQUEST_SIGN_IN:
                launchSubActivity(DriveAuthActivity.class);
                hasPerformed = true;
                break;
            case CODE_PLAY_CURSOR_MOVE_SOUND:
                mFeedbackManager.playGspotCursorMoveSound();
                hasPerformed = true;
                break;
            default:
                break;
        }

        return hasPerformed;
    }

    /**
     * Stores the code to run later and returns false, because nothing has run yet.
     * doPendingCustomRequest runs it on an editor click, an extracted-text click, an add-on close,
     * or when the emoji key closes a non-input add-on.
     */
    @Override
    public boolean onPendingCustomRequest(int code) {
        mPendingCustomRequest = code;
        return false;
    }

    /**
     * The pending code is cleared in finally, so a request that throws is not retried on the next
     * click.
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

    /**
     * Saves the keyboard state, reloads the keyboard and settings, restores the composing word at
     * the cursor, and re-pads the keyboard view. The pending suggestion work is aborted, since it
     * was computed against the old keyboard.
     */
    private void reloadKeyboardOnRunTime() {
        mHandler.saveKeyboardState();
        loadKeyboard();
        fixCursorPositionAndUpdateSelection();
        mKeyboardSwitcher.onHideWindow();

        abortUpdateSuggestion();

        int visibility = View.GONE;
        if (mSuggestionStripView != null) {
            visibility = mSuggestionStripView.getVisibility();
        }
        updateKeyboardViewPadding(visibility);
    }

    /**
     * Example: cursor in "hel|lo" gives mCharsBefore 3. The composing region becomes the three
     * characters before the cursor, the composer is loaded with "hel", and "hel" is rewritten as
     * composing text. The characters after the cursor stay outside the composition. The editor
     * must report a cursor position, otherwise nothing changes.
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
     * With no keyboard loaded, IME_ACTION_NONE is returned and the editor action does nothing.
     */
    private static int getActionId(Keyboard mKeyboard) {
        return (mKeyboard != null) ? mKeyboard.mId.imeActionId() : EditorInfo.IME_ACTION_NONE;
    }

    private void performEditorAction(int actionId) {
        mConnection.performEditorAction(actionId);
    }

    /**
     * The window token is passed along so the input method manager can act for this window.
     */
    private void handleLanguageSwitchKey() {
        final IBinder token = getWindow().getWindow().getAttributes().token;
        mSubtypeState.switchSubtype(token, mImm, this);
    }

    private void handleHideKeyboardKey() {
        hideWindow();
    }

    /**
     * Both events share the down time. The up event gets a fresh event time. They are marked as
     * coming from the soft keyboard and keeping touch mode.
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
     * Example: '7' becomes KEYCODE_0 + 7 as a key event, unless an input add-on is attached, in
     * which case "7" is committed as text. Digits and spaces also feed the advertisement number
     * buffer. A newline is sent as an Enter key event for apps that target a platform below
     * JELLY_BEAN, or for a field with no input type. Other code points are built with new
     * String(int[]), so a supplementary code point becomes its surrogate pair.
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
            if ('\n' == code)
                if ((mTargetApplicationInfo != null && (mTargetApplicationInfo.targetSdkVersion < Build.VERSION_CODES.JELLY_BEAN)) || mCurrentSettings.isInputTypeNull()) {
                    sendDownUpKeyEventForBackwardCompatibility(KeyEvent.KEYCODE_ENTER);
                    return;
                }
            final String text = new String(new int[]{code}, 0, 1);
            mConnection.commitText(text, 1);
        }
    }

    /**
     * A '.' inside a word containing '@' is kept in the word rather than treated as a separator.
     */
    private boolean isComposingEmail() {
        return mWordComposer.isComposingWord() && mWordComposer.getTypedWord().indexOf('@') != -1;
    }

    /**
     * Everything runs while holding mTaskSync, and setNewData marks any lookup already under way
     * as outdated. Edits are made inside one batch edit, and each branch that leaves early closes
     * that batch itself. The order after the switch matters: the keyboard switcher sees the code
     * only after the edit, and the batch is closed before the advertisement checks.
     */
    @Override
    public void onCodeInput(int primaryCode, int x, int y) {
        synchronized (mTaskSync) {
            // Ensure UpdateSuggestion task does not run outside onCodeInput
            mTaskSync.setNewData();
            // The press that dismissed the more-suggestions panel is swallowed, unless it is one
            // of the keys isByPassCodeAfterDismissMoreSuggestion lets through.
            boolean shouldEscapeFromDismissMoreSuggestion = mJustClickedOutsideWhenShowMoreSuggestion && isByPassCodeAfterDismissMoreSuggestion(primaryCode);
            if (shouldEscapeFromDismissMoreSuggestion) {
                mJustClickedOutsideWhenShowMoreSuggestion = false;
            } else {
                // Any key other than delete ends the undo-delete sequence
                if (Keyboard.CODE_DELETE != primaryCode) {
                    // Any key other than delete ends the undo sequence and forgets the extra space
                    // left by smart spacing after a number.
                    mAdvanceSpaceState = false;
                    mUndoDeleteState = UNDO_CORRECT_NORMAL;
                }

                final long when = SystemClock.uptimeMillis();
                // Example: backspaces 150 ms apart keep counting. A backspace after 250 ms, or any
                // other key, resets the count and the word-delete speed.
                if (primaryCode != Keyboard.CODE_DELETE || when > mLastKeyTime + QUICK_PRESS) {
                    mDeleteCount = 0;
                    mDeleteSpeed = MAX_ACCELERATE_DELAY_TIME;
                }
                mLastKeyTime = when;
                mConnection.beginBatchEdit();
                final KeyboardSwitcher switcher = mKeyboardSwitcher;
                // The space state depends only on the last character pressed and its own previous
                // state. Each character handling is free to override the state as it sees fit.
                final int spaceState = mSpaceState;

                // A space typed in SPACE_STATE_IGNORE is consumed here: the state drops to SPACE_STATE_NONE and the rest of
                // the handling, including the switcher update, is skipped.
                if (mSpaceState == SPACE_STATE_IGNORE && primaryCode == ' ') {
                    // The batch edit is closed here because the rest of the handling is skipped.
                    mSpaceState = SPACE_STATE_NONE;
                    mConnection.endBatchEdit();
                } else {
                    // The underline flag only matters while a word is being composed, so it is
                    // dropped whenever nothing is.
                    if (!mWordComposer.isComposingWord()) mIsAutoCorrectionIndicatorOn = false;

                    // Only a space may continue the double-space window. Any other key cancels it.
                    if (primaryCode != ' ') {
                        mHandler.cancelDoubleSpacesTimer();
                    }

                    // Cancel Update suggestion task before trying to update strip
                    abortUpdateSuggestion();

                    boolean didAutoCorrect = false;
                    switch (primaryCode) {
                        case Keyboard.CODE_SEARCH_MODE:
                            handleSwitchToSearchMode();
                            return;
                        case Keyboard.CODE_DELETE:
                            mSpaceState = SPACE_STATE_NONE;
                            handleBackspace(spaceState);
                            // The count is raised after handleBackspace, so the first press of a
                            // run is handled with a count of 0.
                            mDeleteCount++;
                            break;
                        // These codes change only the keyboard's state, which switcher.onCodeInput
                        // below takes care of.
                        case -22:
                        case Keyboard.CODE_CAPSLOCK:
                        case Keyboard.CODE_SHIFT:
                            break;
                        case Keyboard.CODE_HIDE_KEYBOARD:
                            handleHideKeyboardKey();
                            break;
                        case -20:
                        case -19:
                            switcher.onCodeInput(primaryCode);
                            break;
                        case Keyboard.CODE_EMOJI:
                            mShouldReInitFixedSizeSuggestion = false;
                            RecentEmojiSupporter.getInstance().flushRecentEmojiToPrefs(this);
                            break;
                        case Keyboard.CODE_SETTINGS:
                            onSettingsKeyPressed();
                            break;
                        // The switch to the shortcut input method happens after the batch is
                        // closed. The return skips the switcher update and the logging.
                        case Keyboard.CODE_SHORTCUT:
                            mConnection.endBatchEdit();
                            mSubtypeSwitcher.switchToShortcutIME(this);
                            return;
                        case Keyboard.CODE_ACTION_NEXT:
                            performEditorAction(EditorInfo.IME_ACTION_NEXT);
                            break;
                        case Keyboard.CODE_ACTION_PREVIOUS:
                            performEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
                            break;
                        case Keyboard.CODE_LANGUAGE_SWITCH:
                            handleLanguageSwitchKey();
                            tryToShowAdvertisementWhenEmptySuggestion();
                            break;
                        // The typed word is committed before the action so the editor receives it.
                        // The newline is recorded in the history learner, so the next word does
                        // not count the previous line as its context.
                        case Keyboard.CODE_ACTION_ENTER:
                            commitTyped("");
                            performEditorAction(getActionId(switcher.getKeyboard()));
                            if (isUserHistoryLearningEnabled()) {
                                mUserHistoryLearner.addCodePoint('\n');
                            }
                            postUpdateSuggestionStrip();
                            break;
                        case '\n':
                            mSpaceState = SPACE_STATE_NONE;

                            EditorInfo editorInfo = getCurrentInputEditorInfo();
                            // With an IME action, such as send or search, Enter runs that action,
                            // committing the word first unless the action has a custom label.
                            // Without an action, the newline is an ordinary separator.
                            int actionId = InputTypeUtils.getImeOptionsActionIdFromEditorInfo(editorInfo);
                            if (InputTypeUtils.IME_ACTION_CUSTOM_LABEL == actionId) {
                                // Custom action label: perform the editor's own action id
                                performEditorAction(editorInfo.actionId);
                            } else if (EditorInfo.IME_ACTION_NONE != actionId) {
                                commitCurrentWordComposer();
                                performEditorAction(actionId);
                            } else {
                                didAutoCorrect = handleSeparator(primaryCode, x, y, spaceState);
                                mExpectingUpdateSelection = true;
                            }
                            // After Enter, a correction marked wrong is no longer tied to the text
                            // that follows.
                            mLastComposedWord.mIsCorrectionWrong = false;
                            break;
                        case Keyboard.CODE_NAVIGATION_LEFT:
                            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                            break;
                        case Keyboard.CODE_NAVIGATION_RIGHT:
                            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                            break;
                        case Keyboard.CODE_NAVIGATION_UP:
                            // With G-spot navigation open, up at the start of the text and down at
                            // the end are swallowed rather than sent to the editor.
                            if (!(isGspotNavigationEnabled() && mConnection.isCursorAtTheBeginningOfInputView())) {
                                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
                            }
                            break;
                        case Keyboard.CODE_NAVIGATION_DOWN:
                            if (!(isGspotNavigationEnabled() && mConnection.isCursorAtTheEndOfInputView())) {
                                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
                            }
                            break;
                        case Keyboard.CODE_NAVIGATION_PANEL:
                            mKeyboardSwitcher.getMainKeyboardView().openNavigationPanel();
                            break;
                        case Keyboard.CODE_SWITCH_ALPHA_SYMBOL:
                            // Deferred with post until the strip has been laid out after rotation.
                            // The flag is cleared inside the runnable, so the re-layout happens
                            // once.
                            if (mShouldReInitFixedSizeSuggestion) {
                                mSuggestionStripView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSuggestionStripView.reInitFixedView();
                                        mShouldReInitFixedSizeSuggestion = false;
                                    }
                                });
                            }
                            // Haptic and audio feedback is given only for real touches. Synthetic
                            // calls with coordinates -1 get none.
                            if (x != -1 && y != -1) {
                                hapticAndAudioFeedback(primaryCode);
                            }
                            RecentEmojiSupporter.getInstance().flushRecentEmojiToPrefs(this);
                            break;
                        default:
                            mSpaceState = SPACE_STATE_NONE;
                            // Word separators, and symbols of type OTHER_SYMBOL such as many
                            // emoji, end the word. A '.' inside an email address is the one
                            // separator treated as part of the word.
                            if ((mCurrentSettings.isWordSeparator(primaryCode)
                                    || Character.getType(primaryCode) == Character.OTHER_SYMBOL)
                                    && !(isComposingEmail() && primaryCode == '.')) {
                                didAutoCorrect = handleSeparator(primaryCode, x, y, spaceState);
                                mExpectingUpdateSelection = true;
                            } else {
                                if (primaryCode == '.') mLastComposedWord.mIsCorrectionWrong = false;
                                // Phantom space: commit the typed word first
                                if (SPACE_STATE_PHANTOM == spaceState) {
                                    // With a phantom space pending, the composed word is committed
                                    // before the new character is handled.
                                    commitTyped("");
                                }
                                final Keyboard currentKeyboard = mKeyboardSwitcher.getKeyboard();
                                final int adjustedX, adjustedY;
                                // Touch coordinates are passed on only for keys whose keyboard
                                // supports proximity correction. Other keys get -1, so the
                                // composer does not use their position.
                                if (currentKeyboard != null && currentKeyboard.hasProximityCharsCorrection(primaryCode)) {
                                    adjustedX = x;
                                    adjustedY = y;
                                } else {
                                    adjustedX = -1;
                                    adjustedY = -1;
                                }
                                final int oldLen = mWordComposer.getTypedWord().length();
                                handleCharacter(primaryCode, adjustedX, adjustedY, spaceState);
                                // Only a change in the composing word's length means an editor
                                // update is coming. A character that does not alter the word
                                // leaves the flag off.
                                mExpectingUpdateSelection = oldLen != mWordComposer.getTypedWord().length();
                            }
                            // A word the user reverted and then typed again is learned now. The
                            // learner context is cleared before and after, so the word is learned
                            // on its own, without neighbours.
                            if (mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord) {
                                mUserHistoryLearner.reset();
                                addToUserHistoryDictionary(mLastComposedWord.mCommittedWord);
                                mUserHistoryLearner.reset();
                                mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
                                mLogger.increaseUnwillingCorrectionCounter();
                            }
                            break;
                    }
                    // The switcher gets every code after its edit, so the shift state reflects the
                    // text already changed.
                    switcher.onCodeInput(primaryCode);
                    // Reset after any single keystroke
                    if (!didAutoCorrect && primaryCode != Keyboard.CODE_SHIFT && primaryCode != Keyboard.CODE_SWITCH_ALPHA_SYMBOL
                            && mUndoDeleteState != UNDO_CORRECT_PRE) {
                        // The last commit stays revertable only after an auto-correcting
                        // separator, a shift or symbol switch, or while the two-step undo is half
                        // done.
                        mLastComposedWord.deactivate();
                    }
                    if (Keyboard.CODE_DELETE != primaryCode) mEnteredText = null;
                    mConnection.endBatchEdit();
                    mLogger.increaseKeyStrokeCounter();

                    // Dismiss or cancel ads while the user is typing
                    if (AdConfig.getInstance().isEnabled()) {
                        // While the user types, a showing advertisement is closed once it has been
                        // shown for its minimum time, or else its close is rescheduled. An
                        // advertisement not yet shown is cancelled.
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
                        // Trigger characters flush the advertisement word buffer and may show an
                        // advertisement. An empty buffer after any other non-space key clears the
                        // ads found by keyword.
                        if (AdConfig.getInstance().isTriggerCharCodeEnable() && mCurrentSettings.isSuggestionsEnabled()) {
                            if (mCurrentSettings.isAdvertisementTrigger(primaryCode)) {
                                showAdWhenTypedTriggerCode();
                            } else if (AdsWordBuffer.getInstance().isEmpty() && ' ' != primaryCode) {
                                AdsController.getInstance().clearFoundKeywordAds();
                            }
                        }
                    }
                    // Updated for every handled key, except the swallowed space and the branches
                    // that return early.
                    sLastTypingTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * The caller has not closed its batch edit, so it is finished here. The search key is then
     * simulated as press, code and release of -2. The nested onCodeInput runs on the same thread
     * and takes mTaskSync again, which Java's reentrant locks allow.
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

    /**
     * Digits waiting in the number buffer are pushed first, so they count as a keyword. After the
     * display attempt, the buffer is cleared.
     */
    private void showAdWhenTypedTriggerCode() {
        AdsWordBuffer.getInstance().pushNumberBuffer();
        tryToShowAdvertisementWhenEmptySuggestion();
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
        if (SPACE_STATE_PHANTOM == mSpaceState) {
            promotePhantomSpace();
        }
        mConnection.commitText(text, 1);
        mConnection.endBatchEdit();
        mSpaceState = SPACE_STATE_NONE;
        mKeyboardSwitcher.updateShiftState();
        mKeyboardSwitcher.onCodeInput(-3);
        mEnteredText = text;
    }

    /**
     * Commits rich content such as an image. From N_MR1 on, read permission travels as a flag with
     * commitContent. Before that, the editor's package is granted read access explicitly. A failed
     * grant is only printed, and the commit is still attempted.
     */
    @Override
    public void onDataInput(Uri uri, String mimeType, String description) {
        InputContentInfoCompat info = new InputContentInfoCompat(uri, new ClipDescription(description, new String[]{mimeType}), null);
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        InputConnection inputConnection = super.getCurrentInputConnection();
        int flags = 0;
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
                mSpaceState = SPACE_STATE_PHANTOM;
            } else {
                final int codePointBeforeCursor = mConnection.getCodePointBeforeCursor();
                // A character right before the cursor that is not whitespace, not a phantom-space
                // promoting symbol and not a weak-space stripper also calls for SPACE_STATE_PHANTOM; -1 means
                // no character is known.
                if (-1 != codePointBeforeCursor
                        && !Character.isWhitespace(codePointBeforeCursor)
                        && !mCurrentSettings.isPhantomSpacePromotingSymbol(codePointBeforeCursor)
                        && !mCurrentSettings.isWeakSpaceStripper(codePointBeforeCursor)) {
                    mSpaceState = SPACE_STATE_PHANTOM;
                }
            }
            mConnection.endBatchEdit();
            mWordComposer.setCapitalizedModeAtStartComposingTime(getActualCapsMode());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = true;
        // Get Unicode -- without Meta. key flag include ALT KEY and META KEY
        final int c = event.getUnicodeChar();
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            onCodeInput(Keyboard.CODE_DELETE, 0, 0);
        } else if (c > 0) {
            onCodeInput(c, 0, 0);
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    /**
     * The top suggestion is shown as floating preview text over the keyboard. At the end of a
     * gesture the preview is dismissed after the strip is filled.
     */
    private void showGesturePreviewAndSuggestionStrip(final SuggestedWords suggestedWords,
            final boolean dismissGestureFloatingPreviewText) {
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
        if (mCurrentSettings.mGestureInputEnabled) {
            BatchInputUpdater.getInstance().onUpdateBatchInput(batchPointers, this);
            return;
        }
    }

    /**
     * Matches a stroke against the loaded gesture shapes. A stroke that starts on the G key is
     * ignored. Only the top prediction is used, and only with a score of at least 20. The stroke
     * direction comes from comparing its first and last points.
     */
    private void recognizeGesture(InputPointers batchPointers) throws Throwable {
        if (mGestures == null) {
            Log.e(TAG, "No gestures LOADED");
            return;
        }
        // Shape gestures apply only while composing, unless delete/hide gestures are enabled,
        // which also work on committed text.
        if (!mWordComposer.isComposingWord() && !mCurrentSettings.mDeleteHideGestureEnabled) {
            return ;
        }
        final int[] xCoordinates = batchPointers.getXCoordinates();
        final int[] yCoordinates = batchPointers.getYCoordinates();
        final int[] times = batchPointers.getTimes();
        final int pointerSize = batchPointers.getPointerSize();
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
            if (p.score >= 20.0) {
                boolean isGestureHandled = true;
                if (mCurrentSettings.mDeleteHideGestureEnabled) {
                    // The "dd" shape drawn right to left deletes: it clears the composing word,
                    // deletes one character if the composer is empty, or deletes the previous word
                    // when nothing is being composed.
                    if (p.name.equals("dd") && !isLeftToRight) {
                        isGestureHandled = false;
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
                // Any other matched shape is given to the composer as a tone mark. If the composer
                // accepts it, the composing text and the suggestions are refreshed.
                if (mCurrentSettings.mToneMarkGestureEnabled && isGestureHandled) {
                    if (mWordComposer.processGesture(p.name)) {
                        mConnection.setComposingText(getTextWithUnderline(mWordComposer.getTypedWord()), 1);
                        postUpdateSuggestionStrip();
                    }
                }
            }
        }
    }

    /**
     * Hit-tests the stroke's first point against the keyboard. It returns false when there is no
     * keyboard view, no detector or no key there.
     */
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
        if (!mGestureHandledByGspot) {
            try {
                recognizeGesture(batchPointers);
            } catch (Throwable e) {
                //Do nothing;
            }
            return;
        }

        // The G-spot flag is cleared before use, so the next stroke starts from a clean state. The
        // first suggestion becomes the composing word, a pending phantom space is written before
        // it, and a new phantom space is owed after it.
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
                if (SPACE_STATE_PHANTOM == mSpaceState) {
                    promotePhantomSpace();
                }
                mConnection.setComposingText(batchInputedWord, 1);
                mExpectingUpdateSelection = true;
                mConnection.endBatchEdit();
                // Space state must be updated before calling updateShiftState
                mSpaceState = SPACE_STATE_PHANTOM;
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
        mSpaceState = SPACE_STATE_NONE;
        // Example: text ".com" with "example." before the cursor: the last character is '.',
        // firstOne stays 0, and "com" is returned. With "example" before the cursor, firstOne
        // becomes -1 and ".com" is returned whole.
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

    /**
     * Shift and toolbar updates are debounced through UIHandler, since backspaces often come in
     * bursts.
     */
    private void handleBackspace(final int spaceState) {
        mExpectingUpdateSelection = true;
        mHandler.postUpdateShiftState();
        mHandler.postUpdateToolbarState();
        mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
        // While composing, one character is removed from the word. After more than 12 quick
        // presses, or with a phantom space owed, the whole word is cleared. The composing text is
        // then rewritten. When the last character goes, the undo state is reset and the strip
        // cleared.
        if (mWordComposer.isComposingWord()) {
            final int length = mWordComposer.size();
            if (length > 0) {
                if (SPACE_STATE_PHANTOM != spaceState && mDeleteCount <= DELETE_ACCELERATE_AT) {
                    mWordComposer.deleteLast();
                } else {
                    mWordComposer.reset();
                }
                mConnection.setComposingText(getTextWithUnderline(mWordComposer.getTypedWord()), 1);
                postUpdateSuggestionStrip();
                if (length == 1) { // Here we are deleting the last char of the word
                    mAdvanceSpaceState = false;
                    mUndoDeleteState = UNDO_CORRECT_NORMAL;
                    mHandler.clearSuggestionStrip();
                }
            } else {
                mAdvanceSpaceState = false;
                mUndoDeleteState = UNDO_CORRECT_NORMAL;
                mConnection.deleteSurroundingText(1, 0);
            }
        } else { // not composing
            if (mLastComposedWord.canRevertCommit()) {
                // Undo of a commit is a two-step state. With suggestions on, the first backspace
                // reverts the commit at once. With suggestions off, the first backspace deletes
                // one character and sets the state to UNDO_CORRECT_PRE, and the next backspace reverts the
                // commit.
                if (mUndoDeleteState == UNDO_CORRECT_NORMAL) {
                    mUndoDeleteState = UNDO_CORRECT_PRE;
                    if (mCurrentSettings.isSuggestionsEnabled()) {
                        mUndoCorrectNeedUpdatePos = true;
                        revertCommit();
                        return;
                    } else {
                        //we keep the last composed word so a further backspace can still revert it
                        mConnection.deleteSurroundingText(1, 0);
                        return;
                    }
                } else if (mUndoDeleteState == UNDO_CORRECT_PRE && mCurrentSettings.isSuggestionsDisabled()) {
                    mAdvanceSpaceState = false;
                    mUndoDeleteState = UNDO_CORRECT_NORMAL; //reset state
                    revertCommit();
                    return;
                }
            }

            mAdvanceSpaceState = false;
            mUndoDeleteState = UNDO_CORRECT_NORMAL;
            mHandler.clearSuggestionStrip();
            // Only text still exactly before the cursor is removed whole. Otherwise deletion
            // continues as normal.
            if (mEnteredText != null && mConnection.sameAsTextBeforeCursor(mEnteredText)) {
                // Cancel multi-character input: remove the text we just entered.
                final int length = mEnteredText.length();
                mConnection.deleteSurroundingText(length, 0);
                mEnteredText = null;
                return;
            }
            // Normal deletion
            if (SPACE_STATE_DOUBLE == spaceState) {
                mHandler.cancelDoubleSpacesTimer();
                // Double space: back to previous state + input deleted
                if (mConnection.revertDoubleSpace()) {
                    if (isUserHistoryLearningEnabled()) {
                        mUserHistoryLearner.revertDoubleSpace();
                    }
                    return;
                }
            } else if (SPACE_STATE_SWAP_PUNCTUATION == spaceState) {
                if (mConnection.revertSwapPunctuation()) {
                    return;
                }
            }

            // A selection is deleted by moving the cursor to its end and deleting its length
            // backward. Example: selection 4..9 deletes 5 characters.
            if (mLastSelectionStart != mLastSelectionEnd) { // delete the selection
                int deletedLength = mLastSelectionEnd - mLastSelectionStart;
                mConnection.setSelection(mLastSelectionEnd, mLastSelectionEnd);
                mConnection.deleteSurroundingText(deletedLength, 0);
            } else {
                if (-1 == mLastSelectionEnd) {
                    // This should never happen. If it does, it's a bug.
                    Log.e(TAG, "Backspace when we don't know the selection position");
                }
                // Word deletion starts after 12 quick presses, except in email keyboard mode,
                // which always deletes by character.
                if (mDeleteCount > DELETE_ACCELERATE_AT && !mKeyboardSwitcher.isUsingEmailKeyboardMode()) {
                    deletePreviousWord();
                } else {
                    deletePreviousCharacter();
                }
            }
        }
    }

    /**
     * Reads two characters, and if the first is a high surrogate, deletes both so an emoji is not
     * split. Example: "x😀" before the cursor gives high and low surrogates, so 2 characters are
     * deleted. "😀a" gives a low surrogate and 'a', so 1 is deleted.
     */
    private void deletePreviousCharacter() {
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

    /**
     * Learning is considered enabled whenever a learner exists. initSuggest creates one once a
     * user history dictionary is found.
     */
    private boolean isUserHistoryLearningEnabled() {
        return (null != mUserHistoryLearner);
    }
    /**
     * Deletes at most one word per mDeleteSpeed interval, so holding backspace removes words at a
     * steady pace. Each deletion speeds the next by 4 ms, down to 200. Up to 100 characters before
     * the cursor are examined. Keyboard mode 1 cuts back to the last word separator, and other
     * modes use getLastWordLength. With no text at all, one character is deleted.
     */
    private void deletePreviousWord() {
        final long now = SystemClock.uptimeMillis();
        if (now > (mLastAccelerateDeleteTime + mDeleteSpeed)) {
            vibrateFeedback();
            mLastAccelerateDeleteTime = now;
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
                deleteLength = 1;
                mConnection.deleteSurroundingText(1, 0);
            }
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.deleteLast(deleteLength);
            if (mDeleteSpeed - 4 >= MIN_ACCELERATE_DELAY_TIME) {
                mDeleteSpeed -= 4;
            }
        }
    }

    /**
     * Example: 10 characters with the last separator at index 6 gives 10 - 6 = 4, which removes
     * the separator and the three characters after it. With no separator the position is 0, so the
     * whole text examined is deleted. The result is never below 1.
     */
    private static int getRemoveWordLengthInUrKeyboardMode(final CharSequence text) {
        final int lastWordPos = getLastSeparatorPosition(text);
        int length = text.toString().length() - lastWordPos;
        if (length <= 0) {
            length = 1;
        }
        return length;
    }

    /**
     * Uses the word separators of the current global settings. Returns 0 both for a separator at
     * index 0 and for no separator at all.
     */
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
     * Walks back by code point. Trailing spaces and newlines are counted, then the word, and the
     * walk stops at the space before it. Example: "hi there  " gives 2 + 5 = 7. A high surrogate
     * met after counting at least one character is counted and ends the walk, so "a😀" gives 2 and
     * leaves the "a".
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

    /**
     * Returns true when the caller should swap the character in front of the weak space. Example:
     * "word " from the strip followed by a weak-space swapper. A newline in
     * SPACE_STATE_SWAP_PUNCTUATION removes the trailing space. Weak-space handling otherwise
     * applies only to input from the strip.
     */
    private boolean maybeStripSpace(final int code, final int spaceState,
                                    final boolean isFromSuggestionStrip) {
        boolean shouldSwap = false;
        if ('\n' == code && SPACE_STATE_SWAP_PUNCTUATION == spaceState) {
            mConnection.removeTrailingSpace();
        } else if ((SPACE_STATE_WEAK == spaceState || SPACE_STATE_SWAP_PUNCTUATION == spaceState) && isFromSuggestionStrip) {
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

    /**
     * A pending phantom space is written first, unless the character is a symbol kept inside
     * words. Being in phantom state while composing breaks that state machine, so it throws.
     */
    private void handleCharacter(final int primaryCode, final int x,
                                 final int y, final int spaceState) {
        boolean didAutoCorrect = false;
        boolean isComposing = mWordComposer.isComposingWord();

        if (SPACE_STATE_PHANTOM == spaceState) {
            if (!mCurrentSettings.isSymbolExcludedFromWordSeparators(primaryCode)) {
                if (isComposing) {
                    throw new RuntimeException("Should not be composing here");
                } else {
                    promotePhantomSpace();
                }
            }
        }

        boolean init = false;
        // A new word starts with a letter, with a digit under the VNI method, or with a symbol
        // kept inside words, and only when suggestions are requested or composing without
        // suggestions is possible. An apostrophe alone does not start one.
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
            // Touch coordinates are converted to keyboard-relative positions before reaching the
            // composer. Invalid coordinates are passed through unchanged.
            int keyX = x, keyY = y;
            if (!KeyboardActionListener.Adapter.isInvalidCoordinate(x)
                && !KeyboardActionListener.Adapter.isInvalidCoordinate(y))
            {
                KeyDetector keyDetector = mKeyboardSwitcher.getMainKeyboardView().getKeyDetector();
                keyX = keyDetector.getTouchX(x);
                keyY = keyDetector.getTouchY(y);
            }
            // When a new word starts, try to resume composing on the word before the cursor
            boolean restarted = false;
            // A word's first letter typed straight after an existing word joins that word instead
            // of starting a new one.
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
            if (isUserHistoryLearningEnabled() && null != mCurrentSettings && !mCurrentSettings.isPasswordInput())
                mUserHistoryLearner.addCodePoint(primaryCode);
            if (didAutoCorrect) {
                swapSwapperAndSpace();
                mSpaceState = SPACE_STATE_WEAK;
            }
        }
        postUpdateSuggestionStrip();
    }

    /**
     * A word being composed is committed first: auto-corrected unless the last correction was
     * marked wrong and the same word is typed again. Example: after "teh" corrected to "the" was
     * reverted, typing "teh" and a space commits "teh". The separator is then sent and the
     * resulting space state chosen.
     */
    private boolean handleSeparator(final int primaryCode, final int x,
                                    final int y, final int spaceState) {
        boolean didAutoCorrect = false;
        if (mWordComposer.isComposingWord()) {
            mWordComposer.finishWord();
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

        if (SPACE_STATE_PHANTOM == spaceState && mCurrentSettings.isPhantomSpacePromotingSymbol(primaryCode)) {
            promotePhantomSpace();
        }

        boolean advancedSpaceStripped = false;
        // Example: after "hello " written by smart space, typing ',' removes that space, sends ','
        // and then writes the space again, giving "hello, " with the advance state kept. The
        // learner drops the removed space, so its text stays in step with the editor.
        if ((SPACE_STATE_ADVANCE == spaceState
                || SPACE_STATE_IGNORE == spaceState)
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
        if ((SPACE_STATE_ADVANCE == spaceState || SPACE_STATE_IGNORE == spaceState)
                && advancedSpaceStripped
                && mCurrentSettings.allowAdvanceSpace(primaryCode))
        {
            sendKeyCodePoint(' '); //send the space after the punctuation
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.addCodePoint(' ');
            mSpaceState = spaceState; //restore the previous space state

        }

        postUpdateSuggestionStrip();

        // A space either completes a double space (SPACE_STATE_DOUBLE) or sets SPACE_STATE_WEAK, unless the
        // punctuation list is showing. Either way the double-space timer is restarted.
        if (' ' == primaryCode) {
            // The second space may turn into ". ". Otherwise a space is weak, unless the
            // punctuation list is showing. The timer restarts on every space, so a third space
            // begins a new window.
            if (maybeDoubleSpace()) {
                mSpaceState = SPACE_STATE_DOUBLE;
            } else if (!isShowingPunctuationList()) {
                mSpaceState = SPACE_STATE_WEAK;
            }
            mHandler.startDoubleSpacesTimer();
        } else {
            if (swapWeakSpace) {
                swapSwapperAndSpace();
                mSpaceState = SPACE_STATE_SWAP_PUNCTUATION;
            } else if (SPACE_STATE_PHANTOM == spaceState
                    && !mCurrentSettings.isWeakSpaceStripper(primaryCode)
                    && !mCurrentSettings.isPhantomSpacePromotingSymbol(primaryCode)) {
                mSpaceState = SPACE_STATE_PHANTOM;
            } else if (mCurrentSettings.mSmartSpaceEnabled) {
                if (mSpaceState != SPACE_STATE_ADVANCE
                    && mSpaceState != SPACE_STATE_IGNORE) {
                    if (mCurrentSettings.allowAdvanceSpace(primaryCode) &&
                        !mKeyboardSwitcher.isUsingEmailKeyboardMode()
                        ) {
                        if (mCurrentSettings.isNumberSeparator(primaryCode)) {
                            final CharSequence beforeLastWord = getLastWordBeforeSeparator();
                            if (beforeLastWord != null
                                    && !beforeLastWord.toString().matches(mCurrentSettings.getByPassAdvanceSpaceRegex())
                                    ) {
                                //example 3.4
                                mAdvanceSpaceState = true;
                                final int space = ' ';
                                sendKeyCodePoint(space);
                                if (isUserHistoryLearningEnabled())
                                    mUserHistoryLearner.addCodePoint(space);
                                mSpaceState = SPACE_STATE_ADVANCE;
                            }
                        } else {
                            final int space = ' ';
                            sendKeyCodePoint(space);
                            if (isUserHistoryLearningEnabled())
                                mUserHistoryLearner.addCodePoint(space);
                            mSpaceState = SPACE_STATE_ADVANCE;
                        }
                    }
                }
            }
            setPunctuationSuggestions();
        }
        mKeyboardSwitcher.updateShiftState();
        return didAutoCorrect;
    }

    /**
     * Reads 20 characters and keeps the part after the last space or newline. Example: "pi is 3."
     * gives "3.". With no space the whole read is returned, and a null read gives null.
     */
    private CharSequence getLastWordBeforeSeparator()
    {
        final int lengthNeedToGet = 20;
        CharSequence beforeLastWord = mConnection.getTextBeforeCursor(lengthNeedToGet, 0);
        // Keep only the text after the last space or line break
        int lastSpacePos = getLastSpacePosition(beforeLastWord);
        if (lastSpacePos > -1) {
            return beforeLastWord.subSequence(lastSpacePos + 1,beforeLastWord.length());
        }
        return beforeLastWord;
    }

    /**
     * Adds the auto-correction underline only while the indicator is on. Otherwise the text is
     * used as it is.
     */
    private CharSequence getTextWithUnderline(final CharSequence text) {
        return mIsAutoCorrectionIndicatorOn ? SuggestionSpanUtils.getTextWithAutoCorrectionIndicatorUnderline(this, text): text;
    }

    /**
     * The typed word is committed before hiding so nothing is left composing in the editor.
     */
    private void handleClose() {
        commitTyped("");
        requestHideSelf(0);
        final MainKeyboardView mainKeyboardView = mKeyboardSwitcher.getMainKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.closing();
        }
    }

    /**
     * Compares by identity, so only the very list object from the settings counts as the
     * punctuation list.
     */
    private boolean isShowingPunctuationList() {
        if (mSuggestionStripView == null) return false;
        return mCurrentSettings.mSuggestPuncList == mSuggestionStripView.getSuggestions();
    }

    /**
     * False without a strip or when the strip is off for this orientation. Application completions
     * force it on. Otherwise it follows whether suggestions are requested.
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

    /**
     * The suggestion counter only rises for non-empty updates. The keyboard switcher is told the
     * auto-correction state, so the space key can reflect it.
     */
    protected void setSuggestionStrip(SuggestedWords words, SuggestedWords emojis, boolean isAutoCorrection) {
        if (mSuggestionStripView != null) {
            if (words != null && !words.isEmpty()) {
                mLogger.increaseSuggestionUpdateCounter();
            }
            mSuggestionStripView.setSuggestions(words, mKeyboardSwitcher.getKeyboardShiftMode());
            mKeyboardSwitcher.onAutoCorrectionStateChanged(isAutoCorrection);
        }
    }

    /**
     * Rewrites the composing text only when the flag actually changes and a word is being
     * composed, so repeated calls cost nothing.
     */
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

    /**
     * Lookups run outside the lock, so typing is never blocked by dictionaries. Shared state is
     * read under mTaskSync, and the result is dropped if a keystroke outdated it meanwhile.
     * Without Suggest or requested suggestions, the typed word becomes the auto-correction. With
     * nothing composed and no prediction, punctuation is shown.
     */
    public void updateSuggestionStrip() {
        if (isSuggestionsDisabled()) {
            return;
        }
        synchronized (mTaskSync) {
            mTaskSync.clearData();
            if (mSuggest == null || !mCurrentSettings.isSuggestionsRequested(mDisplayOrientation)) {
                if (mWordComposer.isComposingWord()) {
                    mWordComposer.setAutoCorrection(mWordComposer.getTypedWord());
                }
                return;
            }
            if (!mWordComposer.isComposingWord()
                    && !mCurrentSettings.mBigramPredictionEnabled) {
                // Nothing is being composed and there is no prediction: show punctuation.
                setPunctuationSuggestions();
                return;
            }
        }

        SuggestedWords suggestions = getSuggestedWords(1, -1, 0);
        SuggestedWords emojis = getSuggestedEmojis(suggestions, 1, -1, 0);

        String typedWord;
        synchronized (mTaskSync) {
            if (mTaskSync.outdatedOrAborted()) {
                return;
            }
            typedWord = mWordComposer.getTypedWord();
        }
        // The result is handed to the main thread, where UIHandler checks staleness once more
        // before showing it.
        mHandler.postShowSuggestionResult(typedWord, suggestions, emojis);
    }


    private void showSuggestionResult(SuggestionResult sr) {
        showSuggestionStrip(sr.mWords, sr.mEmoji, sr.mTypedWord);
    }

    /**
     * Returns null when outdated, which callers treat as "show nothing". Up to three previous
     * words are taken from the learner, or from the editor when there is none. Only Vietnamese
     * uses all three, and other languages use one. Suggestions too few for the strip are topped up
     * from the additional pool, up to 18 entries, before duplicates and copies of the typed word
     * are removed.
     */
    private SuggestedWords getSuggestedWords(int inputStyle, int sequenceNumber, int sessionId) {
        ArrayList<SuggestedWordInfo> suggestedWordsInfo = new ArrayList<>();
        final Keyboard keyboard;
        final int suggestionsCountInStripView;
        final CharSequence[] preWords;

        // Each block under mTaskSync checks staleness before reading the composer or keyboard,
        // because a keystroke may have changed them since the last block.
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

        // In undo-delete state UNDO_CORRECT_PRE, the previously corrected word is placed first, ahead of all
        // dictionary suggestions.
        if (mUndoDeleteState == UNDO_CORRECT_PRE && null != mWrongCorrectedWord) {
            SuggestedWordInfo undoWordInfo = new SuggestedWordInfo(mWrongCorrectedWord.toString());
            suggestedWordsInfo.add(undoWordInfo);
        }

        final SuggestedWords suggestedWords = mSuggest.getSuggestedWords(mTaskSync, mWordComposer,
                    preWords, keyboard.getProximityInfo(), mCurrentSettings,
                    inputStyle, sequenceNumber, sessionId, "non_additional");
        // Every Suggest call is followed by a staleness check, so a lookup interrupted by typing
        // stops here.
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
            typedWord = mWordComposer.getTypedWord().toLowerCase();
        }

        // The second removeDups takes the lower-cased typed word, so entries equal to what was
        // typed are removed from the list.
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

    /**
     * Falls back to 3 when there is no strip.
     */
    private int getSuggestionsCountInStripView() {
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
        // The chosen correction is stored in the composer, and commitCurrentAutoCorrection later
        // reads it through getCorrectedWord for non-Vietnamese composers.
        final CharSequence autoCorrection;
        if (words.size() > 0) {
            if (words.mWillAutoCorrect) {
                // The correction is the entry Suggest flagged: getSuggestedWords may have put the
                // undo word first or dropped the typed word, so its index is not fixed.
                CharSequence flagged = typedWord;
                for (SuggestedWordInfo info : words.getSuggestedWordInfoList()) {
                    if (info.mIsCorrectedWord) {
                        flagged = info.mWord;
                        break;
                    }
                }
                autoCorrection = flagged;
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
        // After a revert with suggestions on, the restored word becomes a composing word once,
        // here, after its suggestions are shown.
        if (mUndoDeleteState == UNDO_CORRECT_PRE && mUndoCorrectNeedUpdatePos) {
            mUndoCorrectNeedUpdatePos = false;
            fixCursorPositionAndUpdateSelection();
        }
    }

    /**
     * Uses getCorrectedWord, but not when the typed word contains a space. Under shift mode 3, the
     * correction is upper-cased. The correction, or else the typed word, is committed with commit
     * type 2 and the separator. A correction that differs only in case is not counted as a
     * corrected word.
     */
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
        if (correction != null && mKeyboardSwitcher.getKeyboardShiftMode() == 3) {
            correction = correction.toString().toUpperCase();
        }
        final CharSequence typedAutoCorrection = correction;
        final CharSequence finalTypedWord = typedAutoCorrection != null ? typedAutoCorrection : (typedWord != null ? typedWord : null);
        if (finalTypedWord != null) {
            if (TextUtils.isEmpty(typedWord)) {
                throw new RuntimeException("We have an auto-correction but the typed word is empty? Impossible! I must commit suicide.");
            }
            if (typedAutoCorrection != null
                    && !typedAutoCorrection.toString().equalsIgnoreCase(typedWord)) {
                mLogger.increaseCorrectedWordsCounter();
            }
            mExpectingUpdateSelection = true;
            commitChosenWord(finalTypedWord, 2, separatorString);

            if (!typedWord.equals(finalTypedWord) && LbKeyDevicePerformanceConfigDetector.getInstance().isCorrectionAnimEnabled()) {
            }
        }
    }

    /**
     * Non-Vietnamese composers, or no Suggest, use the correction last stored in the composer by
     * showSuggestionStrip. For Vietnamese, the correction is computed synchronously from up to
     * three previous words and every engine option. Missing settings count as 0 for each option.
     */
    private String getCorrectedWord() {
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
        if (pwListSize >= 1)
            preWordsList.add(pwList.get(0));
        if (pwListSize >= 2)
            preWordsList.add(pwList.get(1));
        if (pwListSize >= 3)
            preWordsList.add(pwList.get(2));
        CharSequence[] preWords = preWordsList.toArray(new CharSequence[preWordsList.size()]);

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
        mAdvanceSpaceState = false;
        mUndoDeleteState = UNDO_CORRECT_NORMAL;
        // Picking the corrected word itself ends any pending undo or learning.
        if (suggestedWordInfo.mIsCorrectedWord) {
            mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
            mLastComposedWord.mIsCorrectionWrong = false;
            mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = false;
        }

        sLastTypingTime = System.currentTimeMillis();

        // A single character from the punctuation list is replayed as a key. Coordinates -2 tell
        // handleCharacter and handleSeparator that it came from the strip.
        if (suggestedWordInfo.mWord.length() == 1 && isShowingPunctuationList()) {
            final int primaryCode = suggestedWordInfo.mWord.charAt(0);
            onCodeInput(primaryCode, -2, -2);
            return;
        }


        final SuggestionStripView strip = mSuggestionStripView;

        mConnection.beginBatchEdit();
        // In SPACE_STATE_PHANTOM, outside batch mode, the pending space is made real before the word.
        // The exception is when the word's first character strips or swaps weak spaces.
        if (SPACE_STATE_PHANTOM == mSpaceState && suggestedWordInfo.mWord.length() > 0
                && !mWordComposer.isBatchMode()) {
            final int firstChar = Character.codePointAt(suggestedWordInfo.mWord, 0);
            if (!mCurrentSettings.isWeakSpaceStripper(firstChar)
                    && !mCurrentSettings.isWeakSpaceSwapper(firstChar)) {
                promotePhantomSpace();
            }
        }
        // With application completions, the pick commits the matching CompletionInfo by index, and
        // nothing is learned or spaced.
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
        // The word is capitalised to the current shift state, then committed with commit type 1.
        commitChosenWord(applyCurrentKeyboardShiftState(wordForAppending), 1, "");

        // Calling insertSpace with code 0 asks whether a space may follow at all. If one was
        // written, the state becomes ADVANCE with smart space, or IGNORE without it, which
        // swallows the next space. If none was written, a phantom space is owed.
        if (insertSpace(0)) {
            mSpaceState =
                    mCurrentSettings.mSmartSpaceEnabled ?
                            SPACE_STATE_ADVANCE :
                            SPACE_STATE_IGNORE;
        } else {
            mSpaceState = SPACE_STATE_PHANTOM;
        }
        mConnection.endBatchEdit();
        mLastComposedWord.deactivate();
        mKeyboardSwitcher.updateShiftState();
        // A delay of 0 refreshes the strip at once with predictions for the next word.
        mTaskThread.postUpdateSuggestionStrip(0);
    }

    @Override
    public void forgetSuggestion(SuggestedWordInfo word) {
        if (null == mUserHistoryDictionary) {
            return;
        }

        if (null != word.mWord) {
            String lowerCaseWord = word.mWord.toLowerCase(mUserHistoryDictionary.mLocale);
            mUserHistoryDictionary.removeUnigramEntry(lowerCaseWord);
            String[] strs = lowerCaseWord.split(" ");
            if (strs.length == 2) {
                mUserHistoryDictionary.removeNgramEntry(strs[0], strs[1]);
            }
        }

        clearSuggestionStrip();
    }

    /**
     * Wraps the word in a suggestion span built from the strip's current suggestions. Whether a
     * rejected correction is being retyped must be computed before mLastComposedWord is replaced,
     * because the new value no longer holds the old flags. Callers pass commit type 0 from
     * commitTyped, 1 for manual picks and 2 for auto-correction. When mIsCorrectionWrong is set,
     * mWrongCorrectedWord must not be null.
     */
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
        final boolean isReadyToLearn = mLastComposedWord.mIsCorrectionWrong && TextUtils.equals(
                mWordComposer.mTypedWord.toString().toLowerCase(),
                mLastComposedWord.mWrongCorrectedWord.toLowerCase());
        mLastComposedWord = mWordComposer.commitWord(commitType, chosenWord.toString(), separatorString, prevWord);
        mLastComposedWord.mIsReadyToLearnAutoCorrectionTypedWord = isReadyToLearn;

        AdsWordBuffer buffer = AdsWordBuffer.getInstance();
        buffer.push(chosenWord.toString());
    }

    /**
     * With bigram prediction on, the strip is left empty for predictions rather than punctuation.
     * A strip that should be hidden is hidden, unless it is showing an advertisement.
     */
    private void setPunctuationSuggestions() {
        if (mCurrentSettings.mBigramPredictionEnabled) {
            clearSuggestionStrip();
        } else {
            setSuggestionStrip(mCurrentSettings.mSuggestPuncList, SuggestedWords.EMPTY, false);
        }
        setAutoCorrectionIndicator(false);
        if (!isSuggestionsStripVisible()) {
            if (mSuggestionStripView != null && !mSuggestionStripView.isShowingAd()) {
                setSuggestionStripShown(isSuggestionsStripVisible());
            }
        }
    }

    /**
     * Skipped without Suggest or history, for empty text and for password fields. The learner gets
     * the main dictionary the first time one is available. Every path returns null.
     */
    private CharSequence addToUserHistoryDictionary(final CharSequence suggestion) {
        if (null == mSuggest || null == mUserHistoryDictionary || TextUtils.isEmpty(suggestion))
            return null;
        if (mCurrentSettings.isPasswordInput())
            return null;
        final String suggestionStr = suggestion.toString();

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
        // Example: "hel" before the cursor and 'p' typed. mCharsBefore is 3, so the composer holds
        // "help". The three characters become the composing region, or are deleted when the cursor
        // position is unknown, and "help" is written over them.
        final RichInputConnection.Range range =
                mConnection.getWordRangeNoSeparatorsAtCursor(mCurrentSettings);

        if (range == null || range.mCharsBefore <= 0)
            return false;
        mWordComposer.setComposingWord(range.mWord.subSequence(0, range.mCharsBefore), mKeyboardSwitcher.getKeyboard());
        mWordComposer.add(typedCode, x, y, false);
        mConnection.beginBatchEdit();
        final int cursorPosition = mConnection.getCursorPosition();
        if (cursorPosition != -1) {
            mConnection.setComposingRegion(cursorPosition - range.mCharsBefore, cursorPosition);
        } else {
            mConnection.deleteSurroundingText(range.mCharsBefore, 0);
        }
        CharSequence wordAfterCommit = mWordComposer.getTypedWord();
        mConnection.setComposingText(getTextWithUnderline(wordAfterCommit), 1);
        mConnection.endBatchEdit();
        if (mCurrentSettings.isSuggestionsRequested(mDisplayOrientation))
            postUpdateSuggestionStrip();
        return true;
    }

    /**
     * Example: "teh" auto-corrected to "the" with separator " " gives 3 + 1 deleted characters,
     * plus 1 after a smart number space, and "teh" is committed. With suggestions off, the first
     * backspace already deleted one character, so one fewer is deleted here. The restored word is
     * marked as a rejected correction, so retyping it commits it unchanged and teaches it to the
     * history.
     */
    private void revertCommit() {
        final String previousWord = mLastComposedWord.mTypedWord;
        final CharSequence committedWord = mLastComposedWord.mCommittedWord;
        final int cancelLength = committedWord.length();
        final int separatorLength = LastComposedWord.getSeparatorLength(mLastComposedWord.mSeparatorString);
        final int deleteLength = cancelLength + separatorLength
                + (mAdvanceSpaceState ? 1 : 0);
        mWrongCorrectedWord = committedWord;
        if (DEBUG) {
            if (mWordComposer.isComposingWord()) {
                throw new RuntimeException("revertCommit, but we are composing a word");
            }
            final String wordBeforeCursor = mConnection.getTextBeforeCursor(deleteLength, 0)
                    .subSequence(0, cancelLength).toString();
            if (!TextUtils.equals(committedWord, wordBeforeCursor)) {
                throw new RuntimeException("revertCommit check failed: we thought we were "
                        + "reverting \"" + committedWord
                        + "\", but before the cursor we found \"" + wordBeforeCursor + "\"");
            }
        }
        if (mCurrentSettings.isSuggestionsEnabled())
            mConnection.deleteSurroundingText(deleteLength, 0);
        else
            mConnection.deleteSurroundingText(deleteLength - 1, 0);
        mConnection.commitText(previousWord, 1);
        mUserHistoryLearner.deleteLast(deleteLength);
        // With suggestions off, the restored word and its separator are learned at once and the
        // history is forced to flush.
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

    /**
     * Writes the owed space only if spaces are inserted automatically. The learner is kept in step
     * with the editor.
     */
    public void promotePhantomSpace() {
        if (mCurrentSettings.shouldInsertSpacesAutomatically()) {
            sendKeyCodePoint(32);
            if (isUserHistoryLearningEnabled())
                mUserHistoryLearner.addCodePoint(32);
        }
    }

    /**
     * Writes a space and returns true only if lastInputCode allows an advance space.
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

    /**
     * Suggest is refreshed before settings are rebuilt, since loadShortCutSettings inside
     * loadSettings needs it. The keyboard is rebuilt only when a view exists.
     */
    private void loadKeyboard() {
        if(DEBUG) Log.d(TAG,"loadKeyboard CALLED");
        initSuggest();
        loadSettings();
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

    /**
     * Pressing any key while more suggestions are open cancels input, which closes the panel, and
     * flags the press for onCodeInput and onReleaseKey.
     */
    @Override
    public void onPressKey(int primaryCode) {
        if (mSuggestionStripView != null && mSuggestionStripView.isShowingMoreSuggestion()) {
            mJustClickedOutsideWhenShowMoreSuggestion = true;
            onCancelInput();
        }
        mKeyboardSwitcher.onPressKey(primaryCode);
    }

    @Override
    public void onReleaseKey(int primaryCode, boolean withSliding) {
        // The dismissing press is swallowed on release too. Otherwise the switcher and
        // accessibility are told about the release.
        if (mJustClickedOutsideWhenShowMoreSuggestion && isByPassCodeAfterDismissMoreSuggestion(primaryCode)) {
            mJustClickedOutsideWhenShowMoreSuggestion = false;
        } else {
            mKeyboardSwitcher.onReleaseKey(primaryCode, withSliding);
            if (AccessibilityUtils.getInstance().isTouchExplorationEnabled()) {
                switch (primaryCode) {
                    case Keyboard.CODE_SHIFT:
                        AccessibleKeyboardViewProxy.getInstance().notifyShiftState();
                        break;
                    case Keyboard.CODE_SWITCH_ALPHA_SYMBOL:
                        AccessibleKeyboardViewProxy.getInstance().notifySymbolsState();
                        break;
                }
            }
            // If a delete left a lone high surrogate before the cursor, it is removed, so no half
            // emoji remains.
            if (Keyboard.CODE_DELETE == primaryCode) {
                final CharSequence lastChar = mConnection.getTextBeforeCursor(1, 0);
                if (!TextUtils.isEmpty(lastChar) && Character.isHighSurrogate(lastChar.charAt(0)))
                    mConnection.deleteSurroundingText(1, 0);
            }
        }
    }

    private void launchSettings(android.os.Bundle extra) {
        handleClose();
        launchSubActivity(LbKeySettingsActivity.class, extra);
    }

    private void launchSettings() {
        launchSettings(null);
    }

    private void launchSubActivity(Class<? extends Activity> activityToLaunch) {
        launchSubActivity(activityToLaunch, null);
    }

    /**
     * NEW_TASK is required to start an activity from a service. CLEAR_TOP reuses an instance
     * already in the task.
     */
    private void launchSubActivity(Class<? extends Activity> activityToLaunch, Bundle extras) {
        Intent intent = new Intent();
        intent.setClass(LatinIME.this, activityToLaunch);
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
     * Always throws, with the target app and input attributes in the message. It requires
     * mTargetApplicationInfo to be known.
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

    /**
     * Example: a most common key height of 100 px gives a minimum of 115 px for the hide gesture.
     */
    private void calculateMinDistanceToEnableHideKeyboardGesture() {

        if (mKeyboardSwitcher == null) {
            return;
        }
        Keyboard keyboard = mKeyboardSwitcher.getKeyboard();

        if (keyboard == null) {
            return;
        }

        mMinDistanceToEnableHideKeyboardGesture = (int) (keyboard.mMostCommonKeyHeight * 1.15);
    }

    /**
     * Opens the G-spot panel only when it is closed and the keyboard is shown. On success, the tip
     * is marked as never to be shown again.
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

    /**
     * The showcase is offered only in alphabet mode with at least four characters on both sides of
     * the cursor, so navigation has somewhere to move.
     */
    private void checkShouldDisplayGspotShowCase() {
        if (!UserGuideManager.shouldShowGuide()
                || !UserGuideManager.getInstance().shouldShowGspotTip()) {
            return;
        }

        CharSequence textBeforeCursor = mConnection.getTextBeforeCursor(4, 0);
        CharSequence textAfterCursor = mConnection.getTextAfterCursor(4, 0);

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

    /**
     * Shift modes 1, 2, 5 and 6 capitalise the first code point, mode 3 upper-cases the whole
     * word, and any other mode leaves it unchanged. An empty or null word gives "".
     */
    private CharSequence applyCurrentKeyboardShiftState(final CharSequence suggestionWord) {
        final String capitalizedSuggestionWord;
        if (!TextUtils.isEmpty(suggestionWord)) {
            final int currentShiftState = mKeyboardSwitcher.getKeyboardShiftMode();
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
            capitalizedSuggestionWord = "";
        }
        return capitalizedSuggestionWord;
    }

    private boolean isCurrentSubtypeSupportExternalDictionary() {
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
     * Returns false for delete, symbol switch, shift and the four navigation keys, which still act
     * after the panel closes. Every other key returns true and is swallowed.
     */
    private boolean isByPassCodeAfterDismissMoreSuggestion(final int primaryCode) {
        switch (primaryCode) {
            case Keyboard.CODE_DELETE:
            case Keyboard.CODE_SWITCH_ALPHA_SYMBOL:
            case Keyboard.CODE_SHIFT:
            case Keyboard.CODE_NAVIGATION_DOWN:
            case Keyboard.CODE_NAVIGATION_UP:
            case Keyboard.CODE_NAVIGATION_RIGHT:
            case Keyboard.CODE_NAVIGATION_LEFT:
                return false;
            default:
                return true;
        }
    }

    /**
     * Acts only when suggestions are off, because then the strip exists only for the advertisement
     * and must be hidden again.
     */
    @Override
    public void dismissAdvertisement() {
        if (!mCurrentSettings.isSuggestionsEnabled()) {
            mSuggestionStripView.clearAdContentCache();
            if (!mSuggestionStripView.isShowingAd()) {
                mSuggestionStripView.safeDismissShowingAdPopup();
                if (!mCurrentSettings.isSuggestionsEnabled())
                    hideSuggestionWhenFinishAd();
            }
        }
    }

    /**
     * With suggestions on, the strip is rebuilt on its own thread after the advertisement. With
     * them off, the strip is hidden and the keys redrawn.
     */
    @Override
    public void closeAdvertisement() {
        mSuggestionStripView.clearAdContentCache();
        if (!mCurrentSettings.isSuggestionsEnabled())
            hideSuggestionWhenFinishAd();
        else {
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

    /**
     * Called by the strip's idle checker. It skips add-ons and the emoji palette, and needs a
     * field that opened with the strip visible.
     */
    @Override
    public void idleTypingTooLong() {
        if (mAllowToShowAdWhenIdleTyping && !mKeyboardSwitcher.isShowingAddon()
                && !mKeyboardSwitcher.isShowingEmojiPalettes()) {
            tryToShowAdvertisementWhenEmptySuggestion();
        }
    }

    /**
     * The directory and preferences are read synchronously. Expired ads, ad data, counters and the
     * word buffer listener are set up on a new thread, so service start is not delayed.
     */
    private void initAdvertisement(final Context context) {
        AdConfig.getInstance().createAdDirectory(context);
        AdConfig.getInstance().getConfigFromPreference(context);

        sAdLastRunTime = AdUtils.getLastTimeAdServiceRun(context);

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

    /**
     * The advertisement must be allowed, current, targeted and suited to the network. A hidden
     * strip is shown after the start-input delay and marked pending, so typing can cancel it. A
     * visible strip shows it after the same delay.
     */
    private void tryToShowOnStartInputAdvertisement() {
        if (mSuggestionStripView != null && AdsController.getInstance().isAllowedToDisplay()
                && isAllowToDisplayWithCurrentKeyboardMode() && !isUsingAddon()
                && AdConfig.getInstance().isEnabled()) {
            final Advertisement advertisement = AdsController.getInstance()
                    .findAdvertisementWhenStartInput(this, AdsWordBuffer.getInstance().getCurrentAppPackageName());
            AdLogUtils.setCurrentAppPackageName(AdsWordBuffer.getInstance()
                    .getCurrentAppPackageName());
            if (advertisement != null && mSuggestionStripView != null
                    && !mSuggestionStripView.isShowingAd()
                    && LabanKeyUtils.isScreenOn(this)
                    && !advertisement.isBanned(System.currentTimeMillis())
                    && !advertisement.isExpired()
                    && advertisement.isTargetToCurrentUserType(this)
                    && advertisement.canBeDisplayWithCurrentNetwork(this)) {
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

    /**
     * A conditional advertisement is tried first. If none is usable, the next unconditional one is
     * used. Nothing is shown while a suggestion tip is visible.
     */
    private void tryToShowAdvertisementWhenEmptySuggestion() {
        if (!isKeyboardHide && mCurrentSettings != null
                && mCurrentSettings.isSuggestionStripVisibleInOrientation(mDisplayOrientation)
                && mSuggestionStripView != null
                && !mSuggestionStripView.isShowingMoreSuggestion()
                && isAllowToDisplayWithCurrentKeyboardMode() && !isUsingAddon()
                && AdConfig.getInstance().isEnabled()
                && AdsController.getInstance().isAllowedToDisplay()) {

            Advertisement advertisement = AdsController.getInstance()
                    .getConditionalAdvertisementWithForceDisplay(this);
            if (advertisement == null || advertisement.isExpired()
                    || advertisement.isBanned(System.currentTimeMillis())
                    || !advertisement.canBeDisplayWithCurrentNetwork(this)) {
                AdsController.getInstance().findNextUnconditionalAd(this);
                advertisement = AdsController.getInstance().getUnconditionalAd();
            }
            if (advertisement != null && (mCurrentSuggestionTip == null || !mCurrentSuggestionTip.isShowing()))
                mSuggestionStripView.showAdInSuggestionViewOnUiThread(advertisement, 0L);
        }
    }

    /**
     * Keyboard modes 5 and 4, and password fields, never show advertisements.
     */
    private boolean isAllowToDisplayWithCurrentKeyboardMode() {
        final int keyboardMode = mKeyboardSwitcher.getKeyboardMode();

        return (keyboardMode != 5)
                && (keyboardMode != 4)
                && !mCurrentSettings.isPasswordInput();
    }

    /**
     * At least one day since the last run, and Wi-Fi, schedules the next run 10 seconds later.
     */
    private void checkUpdateAdService() {
        if (System.currentTimeMillis() - sAdLastRunTime > 86400000L) {
            if (NetworkUtils.isWifiConnected(this)) {
                AdvertisementService.scheduleNexRunAfterMillisecond(this, 10000L);
            }
        }
    }

    /**
     * When a new day is reached, the display counter resets and the day's log is created. Expired
     * ads are swept on a background thread. The tracker is set from the start-of-day value for
     * now, so the next sweep waits until the time passes that value plus one day.
     */
    private void prepareForAdvertising() {
        final long currentTime = System.currentTimeMillis();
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
            sAdLastUpdateTracker = AdLogUtils.getStartDateTimeOfDayInMillis(currentTime);
        }
        checkUpdateAdService();
    }

    private void prepareForNoticeKeyboard() {

    }

    /**
     * Requires the strip to exist.
     */
    public void cancelPendingAd() {
        if (mSuggestionStripView.hasPendingAd())
            mSuggestionStripView.cancelAllPendingAd();
    }

    @Override
    public void switchToEmojiKeyboard() {
        mKeyboardSwitcher.openEmoji();
    }

    /**
     * The language key toggles back to the previous subtype only if the current one was used since
     * the last switch. Example: type in English, switch to Vietnamese and type, press the key:
     * English returns. If Vietnamese was not typed in, the key moves to the next subtype instead.
     */
    static final class SubtypeState {
        private InputMethodSubtype mLastActiveSubtype;
        private boolean mCurrentSubtypeUsed;

        void currentSubtypeUsed() {
            mCurrentSubtypeUsed = true;
        }

        void switchSubtype(final IBinder token, final InputMethodManagerCompatWrapper imm,
                           final Context context) {
            final InputMethodSubtype currentSubtype = imm.getCurrentInputMethodSubtype();
            final InputMethodSubtype lastActiveSubtype = mLastActiveSubtype;
            final boolean currentSubtypeUsed = mCurrentSubtypeUsed;
            if (currentSubtypeUsed) {
                mLastActiveSubtype = currentSubtype;
                mCurrentSubtypeUsed = false;
            }
            if (currentSubtypeUsed && ImfUtils.checkIfSubtypeEnabled(context, lastActiveSubtype)
                    && !currentSubtype.equals(lastActiveSubtype)) {
                imm.useSubtype(lastActiveSubtype);
            } else {
                imm.switchToNextSubtype();
            }
        }
    }


    /**
     * Append code key when emoji is pressed
     *
     * @param suggestedWordInfo emoji information
     */
    @Override
    public void pickEmojiManually(SuggestedWords.SuggestedWordInfo suggestedWordInfo) {
        sLastTypingTime = System.currentTimeMillis();

        if (suggestedWordInfo.mWord.length() == 1 && isShowingPunctuationList()) {
            //if is punctuation, just treat it as normal code input
            final int primaryCode = suggestedWordInfo.mWord.charAt(0);
            onCodeInput(primaryCode, -2, -2);

        } else {
            // A pending phantom space is written before the emoji, unless its first character
            // strips or swaps weak spaces, or batch mode is on.
            mConnection.beginBatchEdit();
            // 4: phantom space state
            if (SPACE_STATE_PHANTOM == mSpaceState && suggestedWordInfo.mWord.length() > 0
                    && !mWordComposer.isBatchMode()){

                final int firstChar = Character.codePointAt(suggestedWordInfo.mWord, 0);
                if (!mCurrentSettings.isWeakSpaceStripper(firstChar)
                        && !mCurrentSettings.isWeakSpaceSwapper(firstChar)) {
                    promotePhantomSpace();
                }
            }
            final String wordsForAppending = suggestedWordInfo.getWordsForAppending();

            //For android version < JellyBean always append
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                suggestedWordInfo.mForceReplace = false;
                suggestedWordInfo.mShouldAppend = true;
            }

            // Append path: a word being composed is committed first with a trailing space, then
            // the emoji is committed after it.
            if (!suggestedWordInfo.mForceReplace && suggestedWordInfo.mShouldAppend
                      || isCurrentSessionEmojiPicked) {
                mLogger.increaseEmojiInsertCounter();

                if (mWordComposer.isComposingWord()) { //we are not separating words, so commit word first
                    commitChosenWord(mWordComposer.mTypedWord + " ", 1, "");
                }

                //now, we should always append ourself
                commitChosenWord(wordsForAppending, 1, "");
            } else {
                mLogger.increaseEmojiReplaceCounter(); //track this replace

                //try to retrieve word typed by user
                CharSequence textBeforeCursor = mConnection.getTextBeforeCursor(100, 0);
                if (textBeforeCursor != null) {
                    String beforeReplace = textBeforeCursor.toString();
                    int ind = beforeReplace.toLowerCase().lastIndexOf(suggestedWordInfo.mSearchedKeyword);
                    if (ind >= 0) {
                        beforeReplace = beforeReplace.substring(0, ind) + wordsForAppending +
                                beforeReplace.substring(ind + suggestedWordInfo.mSearchedKeyword.length());
                    }
                    mConnection.deleteSurroundingText(100, 0);
                    commitChosenWord(beforeReplace, 1, "");
                    isCurrentSessionEmojiPicked = true;
                }
            }

            mLogger.increaseSuggestionTouchCounterByValue(LabanKeyUtils.countWord(wordsForAppending));
            // The pick is reported to Suggest, counted, and added to the recent emoji. The space
            // state is cleared.
            mSuggest.feedbackPickedEmoji(StringUtils.toCodePointArray(wordsForAppending));
            mSpaceState = SPACE_STATE_NONE;
            mConnection.endBatchEdit();
            mLastComposedWord.deactivate();
            mKeyboardSwitcher.updateShiftState();

            KeyLogger.instance().increaseEmojiCounter(
                    LabanKeyUtils.getEmojiLogKey(wordsForAppending, suggestedWordInfo.mFoundKeyword), 1);

            RecentEmojiSupporter.getInstance().addRecentKey(wordsForAppending);
        }
    }

    public void feedbackPickedEmoji(int codepoint) {
        final int[] codePoints = new int[] {codepoint};
        mSuggest.feedbackPickedEmoji(codePoints);
    }


    /**
     * Gesture updates are computed on a dedicated HandlerThread, and results are posted to the UI
     * handler. mLatinIme is set by the first update of each stroke.
     */
    private static final class BatchInputUpdater implements Handler.Callback {

        private static final class OnDemandInitializationHolder {
            public static final BatchInputUpdater sInstance =
                    new BatchInputUpdater();
        }

        public static BatchInputUpdater getInstance() {
            return OnDemandInitializationHolder.sInstance;
        }

        private LatinIME mLatinIme;
        private boolean mInBatchInput; // synchronized using "this".

        private final Handler mHandler;

        private static final int MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP = 1;

        private BatchInputUpdater() {
            final HandlerThread handlerThread = new HandlerThread(
                    BatchInputUpdater.class.getSimpleName());
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper(), this);
        }

        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP:
                    updateBatchInput((InputPointers) msg.obj, mLatinIme);
                    break;
            }
            return true;
        }

        /**
         * Set at stroke start. Updates that arrive after onEndBatchInput see it cleared and do
         * nothing.
         */
        synchronized void onStartBatchInput() {
            mInBatchInput = true;
        }

        private synchronized void updateBatchInput(final InputPointers batchPointers,
                                                   final LatinIME latinIme) {
            if (mInBatchInput) {
                final SuggestedWords suggestedWords =
                        getSuggestedWordsGestureLocked(batchPointers, latinIme, false /* isTailBatchInput */);
                latinIme.mHandler.showGesturePreviewAndSuggestionStrip(suggestedWords,
                        false /* dismissGestureFloatingPreviewText */);
            }
        }

        /**
         * No new message is queued while one is waiting, so at most one update is pending and
         * bursts of touch moves collapse.
         */
        void onUpdateBatchInput(final InputPointers batchPointers, final LatinIME latinIme) {
            mLatinIme = latinIme;
            if (!mHandler.hasMessages(MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP)) {
                mHandler.obtainMessage(MSG_UPDATE_GESTURE_PREVIEW_AND_SUGGESTION_STRIP,
                        batchPointers).sendToTarget();
            }
        }

        /**
         * Runs on the caller's thread under the same lock as updates, so the final result cannot
         * interleave with a running update.
         */
        synchronized SuggestedWords onEndBatchInput(final InputPointers batchPointers,
                final LatinIME latinIme) {
            mInBatchInput = false;
            final SuggestedWords suggestedWords =
                    getSuggestedWordsGestureLocked(batchPointers, latinIme, true /* isTailBatchInput */);
            latinIme.mHandler.showGesturePreviewAndSuggestionStrip(suggestedWords,
                    true /* dismissGestureFloatingPreviewText */);
            return suggestedWords;
        }

        private static SuggestedWords getSuggestedWordsGestureLocked(
                final InputPointers batchPointers, final LatinIME latinIme,
                final boolean isTailBatchInput) {
            latinIme.mWordComposer.setBatchInputPointers(batchPointers);
            // input style: 3 for the tail of a batch input, 2 while it is going on; an outdated
            // task gives null, shown as no suggestions
            final SuggestedWords suggestedWords = latinIme.getSuggestedWords(
                    isTailBatchInput ? 3 : 2,
                    -1, 1);
            return suggestedWords != null ? suggestedWords : SuggestedWords.EMPTY;
        }
    }

    /**
     * Main-thread handler. Besides posting UI work, it rearranges the platform callbacks around a
     * rotation. The first onStartInput with restarting set arms mPendingSuccessiveImsCallback. The
     * first onStartInputView then queues MSG_PENDING_IMS_CALLBACK for 800 ms. While that message
     * waits, finish callbacks are only recorded. A second onStartInputView for an equivalent
     * editor discards them, so the keyboard is not torn down and rebuilt.
     */
    private final class UIHandler extends StaticInnerHandlerWrapper<LatinIME> {
        private static final int MSG_UPDATE_SHIFT_STATE = 0;
        private static final int MSG_PENDING_IMS_CALLBACK = 1;
        private static final int MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP = 3;
        private static final int MSG_RELOAD_KEYBOARD = 5;
        private static final int MSG_CLEAR_SUGGESTION_STRIP = 6;
        private static final int MSG_UPDATE_TOOLBAR_STATE = 8;
        private static final int MSG_SHOW_NOTICE_KEYBOARD_TIP = 12;
        private static final int MSG_SHOW_SUGGESTION_RESULT = 13;

        private static final int ARG1_DISMISS_GESTURE_FLOATING_PREVIEW_TEXT = 1;

        private EditorInfo mAppliedEditorInfo;
        private boolean mIsOrientationChanging;
        private boolean mPendingSuccessiveImsCallback;
        private boolean mHasPendingStartInput;
        private boolean mHasPendingFinishInputView;
        private boolean mHasPendingFinishInput;
        private int mDelayUpdateShiftState;
        private long mDoubleSpaceTimerStart;
        private long mDoubleSpacesTurnIntoPeriodTimeout;

        UIHandler(LatinIME outerInstance) {
            super(outerInstance);
        }

        public void onCreate() {
            final Resources res = getOuterInstance().getResources();
            LatinIME.this.mDelayUpdateSuggestions = res.getInteger(R.integer.config_delay_update_suggestions);
            mDelayUpdateShiftState = res.getInteger(R.integer.config_delay_update_shift_state);
            mDoubleSpacesTurnIntoPeriodTimeout = res.getInteger(
                    R.integer.config_double_spaces_turn_into_period_timeout);
        }

        /**
         * MSG_UPDATE_TOOLBAR_STATE has no case here. Any other message without a case is consumed
         * without effect.
         */
        @Override
        public void handleMessage(Message msg) {
            final LatinIME latinIme = getOuterInstance();
            final KeyboardSwitcher switcher = latinIme.mKeyboardSwitcher;
            switch (msg.what) {
                case MSG_UPDATE_SHIFT_STATE:
                    switcher.updateShiftState();
                    break;
                case MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP:
                    latinIme.showGesturePreviewAndSuggestionStrip((SuggestedWords) msg.obj,
                            msg.arg1 == ARG1_DISMISS_GESTURE_FLOATING_PREVIEW_TEXT);
                    break;
                case MSG_RELOAD_KEYBOARD:
                    latinIme.reloadKeyboard(null);
                    break;
                case MSG_CLEAR_SUGGESTION_STRIP:
                    latinIme.clearSuggestionStrip();
                    break;
                // A result outdated by later typing is dropped on the main thread too.
                case MSG_SHOW_SUGGESTION_RESULT: {
                    if (!LatinIME.this.mTaskSync.outdatedOrAborted()) {
                        final SuggestionResult sr = (SuggestionResult) msg.obj;
                        latinIme.showSuggestionResult(sr);
                    }
                }
                break;
            }
        }

        void clearSuggestionStrip() {
            sendMessage(obtainMessage(MSG_CLEAR_SUGGESTION_STRIP));
        }

        /**
         * Each call replaces the queued update, so a burst of backspaces updates the shift state
         * once, after the configured delay.
         */
        void postUpdateShiftState() {
            removeMessages(MSG_UPDATE_SHIFT_STATE);
            sendMessageDelayed(obtainMessage(MSG_UPDATE_SHIFT_STATE), mDelayUpdateShiftState);
        }

        void postUpdateToolbarState() {
            removeMessages(MSG_UPDATE_TOOLBAR_STATE);
            sendMessageDelayed(obtainMessage(MSG_UPDATE_TOOLBAR_STATE), mDelayUpdateShiftState);
        }

        /**
         * Only the newest suggestion result is kept; an older one still waiting is discarded.
         */
        void postShowSuggestionResult(final String typedWord,
                                      final SuggestedWords words,
                                      final SuggestedWords emoji) {
            removeMessages(MSG_SHOW_SUGGESTION_RESULT);
            Message msg = obtainMessage(MSG_SHOW_SUGGESTION_RESULT);
            msg.obj = new SuggestionResult(typedWord, words, emoji);
            msg.sendToTarget();
        }

        void showGesturePreviewAndSuggestionStrip(SuggestedWords suggestedWords,
                                                  boolean dismissGestureFloatingPreviewText) {
            removeMessages(MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP);
            obtainMessage(MSG_SHOW_GESTURE_PREVIEW_AND_SUGGESTION_STRIP,
                    dismissGestureFloatingPreviewText ? ARG1_DISMISS_GESTURE_FLOATING_PREVIEW_TEXT : 0,
                    0 /* ignored */, suggestedWords).sendToTarget();

        }

        /**
         * The window is the configured timeout from the last space. Cancelling sets the start to
         * 0, so the elapsed uptime is large and the window is closed.
         */
        void startDoubleSpacesTimer() {
            mDoubleSpaceTimerStart = SystemClock.uptimeMillis();
        }

        void cancelDoubleSpacesTimer() {
            mDoubleSpaceTimerStart = 0;
        }

        boolean isAcceptingDoubleSpaces() {
            return SystemClock.uptimeMillis() - mDoubleSpaceTimerStart < mDoubleSpacesTurnIntoPeriodTimeout;
        }

        /**
         * Saves only while the input view is shown. Otherwise there is no keyboard state worth
         * keeping.
         */
        void saveKeyboardState() {
            final LatinIME latinIme = getOuterInstance();
            if (latinIme.isInputViewShown()) {
                latinIme.mKeyboardSwitcher.saveKeyboardState();
            }
        }

        /**
         * Any old marker and recorded callbacks are dropped before the new rotation starts, and
         * the keyboard state is saved for the rebuilt view.
         */
        void startOrientationChanging() {
            removeMessages(MSG_PENDING_IMS_CALLBACK);
            resetPendingImsCallback();
            mIsOrientationChanging = true;
            saveKeyboardState();
        }

        private void resetPendingImsCallback() {
            mHasPendingFinishInputView = false;
            mHasPendingFinishInput = false;
            mHasPendingStartInput = false;
        }

        /**
         * Recorded callbacks run in the order finish view, finish input, start input, then are
         * cleared. The finishing flag passed to onFinishInputViewInternal comes from whether a
         * finish input was also recorded.
         */
        private void executePendingImsCallback(final LatinIME latinIme, final EditorInfo editorInfo,
                                               boolean restarting) {
            if (mHasPendingFinishInputView) {
                latinIme.onFinishInputViewInternal(mHasPendingFinishInput);
            }
            if (mHasPendingFinishInput) {
                latinIme.onFinishInputInternal();
            }
            if (mHasPendingStartInput) {
                latinIme.onStartInputInternal(editorInfo, restarting);
            }
            resetPendingImsCallback();
        }

        void onStartInput(final EditorInfo editorInfo, final boolean restarting) {
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)) {
                // Typically this is the second onStartInput after orientation changed.
                mHasPendingStartInput = true;
            } else {
                if (mIsOrientationChanging && restarting) {
                    // This is the first onStartInput after orientation changed.
                    mIsOrientationChanging = false;
                    mPendingSuccessiveImsCallback = true;
                }
                final LatinIME latinIme = getOuterInstance();
                executePendingImsCallback(latinIme, editorInfo, restarting);
                latinIme.onStartInputInternal(editorInfo, restarting);
            }
        }

        void onStartInputView(final EditorInfo editorInfo, final boolean restarting) {
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)
                    && KeyboardId.equivalentEditorInfoForKeyboard(editorInfo, mAppliedEditorInfo)) {
                // Typically this is the second onStartInputView after orientation changed.
                resetPendingImsCallback();
            } else {
                if (mPendingSuccessiveImsCallback) {
                    // This is the first onStartInputView after orientation changed.
                    mPendingSuccessiveImsCallback = false;
                    resetPendingImsCallback();
                    sendMessageDelayed(obtainMessage(MSG_PENDING_IMS_CALLBACK), PENDING_IMS_CALLBACK_DURATION);
                }
                final LatinIME latinIme = getOuterInstance();
                executePendingImsCallback(latinIme, editorInfo, restarting);
                latinIme.onStartInputViewInternal(editorInfo, restarting);
                mAppliedEditorInfo = editorInfo;
            }
        }

        void onFinishInputView(final boolean finishingInput) {
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)) {
                // Typically this is the first onFinishInputView after orientation changed.
                mHasPendingFinishInputView = true;
            } else {
                final LatinIME latinIme = getOuterInstance();
                latinIme.onFinishInputViewInternal(finishingInput);
                mAppliedEditorInfo = null;
            }
        }

        void onFinishInput() {
            if (hasMessages(MSG_PENDING_IMS_CALLBACK)) {
                // Typically this is the first onFinishInput after orientation changed.
                mHasPendingFinishInput = true;
            } else {
                final LatinIME latinIme = getOuterInstance();
                executePendingImsCallback(latinIme, null, false);
                latinIme.onFinishInputInternal();
            }
        }
    }

    /**
     * Opening the same add-on class again does nothing. Otherwise the old one is dismissed, emoji
     * closed, and the new one opened, attached to the editor, and then onAddOnAttached runs.
     */
    @Override
    public void switchTo(KeyboardAddOn addon) {
        if (mAttachedAddOn == null || mAttachedAddOn.getClass() != addon.getClass()) {
            if (mAttachedAddOn != null) {
                dismissAddOn();
            }
            mKeyboardSwitcher.closeEmojiIfShowing();
            mAttachedAddOn = addon;
            mKeyboardSwitcher.getCurrentInputView().openAddOn(mAttachedAddOn);
            mAttachedAddOn.onAttached(this, super.getCurrentInputEditorInfo());
            onAddOnAttached(mAttachedAddOn);
        }
    }

    @Override
    public void dismissAddOn() {
        mKeyboardSwitcher.getCurrentInputView().removeAddOn();
    }

    /**
     * The composition is ended and pending ads are cancelled, so the add-on starts with the editor
     * in a settled state.
     */
    protected void onAddOnAttached(KeyboardAddOn addon) {
        finishComposingWord();
        cancelPendingAd();
    }

    /**
     * Only input add-ons typed into the editor, so only they need their composition reset and the
     * strip cleared.
     */
    protected void onAddOnDetached(KeyboardAddOn addon) {
        if (addon instanceof KeyboardInputAddOn) {
            mConnection.finishComposingText();
            mWordComposer.reset();
            commitTyped("");
            clearSuggestionStrip();
        }
    }

    /**
     * Uses the platform's own connection, not the add-on connection that getCurrentInputConnection
     * would return, so text lands in the editor.
     */
    @Override
    public void onAddOnInput(CharSequence text, int insertState) {
        final InputConnection conn = super.getCurrentInputConnection();
        conn.beginBatchEdit();
        conn.commitText(text, 0);
        conn.endBatchEdit();
        clearSuggestionStrip();
        learnAndClearUserHistory();
    }

    @Override
    public void onAddOnDataInput(Uri uri, String mimeType, String description) {
        onDataInput(uri, mimeType, description);
    }

    private void finishComposingWord() {
        final InputConnection conn = super.getCurrentInputConnection();
        if (conn != null) {
            conn.finishComposingText();
            mLastComposedWord.deactivate();
            conn.endBatchEdit();
            mWordComposer.reset();
        }
    }

    /**
     * While an input add-on is attached, this returns the add-on's connection. Code that needs the
     * editor itself calls super.getCurrentInputConnection directly, as onDataInput, onAddOnInput
     * and finishComposingWord do.
     */
    @Override
    public InputConnection getCurrentInputConnection() {
        return isAttachedInputAddOn() ? ((KeyboardInputAddOn) mAttachedAddOn).getInputConnection(this) :
                super.getCurrentInputConnection();
    }

    public boolean isAttachedInputAddOn() {
        return mAttachedAddOn != null
                && mAttachedAddOn instanceof KeyboardInputAddOn;
    }

    /** Temp words object for processing user input */
    private static class SuggestionResult {
        String mTypedWord;
        SuggestedWords mWords;       //suggestion
        SuggestedWords mEmoji;       //emoji
        SuggestionResult(String typedWord,
                         SuggestedWords latin,
                         SuggestedWords emoji) {
            mTypedWord = typedWord;
            mWords = latin;
            mEmoji = emoji;
        }
    }

    private void initEmojiFilter(Context context) {
        EmojiFilter.getInstance(context);
    }

    private void initEmojiDrawableMapping(Context context) {
        if (LabanKeyUtils.isUseDrawableToDisplayEmoji()) {
            EmojiDrawableMapping.init(context);
        }
    }

    /**
     * Only a showing tip is dismissed and released. Its overlay listener is cleared, so the
     * released view does not call back.
     */
    private void safeDismissFullScreenTip() {
        if (mFullScreenTipDialog != null) {
            if (mFullScreenTipDialog.isShowing()) {
                mFullScreenTipDialog.dismiss();
                ((KeyboardTipOverlayView) mFullScreenTipDialog.getContentView()).clearListener();
                mFullScreenTipDialog = null;
            }
        }
    }

    private boolean isUsingAddon() {
        return mAttachedAddOn != null;
    }

    /**
     * Returns true only when a visible showcase was closed. CODE_OPEN_ADDON uses this to make that
     * tap only close the tip.
     */
    private boolean dismissGspotTip(MainKeyboardView mainKeyboardView) {
        boolean ret = false;
        if (mainKeyboardView != null) {
            if (mainKeyboardView.isShowingShowCaseView()) {
                if (mainKeyboardView.isShown()) {
                    mainKeyboardView.dismissShowCaseView();
                    ret = true;
                }
            }
        }
        return ret;
    }

    private boolean forceDismissGspotTip() {
        return dismissGspotTip(mKeyboardSwitcher.getMainKeyboardView());
    }

    private void initKeyboardNotice() {
    }

    public void resetWordComposer() {
        mWordComposer.reset();
        commitTyped("");
    }

    /**
     * Listener for changes of the suggestion-view's visibility.
     */
    public static interface OnSuggestionVisibilityChangedListener {

        /**
         * Called when suggestion-view's UI visibility is changed.
         *
         * @param context context
         * @param isShown true when suggestion-view is displayed, false when it is going to be gone.
         */
        void onSuggestionViewChanged(final Context context, boolean isShown);
    }
}
