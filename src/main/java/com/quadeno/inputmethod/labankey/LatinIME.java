package com.quadeno.inputmethod.labankey;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.inputmethod.accessibility.AccessibilityUtils;
import com.android.inputmethod.compat.InputMethodManagerCompatWrapper;
import com.android.inputmethod.compat.InputMethodServiceCompatUtils;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.KeyboardTipOverlayView;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.customviews.NewRobotoTextView;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;
import com.quadeno.labankey.UserGuideManager;
import com.quadeno.labankey.VietComposer;
import com.quadeno.labankey.VietIme;
import com.quadeno.labankey.VietImeOptions;
import com.quadeno.labankey.emoji.RecentEmojiSupporter;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.db.NoticeDb;
import com.quadeno.labankey.report.KeyLogger;
import com.quadeno.labankey.settings.receiver.ExternalDictionaryDownloadReceiver;

/**
 * Input method service for the keyboard. It also listens for key actions, suggestion strip events,
 * the target app becoming known, suggest setup, subtype changes, add-on actions and feedback
 * requests.
 */
public class LatinIME extends InputMethodService implements KeyboardActionListener,
        SuggestionStripView.Listener, TargetApplicationGetter.OnTargetApplicationKnownListener,
        Suggest.SuggestInitializationListener,
        SubtypeManager.SubtypeChangedListener, AddOnActionListener,
        AudioAndHapticFeedbackManager.Feedbackable {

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
     * 1000 * 60 * 60 = 3,600,000 ms. The product fits in an int before it is widened to long.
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

    private static final int DELETE_ACCELERATE_AT = 12;
    private static final int ACCELERATE_DELETE_WORD_TIME = 4;

    private static final double MIN_GESTURE_SCORE = 20.0;

    private static final int QUICK_PRESS = 200;
    private static final int MIN_ACCELERATE_DELAY_TIME = 200;
    private static final int MAX_ACCELERATE_DELAY_TIME = 220;

    private static final int EXTENDED_TOUCHABLE_REGION_HEIGHT = 100;

    private static final int PENDING_IMS_CALLBACK_DURATION = 800;

    /**
     * Values for mSpaceState. It holds exactly one of these at a time.
     */
    private static final int SPACE_STATE_NONE = 0;
    private static final int SPACE_STATE_DOUBLE = 1;
    private static final int SPACE_STATE_SWAP_PUNCTUATION = 2;
    private static final int SPACE_STATE_WEAK = 3;
    private static final int SPACE_STATE_PHANTOM = 4;
    private static final int SPACE_STATE_ADVANCE = 5;
    private static final int SPACE_STATE_IGNORE = 6;

    private static final int UNDO_CORRECT_NORMAL = 0;
    private static final int UNDO_CORRECT_PRE = 1;

    private static final int NOT_A_CURSOR_POSITION = -1;

    /**
     * Characters that end a word: space, tab, newline, carriage return, period, hyphen, slash and
     * percent.
     */
    private static final String WORD_SEPARATORS = " \t\n\r.-/%";

    private static final int GA_TRACKING_INPUT_VIEW_PERIOD = 24;

    /**
     * These are static, so every instance of the service shares them.
     */
    public static long sAdLastRunTime = 0;
    public static long sNotificationLastRunTime = 0;
    public static long sLastTypingTime;

    public static long sAdLastUpdateTracker = 0;

    private static boolean isCurrentSessionEmojiPicked = false;

    public interface OnSuggestionVisibilityChangedListener {
        void onSuggestionViewChanged(Context context, boolean toBeShowed);
    }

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
    private CompletionInfo[] mApplicationSpecifiedCompletions;
    private ApplicationInfo mTargetApplicationInfo;
    public String mFocusAppPackageName;

    public TaskSync mTaskSync;
    public TaskThread mTaskThread;
    private BroadcastReceiver mDictionaryPackInstallReceiver = new DictionaryPackInstallBroadcastReceiver(this);
    private BroadcastReceiver mDictionaryDownloadReceiver =
            new DictionaryDownloadManager.DictionaryDownloadCompletedReceiver(this);
    private BroadcastReceiver mExternalSuggestionDownloadedReceiver = new ExternalDictionaryDownloadReceiver(this);

    private CharSequence mEnteredText;
    private boolean mIsMainDictionaryAvailable;
    private int mDisplayOrientation;

    private boolean mAllowToShowAdWhenIdleTyping;
    private KeyboardTipOverlayView mCurrentSuggestionTip;
    private int mDeleteCount;
    private boolean mExpectingUpdateSelection;
    private AudioAndHapticFeedbackManager mFeedbackManager;
    private PopupWindow mFullScreenTipDialog;
    private boolean mGestureHandledByGspot;
    private GestureLibrary mGestures;
    private boolean mIsAutoCorrectionIndicatorOn;
    private boolean mJustClickedOutsideWhenShowMoreSuggestion;
    private LanguageSwitcher mLanguageSwitcher;
    private long mLastCheckOpenKeyboardTime;
    private long mLastKeyTime;
    private boolean mShouldReInitFixedSizeSuggestion;
    private int mSpaceState;
    private SuggestionStripView mSuggestionStripView;
    private int mUndoDeleteState;
    private long mLastTrackingTime = -1L;
    private long mLastCheckVersionCallTime = -1L;
    private long mLastCheckMainDictUpdateCallTime = -1L;
    private boolean mAdvanceSpaceState = false;
    private CharSequence mWrongCorrectedWord = null;
    private boolean mUndoCorrectNeedUpdatePos = false;
    private final SubtypeState mSubtypeState = new SubtypeState();
    private LastComposedWord mLastComposedWord = LastComposedWord.NOT_A_COMPOSED_WORD;
    private PositionalInfoForUserDictPendingAddition mPositionalInfoForUserDictPendingAddition = null;
    private final VietComposer mVietComposer = new VietComposer();
    private final WordComposer mLatinComposer = new WordComposer();
    /**
     * Always points at either mVietComposer or mLatinComposer. Switching only swaps the reference,
     * and both composers keep their own state.
     */
    private WordComposer mWordComposer = mLatinComposer;
    private RichInputConnection mConnection = new RichInputConnection(this);
    /**
     * -1 means the position is not known yet, the same value as NOT_A_CURSOR_POSITION.
     */
    private int mLastSelectionStart = -1;
    private int mLastSelectionEnd = -1;
    private int mLastWordStart = -1;
    private int mLastWordEnd = -1;
    private int mDeleteSpeed = 220;
    private long mLastAccelerateDeleteTime = 0L;
    private int mPendingCustomRequest = 0;

    public final UIHandler mHandler = new UIHandler(this);
    private boolean mShouldShowGspotTip;
    private boolean isKeyboardHide = false;

    protected KeyboardAddOn mAttachedAddOn = null;

    private KeyLogger mLogger = KeyLogger.instance();

    /**
     * Hardware acceleration is requested in the constructor because the platform only honours it
     * before the service creates its window. The worker thread is created here but only started at
     * the end of onCreate.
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
     * mDelayUpdateSuggestions stays 0 until onCreate reads it from resources, so a post made
     * before that has no delay.
     */
    private void postUpdateSuggestionStrip() {
        mTaskThread.postUpdateSuggestionStrip(mDelayUpdateSuggestions);
    }

    /**
     * Both steps are needed. The first drops an update that has not run yet, and the second stops
     * one already running.
     */
    private void abortUpdateSuggestion() {
        mTaskThread.cancelUpdateSuggestionStrip();
        mTaskSync.abort();
    }

    private int mDelayUpdateSuggestions;

    private int mMinDistanceToEnableHideKeyboardGesture;

    /**
     * The filter registered in onCreate lists only these two actions. mFeedbackManager is built in
     * loadSettings before this receiver is registered, so it is set when a ringer change arrives.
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

    private final boolean mIsHardwareAcceleratedDrawingEnabled;

    /**
     * A null notice is ignored. Type 5 gets the action layout with OK and Cancel buttons; every
     * other type gets the HTML layout with a dismiss button. Title and content are filled only for
     * English or Vietnamese locales, and other languages keep the layout defaults.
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
                // The popup does not need the input method, takes focus so its buttons get
                // touches, and is not closed by touches outside it.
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
                OnClickListener onClick = new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // OK only runs the notice action. It neither marks the notice read nor
                        // closes the popup. Cancel does both.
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
                WebSettings settings = mWebView.getSettings();
                settings.setDefaultTextEncodingName("utf-8");
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

                // Get Notice Content
                if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
                    mNoticeTitle.setText(notice.getTitleEn());
                    // A null base URL loads the HTML as UTF-8 text with no origin.
                    mWebView.loadDataWithBaseURL(null, notice.getContentEn(),
                            "text/html", "utf-8", null);
                } else if (getResources().getConfiguration().locale.getLanguage().equals("vi")) {
                    mNoticeTitle.setText(notice.getTitleVi());
                    mWebView.loadDataWithBaseURL(null, notice.getContentVi(),
                            "text/html", "utf-8", null);
                }

                // type 2 notices use the news icon
                if (notice.getType() == 2) {
                    ImageView mNoticeIcon = (ImageView) popupView.findViewById(R.id.notice_icon);
                    mNoticeIcon.setImageResource(R.drawable.ic_news);
                }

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
        mImm.setSubtypeChangedListener(this);
        mHandler.onCreate();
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
        // Registered after loadSettings so the ringer branch of mReceiver finds mFeedbackManager
        // set.
        registerReceiver(mReceiver, filter);

        final IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme(SCHEME_PACKAGE);
        registerReceiver(mDictionaryPackInstallReceiver, packageFilter);

        final IntentFilter externalSuggestionFilter =
                new IntentFilter("com.quadeno.inputmethod.labankey.external.suggestion.newDict");
        registerReceiver(mExternalSuggestionDownloadedReceiver, externalSuggestionFilter);

        final IntentFilter dictionaryDownloadIntentFilter = new IntentFilter();
        dictionaryDownloadIntentFilter.addAction("TYPE_DICTIONARY");
        registerReceiver(mDictionaryDownloadReceiver,dictionaryDownloadIntentFilter);

        final IntentFilter newDictFilter = new IntentFilter("com.quadeno.inputmethod.labankey.dictionarypack.newdict");
        // The same receiver object also answers package added and removed events through the
        // filter registered above.
        registerReceiver(mDictionaryPackInstallReceiver, newDictFilter);
        // A Vietnamese subtype locale selects the Vietnamese composer. Any other language uses the
        // Latin one.
        mWordComposer = (mSubtypeSwitcher.getCurrentSubtypeLocale().getLanguage().equals("vi"))?mVietComposer:mLatinComposer;

        mShouldShowGspotTip = mPrefs.getBoolean("show_gspot_tip", true);

        if(mShouldShowGspotTip) {
            UserGuideManager.getInstance().readFromPrefs(mPrefs);
        }

        mLogger.initLogCounter(this);

        initAdvertisement(this);
        initEmojiFilter(this);
        initEmojiDrawableMapping(this);

        RecentEmojiSupporter.getInstance().upDateRecentEmoji(this);

        sLastTypingTime = -1; // On each start of keyboard reset typing idle time

        initKeyboardNotice();

        // Read before the worker thread starts so posted updates use the configured delay.
        mDelayUpdateSuggestions = mResources.getInteger(R.integer.config_delay_update_suggestions);
        mTaskThread.start();
    }

    /**
     * Rebuilds SettingsValues under the current subtype locale, then a new feedback manager from
     * them. The Viet, shortcut and animation steps all read mCurrentSettings, so they must come
     * after it is assigned.
     */
    private void loadSettings() {
        if (DEBUG) {
            Log.d(TAG, "loadSettings CALLED");
        }
        if (mPrefs == null) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // Captures the current editor and fullscreen state when settings are loaded.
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

    private void loadVietSettings() {
        VietIme.setInputMethod(mCurrentSettings.mVietnameseInputMethod);
        final VietImeOptions options = new VietImeOptions();
        VietIme.getOptions(options);
        options.enhancedTelex = (mCurrentSettings.mEnhancedTelex ? 1 : 0);
        options.modernStyle = (mCurrentSettings.mModernVietnamese ? 1 : 0);
        options.spellCheckOn = (mCurrentSettings.mVietnameseSpellCheck ? 1 : 0);
        options.quickPrefix = (mCurrentSettings.mVietnameseQuickPrefix ? 1 : 0);
        options.quickSuffix = (mCurrentSettings.mVietnameseQuickSuffix ? 1 : 0);
        // On only when shortcuts are allowed and either the suggestion strip is hidden or
        // shortcuts are allowed alongside suggestions. For example, shortcuts allowed with the
        // strip visible and the "with suggestion" option off gives 0.
        options.macroEnabled =
                (mCurrentSettings.mIsAllowShortcut && (!isSuggestionsStripVisible() || mCurrentSettings.mAllowShortcutWithSuggestion)) ? 1 : 0;
        VietIme.setOptions(options);

        // The macro file is loaded only when macros end up enabled.
        if (options.macroEnabled != 0) {
            mVietEngine.loadMacroFile();
        }

        // The gesture library is kept only while at least one gesture setting is on. An existing
        // library is reused. If loading fails, mGestures stays null, so null must be treated as
        // gestures being off.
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

    private void loadShortCutSettings() {
        // Nothing to update before initSuggest has created mSuggest.
        if (mSuggest == null) {
            return;
        }

        // Turning shortcuts off removes the dictionary. Turning them on attaches
        // mShortcutDictionary only if none is set, so repeated loads do not replace it.
        if (!mCurrentSettings.mIsAllowShortcut) {
            mSuggest.removeShortcutDictionary();
        } else if (!mSuggest.hasShortcutDictionary()) {
             mSuggest.setShortcutDictionary(mShortcutDictionary);
        }
    }

    private void loadAnimSettings() {
        LbKeyDevicePerformanceConfigDetector.getDevicePerformanceConfig(LatinIME.this);
    }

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

}
