/*
 * Keeps one shared switcher that owns the keyboard, emoji palette and emoji strip views inside the
 * input method's input view, and puts on screen whichever keyboard KeyboardState asks for. init
 * must run first: it stores the LatinIME and preferences, creates KeyboardState with this object
 * as its callback target, and builds the themed context. onCreateInputView inflates the views, and
 * loadKeyboard rebuilds them when the theme or locale changed, builds a KeyboardLayoutSet and
 * hands control to KeyboardState. Key events from the IME pass through to KeyboardState, which
 * calls back into the set methods here; those read from the layout set and write the current
 * element into mKeyboardID.
 */
package com.android.inputmethod.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.accessibility.AccessibleKeyboardViewProxy;
import com.android.inputmethod.keyboard.internal.KeyboardState;
import com.quadeno.inputmethod.labankey.InputMethodSubtype;
import com.quadeno.inputmethod.labankey.InputView;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.SubtypeSwitcher;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.emoji.ui.EmojiViewInterface;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.event.NoticeEventHelper;
import com.quadeno.labankey.settings.ui.custom.button.NoticeIconImageButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements KeyboardState.SwitchActions, so the shift and symbol state machine changes what is
 * shown only by calling back into the set, timer and feedback methods below.
 */
public final class KeyboardSwitcher implements KeyboardState.SwitchActions {
    private static final String TAG = KeyboardSwitcher.class.getSimpleName();
    /**
     * Created eagerly with only the default theme set; every other field stays null until init and
     * onCreateInputView run.
     */
    private static final KeyboardSwitcher sInstance = new KeyboardSwitcher();

    /**
     * Frame holding the main keyboard; it is hidden while the emoji palette is shown and made
     * visible again before any keyboard is set.
     */
    private View mMainKeyboardFrame;
    /**
     * Built by loadKeyboard and null before the first load, which is why getKeyboardMode falls
     * back to 0.
     */
    private KeyboardLayoutSet mKeyboardLayoutSet;
    private InputView mCurrentInputView;
    private MainKeyboardView mKeyboardView;
    /**
     * Created lazily by initEmojiIfNeeded and set to null whenever the keyboard views are rebuilt,
     * so the next emoji request builds one with the current themed context.
     */
    private EmojiViewInterface mEmojiPalettesView;
    private LatinIME mLatinIME;
    private Resources mResources;
    /**
     * Themed context used to inflate the views and build keyboards; setContextThemeWrapper
     * replaces it only when the theme changes or it is still null.
     */
    private Context mThemeContext;
    /**
     * Starts as the default theme so the equals checks in setContextThemeWrapper and loadKeyboard
     * never run on null.
     */
    private KeyboardTheme mKeyboardTheme;

    /**
     * Reset to false on finishing the input view and on hiding the window; setKeyboard pushes it
     * to each newly set keyboard so the indicator survives layout switches.
     */
    private boolean mIsAutoCorrectionActive;
    // The IME's flag as onCreateInputView got it, for the views a theme change rebuilds.
    private boolean mIsHardwareAcceleratedDrawingEnabled;
    /**
     * Set to true by initInternal and never cleared.
     */
    private boolean mInitialized = false;
    // Locale of the theme resources the keyboard was last loaded with.
    private Locale mCurrentLocale;

    /**
     * Height adjustments from the last load, starting at 100. loadKeyboard compares them with the
     * settings and reloads the palette when either one differs.
     */
    private int mKeyboardPortraitHeightAdjust = 100;
    private int mKeyboardLandscapeHeightAdjust = 100;

    /**
     * Only one listener is held; setKeyboardLayoutChangeListener replaces it and cannot clear it.
     */
    private KeyboardLayoutChangeListener mKeyboardChangeListener;
    /**
     * Looked up again in addKeyboardInputView each time the keyboard container is refilled.
     */
    private EmojiStripView mEmojiStripView;

    private SubtypeSwitcher mSubtypeSwitcher;
    private SharedPreferences mPrefs;
    /**
     * Created in initInternal with this switcher as its SwitchActions, so it is null before init.
     */
    private KeyboardState mState;
    /**
     * Alphabet element last set through one of the alphabet set methods. The symbols and emoji
     * paths leave it unchanged, so setKeyboard() can return to the alphabet variant that was
     * active before.
     */
    private int mKeyboardID;

    public interface KeyboardLayoutChangeListener {
        void onKeyboardChange(int keyboardID);
    }

    /**
     * Called after every keyboard change. For a symbols keyboard, listeners still receive the last
     * alphabet element, because only the alphabet setters write mKeyboardID.
     */
    private void notifyKeyboardChange (int keyboardID){
        // The emoji strip is shown only when the sub key row is enabled for this orientation and
        // the keyboard mode is none of phone, number, date, time and datetime. In every other
        // case it is hidden. Listeners are notified either way.
        if (SettingsValues.getCurrent().useSubKeyRow(mResources.getConfiguration().orientation)) {
            switch (mKeyboardLayoutSet.getKeyboardMode()) {
                case KeyboardId.MODE_PHONE:
                case KeyboardId.MODE_NUMBER:
                case KeyboardId.MODE_DATE:
                case KeyboardId.MODE_TIME:
                case KeyboardId.MODE_DATETIME:
                    mEmojiStripView.setVisibility(View.GONE);
                    break;
                default:
                    mEmojiStripView.setVisibility(View.VISIBLE);
                    mEmojiStripView.setActionListener(mLatinIME);
                    mEmojiStripView.reloadEmoji();
                    mEmojiStripView.setupSplitting();
                    break;
            }
        } else {
            mEmojiStripView.setVisibility(View.GONE);
        }
        // The listener is optional, so nothing is sent until one has been registered.
        if (mKeyboardChangeListener != null) {
            mKeyboardChangeListener.onKeyboardChange(keyboardID);
        }
    }

    /**
     * A null argument is ignored, so a registered listener stays until a non-null one replaces it.
     */
    public void setKeyboardLayoutChangeListener(KeyboardLayoutChangeListener listener){
        if (listener != null) {
            mKeyboardChangeListener = listener;
        }
    }

    private KeyboardSwitcher() {
        mKeyboardTheme = KeyboardTheme.getDefault();
    }

    public static KeyboardSwitcher getInstance() {
        return sInstance;
    }

    /**
     * Must run before any other instance method that touches mState, mLatinIME or mPrefs. Calling
     * it again creates a fresh KeyboardState and drops the previous shift state.
     */
    public static void init(final LatinIME latinIme, SharedPreferences prefs) {
        sInstance.initInternal(latinIme, prefs);
    }

    private void initInternal(final LatinIME latinIme, SharedPreferences prefs) {
        mLatinIME = latinIme;
        mResources = latinIme.getResources();
        mPrefs = prefs;
        // Assigned before setContextThemeWrapper, which reads the current subtype from it when it
        // builds the first themed context.
        mSubtypeSwitcher = SubtypeSwitcher.getInstance();
        mState = new KeyboardState(this);
        // mThemeContext is still null at this point, so this call always builds the wrapper and
        // clears the keyboard cache.
        setContextThemeWrapper(latinIme, SettingsValues.getKeyboardTheme(latinIme, prefs));
        mInitialized = true;
    }

    public boolean isInitialzied() {
        return mInitialized;
    }

    private void setContextThemeWrapper(Context context, KeyboardTheme keyboardTheme) {
        // Skips the rebuild when the theme is equal and a context already exists. On a change it
        // clears the shared keyboard cache so keyboards styled by the old theme are not reused.
        if (!mKeyboardTheme.equals(keyboardTheme) || mThemeContext == null) {
            mKeyboardTheme = keyboardTheme;
            // Lets the new theme adapt to the current subtype before its style is wrapped into the
            // context.
            mKeyboardTheme.onSubtypeChanged(mSubtypeSwitcher.getCurrentSubtype());
            mThemeContext = new ContextThemeWrapper(context, keyboardTheme.mStyleId);
            KeyboardLayoutSet.clearKeyboardCache();
        }
    }

    public boolean getVisualInsetsCurrentTheme(final Context context) {
        return mKeyboardTheme.mVisualInsets;
    }

    /**
     * Compares the preferred theme, the navigation key setting, the locale and the height
     * adjustments with the last load. It rebuilds the views on a theme or locale change and
     * reloads only the palette on the other changes, then builds a new layout set. mKeyboardView
     * must already exist, because it is dereferenced further down without a check.
     */
    public void loadKeyboard(final EditorInfo editorInfo, final SettingsValues settingsValues) {
        boolean themeChanged = false;
        // Only compared here; mKeyboardTheme itself is replaced later through
        // setContextThemeWrapper, while the views are rebuilt below.
        KeyboardTheme newTheme = SettingsValues.getKeyboardTheme(mLatinIME, mPrefs);
        if (!mKeyboardTheme.equals(newTheme))
            themeChanged = true;

        if (themeChanged)
            this.mLatinIME.getFeedbackManager().onThemeChanged(mLatinIME, newTheme);

        // The same external theme may still need a new typeface after a subtype change, so the
        // subtype is passed on and the typeface is applied again.
        if (!themeChanged && mKeyboardTheme instanceof ExternalKeyboardTheme){
            mKeyboardTheme.onSubtypeChanged(mSubtypeSwitcher.getCurrentSubtype());
            mKeyboardView.applyExternalTypeface((ExternalKeyboardTheme)mKeyboardTheme);
        }

        boolean reloadPalette = false;
        final Resources res = mThemeContext.getResources();
        final int orientation = res.getConfiguration().orientation;

        // Skipped on the first load, when no layout set exists yet to compare against.
        if (mKeyboardLayoutSet != null
            && mKeyboardLayoutSet.isUsingNavigationKeys() != settingsValues.useNavigationKeys(orientation)) {
            reloadPalette = true;
        }

        // False on the first call, while mCurrentLocale is null. After a load with English
        // resources, a resource locale of Vietnamese gives true.
        boolean languageChanged = mCurrentLocale != null && !(res.getConfiguration().locale.equals(mCurrentLocale));

        // Recorded before the rebuild, so the next call compares against the locale of this load.
        mCurrentLocale = res.getConfiguration().locale;

        // For example, the stored portrait value 100 and a settings value of 110 differ, so 110 is
        // stored and reloadPalette becomes true.
        if (settingsValues.mKeyboardPortraitHeightAdjust != mKeyboardPortraitHeightAdjust
            || settingsValues.mKeyboardLandscapeHeightAdjust != mKeyboardLandscapeHeightAdjust) {
            mKeyboardPortraitHeightAdjust = settingsValues.mKeyboardPortraitHeightAdjust;
            mKeyboardLandscapeHeightAdjust = settingsValues.mKeyboardLandscapeHeightAdjust;
            reloadPalette = true;
        }

        // A theme change rebuilds every view in the next block, so the separate palette rebuild
        // and layout notice run only when the theme stays the same.
        if (reloadPalette && !themeChanged){
            if (mEmojiPalettesView != null)
                mEmojiPalettesView.rebuild(mThemeContext);
            mKeyboardView.notifyLayoutChanged();
        }

        if (themeChanged || languageChanged) {
            // The placer view is detached from the old keyboard view before that view is replaced.
            if (mKeyboardView != null)
                mKeyboardView.detachPlacerViewFromRootView();

            // Keyboard has been reloaded. Thus internal variables, which may
            // have changed values, need to be updated.
            PointerTracker.clearTrackers();
            if (mEmojiPalettesView != null)
                mEmojiPalettesView.stop();

            if (mEmojiStripView != null){
                mEmojiStripView.release();
            }

            // A locale change recreates the whole input view through the IME. A theme-only change
            // keeps the input view and refills its keyboard container with the stored hardware
            // acceleration flag.
            if (languageChanged) {
                mLatinIME.setInputView(mLatinIME.onCreateInputView());
            }else{
                addKeyboardInputView(mIsHardwareAcceleratedDrawingEnabled);
            }
            //re-draw keyboard view with new theme
            mLatinIME.onSetInputView(mCurrentInputView);
            mLatinIME.setupKeyboardView(mKeyboardView);

            //check notice event on background thread
            NoticeEventHelper.getInstance(mLatinIME).loadEventsAsync(mLatinIME, new NoticeEventHelper.OnNoticeEventLoaded() {
                @Override
                public void onNoticeLoaded(ArrayList<Notice> noticeEvents) {
                    updateNoticeNotification(noticeEvents);
                }
            });
        }

        // Built with the themed context, so the keyboards pick up the style of the current theme.
        final KeyboardLayoutSet.Builder builder = new KeyboardLayoutSet.Builder(mThemeContext, editorInfo);
        // Portrait uses the portrait adjustment and any other orientation uses the landscape one;
        // with portrait set to 110, the 110 feeds both the height calculation and setOptions.
        final int keyboardMinHeightAdjust = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? mKeyboardPortraitHeightAdjust: mKeyboardLandscapeHeightAdjust;
        final int keyboardWidth = ResourceUtils.getDefaultKeyboardWidth(res);
        final int keyboardHeight = ResourceUtils.getDefaultKeyboardHeight(res, keyboardMinHeightAdjust);

        builder.setKeyboardGeometry(keyboardWidth, keyboardHeight);
        builder.setScreenGeometry(res.getInteger(R.integer.config_device_form_factor), orientation, res.getDisplayMetrics().widthPixels);
        builder.setSubtype(mSubtypeSwitcher.getCurrentSubtype(), settingsValues.has5Row(orientation));
        builder.setOptions(editorInfo, settingsValues, keyboardMinHeightAdjust, mThemeContext, mKeyboardTheme);
        // The proximity threshold comes from the keyboard view's display metrics, which is one
        // reason mKeyboardView must not be null here.
        DisplayMetrics dm=mKeyboardView.getResources().getDisplayMetrics();
        builder.setProximityThreshold(ProximityInfo.calculateThreshold(dm));
        mKeyboardLayoutSet = builder.build();
        if (mKeyboardLayoutSet != null) {
            // forceTheme is applied to the new layout set so its keyboards use the current theme.
            mKeyboardLayoutSet.forceTheme(mKeyboardTheme);
        }
        try {
            // KeyboardState now calls back into the set methods, which fetch keyboards from the
            // new layout set. A KeyboardLayoutSetException raised while building them is logged
            // with its keyboard id and not rethrown.
            mState.onLoadKeyboard(mResources
                    .getString(R.string.layout_switch_back_symbols));
        } catch (KeyboardLayoutSet.KeyboardLayoutSetException e) {
            Log.w(TAG, "loading keyboard failed: " + e.mKeyboardId,
                    e.getCause());
        }
    }
    /**
     * State is saved only while a keyboard, the emoji palette or an add-on is showing.
     */
    public void saveKeyboardState() {
        if (getKeyboard() != null || isShowingEmojiPalettes() || isShowingAddon()) {
            mState.onSaveKeyboardState();
        }
    }

    /**
     * Cleared so the next input session starts without the auto-correction indicator until
     * onAutoCorrectionStateChanged reports it again.
     */
    public void onFinishInputView() {
        mIsAutoCorrectionActive = false;
    }

    public void onHideWindow() {
        mIsAutoCorrectionActive = false;
    }

    /**
     * Shows the main frame, which hides and stops the emoji palette, then installs the keyboard
     * and updates the top padding, the emoji strip, key previews, the auto-correction indicator
     * and the shortcut key. Finally it starts the language display on the space bar and notifies
     * listeners.
     */
    private void setKeyboard(final Keyboard keyboard) {
        setMainKeyboardFrame();
        final MainKeyboardView keyboardView = mKeyboardView;
        final Keyboard oldKeyboard = keyboardView.getKeyboard();
        keyboardView.setKeyboard(keyboard);
        mCurrentInputView.setKeyboardGeometry(keyboard.mTopPadding);
        mEmojiStripView.applyKeyboardParams(keyboard);

        keyboardView.setKeyPreviewPopupEnabled(
                SettingsValues.isKeyPreviewPopupEnabled(mPrefs, mResources),
                SettingsValues.getKeyPreviewPopupDismissDelay(mPrefs, mResources));
        keyboardView.updateAutoCorrectionState(mIsAutoCorrectionActive);
        keyboardView.updateShortcutKey(mSubtypeSwitcher.isShortcutImeReady());
        // True for the first keyboard (no old keyboard) or when the locale differs, for example
        // when switching from an English to a Vietnamese layout set; a shift change within one
        // locale gives false.
        final boolean localeChanged = (oldKeyboard == null) || !keyboard.mId.mLocale.equals(oldKeyboard.mId.mLocale);
        final boolean needsToDisplayLanguage = mSubtypeSwitcher.needsToDisplayLanguage(keyboard.mId.mLocale);
        keyboardView.startDisplayLanguageOnSpacebar(localeChanged, needsToDisplayLanguage);
        notifyKeyboardChange(mKeyboardID);
    }

    public Keyboard getKeyboard() {
        if (mKeyboardView != null) {
            return mKeyboardView.getKeyboard();
        }
        return null;
    }

    /**
     * Uses the same guard as requestUpdatingShiftState: the auto-caps state reaches KeyboardState
     * unless a gspot keys panel is showing.
     */
    public void updateShiftState() {
        final MainKeyboardView keyboardView = getMainKeyboardView();
        if (keyboardView == null || !keyboardView.isShowingGspotKeysPanel()){
            // Switch shift state only if gspot keys are not showing, or focusing on mainkeys row
            mState.onUpdateShiftState(mLatinIME.getCurrentAutoCapsState());
        }
    }

    public void resetKeyboardStateToAlphabet() {
        mState.onResetKeyboardStateToAlphabet();
    }

    public void onPressKey(final int code) {
        // The symbols switch key gets no haptic or audio feedback here, and neither does any key
        // pressed during sliding input or before a keyboard view exists.
        if (isVibrateAndSoundFeedbackRequired() && code != Keyboard.CODE_SWITCH_ALPHA_SYMBOL) {
            mLatinIME.hapticAndAudioFeedback(code);
        }
        // KeyboardState is told whether exactly one pointer is down and what the current auto-caps
        // state is, so it can decide shift and momentary switch behaviour.
        mState.onPressKey(code, isSinglePointer(), mLatinIME.getCurrentAutoCapsState());
    }

    public void onReleaseKey(final int code, final boolean withSliding) {
        // Released keys go to KeyboardState without extra checks.
        mState.onReleaseKey(code, withSliding);
    }

    public void onCancelInput() {
        mState.onCancelInput(isSinglePointer());
    }

    @Override
    public void setKeyboard() {
        switch (mKeyboardID) {
            case KeyboardId.ELEMENT_ALPHABET:
                setAlphabetKeyboard();
                break;
            case KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED:
                setAlphabetManualShiftedKeyboard();
                break;
            case KeyboardId.ELEMENT_ALPHABET_AUTOMATIC_SHIFTED:
                setAlphabetAutomaticShiftedKeyboard();
                break;
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCKED:
                setAlphabetShiftLockedKeyboard();
                break;
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED:
                setAlphabetShiftLockShiftedKeyboard();
                break;
            default:
                break;
        }
        notifyKeyboardChange(mKeyboardID);
    }

    @Override
    public void setAlphabetKeyboard() {
        // mKeyboardID is written before setKeyboard, because notifyKeyboardChange inside it reads
        // the value.
        mKeyboardID = KeyboardId.ELEMENT_ALPHABET;
        setKeyboard(mKeyboardLayoutSet.getKeyboard(KeyboardId.ELEMENT_ALPHABET));
    }

    @Override
    public void setAlphabetManualShiftedKeyboard() {
        mKeyboardID = KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED;
        setKeyboard(mKeyboardLayoutSet.getKeyboard(
                KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED));
    }

    @Override
    public void setAlphabetAutomaticShiftedKeyboard() {
        mKeyboardID = KeyboardId.ELEMENT_ALPHABET_AUTOMATIC_SHIFTED;
        setKeyboard(mKeyboardLayoutSet.getKeyboard(
                KeyboardId.ELEMENT_ALPHABET_AUTOMATIC_SHIFTED));
    }

    @Override
    public void setAlphabetShiftLockedKeyboard() {
        mKeyboardID = KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCKED;
        setKeyboard(mKeyboardLayoutSet.getKeyboard(
                KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCKED));
    }

    @Override
    public void setAlphabetShiftLockShiftedKeyboard() {
        mKeyboardID = KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED;
        setKeyboard(mKeyboardLayoutSet.getKeyboard(
                KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED));
    }

    @Override
    public void setSymbolsKeyboard() {
        setKeyboard(mKeyboardLayoutSet.getKeyboard(KeyboardId.ELEMENT_SYMBOLS));
    }

    /**
     * The palette is stopped as well as hidden each time a main keyboard is set.
     */
    private void setMainKeyboardFrame() {
        mMainKeyboardFrame.setVisibility(View.VISIBLE);
        if (mEmojiPalettesView != null) {
            mEmojiPalettesView.setVisibility(View.GONE);
            mEmojiPalettesView.stop();
        }
    }


    @Override
    public void setEmojiKeyboard() {
        initEmojiIfNeeded();
        mMainKeyboardFrame.setVisibility(View.GONE);
        mEmojiPalettesView.start(mLatinIME.getCurrentInputEditorInfo());
        mEmojiPalettesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setAddon() {
        mCurrentInputView.resumeAddon();
    }

    @Override
    public void removeAddon() {
        if (isShowingAddon())
            mCurrentInputView.removeAddOn();
    }

    @Override
    public void setSymbolsShiftedKeyboard() {
        setKeyboard(mKeyboardLayoutSet.getKeyboard(KeyboardId.ELEMENT_SYMBOLS_SHIFTED));
    }

    @Override
    public void requestUpdatingShiftState() {
        final MainKeyboardView keyboardView = getMainKeyboardView();
        if (keyboardView == null || !keyboardView.isShowingGspotKeysPanel()){
            //if g-spot keys are not showing, or focusing on mainkeys row
            mState.onUpdateShiftState(mLatinIME.getCurrentAutoCapsState());
        }
    }

    @Override
    public void startDoubleTapTimer() {
        final MainKeyboardView keyboardView = getMainKeyboardView();
        if (keyboardView != null) {
            final PointerTracker.TimerProxy timerProxy = keyboardView.getTimerProxy();
            timerProxy.startDoubleTapTimer();
        }
    }

    @Override
    public void cancelDoubleTapTimer() {
        final MainKeyboardView keyboardView = getMainKeyboardView();
        if (keyboardView != null) {
            final PointerTracker.TimerProxy timerProxy = keyboardView.getTimerProxy();
            timerProxy.cancelDoubleTapTimer();
        }
    }

    @Override
    public boolean isInDoubleTapTimeout() {
        final MainKeyboardView keyboardView = getMainKeyboardView();
        return keyboardView != null && keyboardView.getTimerProxy().isInDoubleTapTimeout();
    }

    @Override
    public void startLongPressTimer(final int code) {
        final MainKeyboardView keyboardView = getMainKeyboardView();
        if (keyboardView != null) {
            final PointerTracker.TimerProxy timerProxy = keyboardView.getTimerProxy();
            timerProxy.startLongPressTimer(code);
        }
    }

    @Override
    public void cancelLongPressTimer() {
        final MainKeyboardView keyboardView = getMainKeyboardView();
        if (keyboardView != null) {
            final PointerTracker.TimerProxy timerProxy = keyboardView.getTimerProxy();
            timerProxy.cancelLongPressTimer();
        }
    }

    @Override
    public void hapticAndAudioFeedback(final int code) {
        mLatinIME.hapticAndAudioFeedback(code);
    }

    public void onLongPressTimeout(final int code) {
        mState.onLongPressTimeout(code);
    }

    public boolean isInMomentarySwitchState() {
        return mState.isInMomentarySwitchState();
    }

    /**
     * False with no view or during sliding key input, so onPressKey gives no feedback in those
     * cases.
     */
    private boolean isVibrateAndSoundFeedbackRequired() {
        return mKeyboardView != null && !mKeyboardView.isInSlidingKeyInput();
    }

    /**
     * False when no view exists; otherwise true only when the view reports exactly one pointer.
     */
    private boolean isSinglePointer() {
        return mKeyboardView != null && mKeyboardView.getPointerCount() == 1;
    }

    public void onCodeInput(final int code) {
        mState.onCodeInput(code, isSinglePointer(), mLatinIME.getCurrentAutoCapsState());
    }

    /**
     * isShown also requires every ancestor view to be visible, so a hidden main frame makes this
     * false.
     */
    private boolean isShowingMainKeyboard() {
        return mKeyboardView != null && mKeyboardView.isShown();
    }

    public boolean isShowingEmojiPalettes() {
        return mEmojiPalettesView != null && mEmojiPalettesView.getVisibility() == View.VISIBLE;
    }

    public MainKeyboardView getMainKeyboardView() {
        return mKeyboardView;
    }

    public EmojiViewInterface getEmojiPalettesView() {
        return mEmojiPalettesView;
    }

    /**
     * Stops ongoing events and releases resources, but keeps the view references, so the same
     * views are used again on the next load.
     */
    public void deallocateMemory() {
        if (mKeyboardView != null) {
            mKeyboardView.cancelAllOngoingEvents();
            mKeyboardView.deallocateMemory();
        }
        if (mEmojiPalettesView != null) {
            mEmojiPalettesView.stop();
        }
        if (mEmojiStripView != null){
            mEmojiStripView.release();
        }
    }

    public boolean isShowingMainKeyboardOrEmojiPalettes() {
        return isShowingMainKeyboard() || isShowingEmojiPalettes();
    }

    public boolean isShowingAddon() {
        return mCurrentInputView != null && mCurrentInputView.isShowingAddon();
    }

    public void removeAddonIfExists() {
        if (isShowingAddon())
            mCurrentInputView.removeAddOn();
    }

    /**
     * Hides nothing directly. It resets KeyboardState to alphabet, and the palette is hidden by
     * setMainKeyboardFrame when the resulting keyboard is set.
     */
    public void closeEmojiIfShowing() {
        if (isShowingEmojiPalettes())
            mState.onResetKeyboardStateToAlphabet();
    }

    /**
     * Requires an input view; the input view opens the emoji palette itself.
     */
    public void openEmoji() {
        if (!isShowingEmojiPalettes())
            mCurrentInputView.openEmoji();
    }

    public boolean isUsingEmailKeyboardMode() {
        return getKeyboardMode() == KeyboardId.MODE_EMAIL;
    }

    /**
     * Returns 0 until the first loadKeyboard has built a layout set.
     */
    public int getKeyboardMode() {
        return mKeyboardLayoutSet == null ? 0 : mKeyboardLayoutSet.getKeyboardMode();
    }

    @SuppressLint("InflateParams")
    public View onCreateInputView(boolean isHardwareAcceleratedDrawingEnabled) {
        if (mKeyboardView != null)
            mKeyboardView.closing();
        if (mEmojiPalettesView != null) {
            mEmojiPalettesView.stop();
            mEmojiPalettesView = null;
        }
        if (mEmojiStripView != null){
            mEmojiStripView.release();
        }

        final KeyboardTheme keyboardTheme = SettingsValues.getKeyboardTheme(mLatinIME, mPrefs);
        setContextThemeWrapper(mLatinIME, keyboardTheme);

        // Stored so that a later theme-only rebuild in loadKeyboard uses the same flag as this
        // call.
        mIsHardwareAcceleratedDrawingEnabled = isHardwareAcceleratedDrawingEnabled;
        // Inflated without a parent; the returned view is given to the caller to attach.
        mCurrentInputView = (InputView) LayoutInflater.from(mThemeContext).inflate(R.layout.input_view, null);
        addKeyboardInputView(isHardwareAcceleratedDrawingEnabled);

        return mCurrentInputView;
    }

    /**
     * Requires mCurrentInputView. It refills only the keyboard container and re-resolves the
     * keyboard view, main frame and emoji strip from the new content.
     */
    private void addKeyboardInputView(boolean isHardwareAcceleratedDrawingEnabled){
        if (mKeyboardView != null)
            mKeyboardView.closing();
        if (mEmojiPalettesView != null) {
            mEmojiPalettesView.stop();
            // The input view is kept on a theme change, so the old palette leaves its container
            // before initEmojiIfNeeded adds the new one.
            ((ViewGroup) mCurrentInputView.findViewById(R.id.layout_emoji_keyboard_container))
                    .removeView((View) mEmojiPalettesView);
            mEmojiPalettesView = null;
        }
        if (mEmojiStripView != null){
            mEmojiStripView.release();
        }

        final KeyboardTheme keyboardTheme = SettingsValues.getKeyboardTheme(mLatinIME, mPrefs);
        setContextThemeWrapper(mLatinIME, keyboardTheme);

        final ViewGroup keyboardContainer = (ViewGroup) mCurrentInputView.findViewById(R.id.layout_keyboard_container);

        // Keep the old height while the views are replaced, then let it wrap the new content.
        if (keyboardContainer.getChildCount() > 0){
            // For example, a container 600 pixels high stays at 600 while its children are
            // replaced; the posted runnable later switches it back to WRAP_CONTENT on the UI
            // thread.
            keyboardContainer.getLayoutParams().height = keyboardContainer.getHeight();
            keyboardContainer.removeAllViews();
            keyboardContainer.post(new Runnable() {
                @Override
                public void run() {
                    keyboardContainer.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            });
        }

        // Inflated directly into the container with the themed context, so the new views carry the
        // current theme style.
        LayoutInflater.from(mThemeContext).inflate(R.layout.input_view_keyboard, keyboardContainer);

        mMainKeyboardFrame = mCurrentInputView.findViewById(R.id.main_keyboard_frame);
        mKeyboardView = (MainKeyboardView) mCurrentInputView.findViewById(R.id.keyboard_view);
        // The input view is given to the keyboard view as its dimming callback.
        mKeyboardView.setDimmingCallback(mCurrentInputView);
        mEmojiStripView = (EmojiStripView) mCurrentInputView.findViewById(R.id.emoji_strip_view);
        mEmojiStripView.setFeedbackManager(mLatinIME);

        // A hardware layer is requested only when the flag is set; otherwise the view's default
        // layer type stays.
        if (isHardwareAcceleratedDrawingEnabled)
            mKeyboardView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mKeyboardView.setKeyboardActionListener(mLatinIME);
        // The accessibility proxy is repointed at the new keyboard view, since the old one was
        // removed from the container.
        AccessibleKeyboardViewProxy.getInstance().setView(mKeyboardView);

        // External themes are applied in code to the keyboard view and the emoji strip; built-in
        // themes come only from the style of mThemeContext.
        if (keyboardTheme instanceof ExternalKeyboardTheme) {
            mKeyboardView.applyExternalTheme((ExternalKeyboardTheme) keyboardTheme);
            mEmojiStripView.applyTheme((ExternalKeyboardTheme) keyboardTheme);
        }
        // Runs after the keyboard views are in place, so the input view can use them.
        getCurrentInputView().onKeyboardViewAdded();
        final SuggestionStripView suggestionStripView = (SuggestionStripView) mCurrentInputView.findViewById(R.id.suggestion_strip_view);
        suggestionStripView.updateButtonTheme(keyboardTheme);
    }


    /**
     * Builds the palette at most once per set of views, adds it to its container with full width
     * and wrapped height, and makes the container visible.
     */
    private void initEmojiIfNeeded() {
        if (mEmojiPalettesView == null) {
            mEmojiPalettesView = mLatinIME.onCreateEmojiView(mThemeContext);
            mEmojiPalettesView.setKeyboardActionListener(mLatinIME);

            ViewGroup emojiKeyboardContainer = (ViewGroup) mCurrentInputView.findViewById(R.id.layout_emoji_keyboard_container);
            emojiKeyboardContainer.setVisibility(View.VISIBLE);
            emojiKeyboardContainer.addView((View) mEmojiPalettesView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // External themes are applied to the palette in code, just as for the keyboard view.
            if (mKeyboardTheme instanceof ExternalKeyboardTheme) {
                mEmojiPalettesView.applyExternalTheme((ExternalKeyboardTheme) mKeyboardTheme);
            }
        }
    }

    //update visual if use externalkeyboardtheme
    public void applyExternalVisuals(SuggestionStripView mSuggestionStripView) {
        // Stays null for built-in themes, and the suggestion strip is updated with that null.
        ExternalKeyboardTheme externalTheme = null;
        if(mKeyboardTheme instanceof ExternalKeyboardTheme) {
            externalTheme = (ExternalKeyboardTheme)mKeyboardTheme;
        }

        mSuggestionStripView.updateSuggestionStripView(externalTheme);
    }
    public InputView getCurrentInputView() {
        return mCurrentInputView;
    }

    public void onNetworkStateChanged() {
        // Without a keyboard view there is no shortcut key to update.
        if (mKeyboardView != null) {
            mKeyboardView.updateShortcutKey(
                    mSubtypeSwitcher.isShortcutImeReady());
        }
    }

    public void onAutoCorrectionStateChanged(final boolean isAutoCorrection) {
        // The view is touched only when the value actually changes; the stored value is still
        // updated when no view exists, so setKeyboard can apply it later.
        if (mIsAutoCorrectionActive != isAutoCorrection) {
            mIsAutoCorrectionActive = isAutoCorrection;
            if (mKeyboardView != null) {
                mKeyboardView.updateAutoCorrectionState(isAutoCorrection);
            }
        }
    }

    public int getKeyboardShiftMode() {
        // Maps the current element to 0, 1, 3 or 5. Both shift-locked elements give 3, while
        // symbols keyboards and the no-keyboard case give 0.
        final Keyboard currentKeyboard = getKeyboard();
        if (currentKeyboard == null) {
            return 0;
        }
        switch (currentKeyboard.mId.mElementId) {
            case KeyboardId.ELEMENT_ALPHABET_AUTOMATIC_SHIFTED:
                return 5;
            case KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED:
                return 1;
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCKED:
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED:
                return 3;
            case KeyboardId.ELEMENT_ALPHABET:
            default:
                return 0;
        }
    }

    public boolean isInAlphabetMode() {
        return mState.isInAlphabetMode();
    }

    public void updateSubtype(InputMethodSubtype inputMethodSubtype) {
        // Updates only the theme's subtype and does not reload any keyboard.
        mKeyboardTheme.onSubtypeChanged(inputMethodSubtype);
    }

    public KeyboardTheme getCurrentTheme(){
        return mKeyboardTheme;
    }

    public void updateNoticeNotification(ArrayList<Notice> events) {
        // Needs mCurrentInputView and its notice button; the async notice callback in loadKeyboard
        // calls this method.
        NoticeIconImageButton btOpenWarning = (NoticeIconImageButton)mCurrentInputView.findViewById(R.id.btn_open_warning);
        btOpenWarning.updateNoticeEvent(events);
    }

    public boolean isEmojiStripVisible() {
        // False before any keyboard container has been filled.
        return mEmojiStripView != null && mEmojiStripView.getVisibility() == View.VISIBLE;
    }

    public EmojiStripView getEmojiStripView() {
        return mEmojiStripView;
    }
}
