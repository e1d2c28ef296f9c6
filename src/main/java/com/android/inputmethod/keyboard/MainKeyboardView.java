/*
 * Turns touches on a keyboard into key events and runs the popups that grow out of them.
 * onTouchEvent first gives each event to the theme's touch effect, then processMotionEvent sends
 * every pointer to a PointerTracker. The G-spot panel gets the finger that opened it, the more
 * keys panel gets the finger that long-pressed its key (in panel coordinates), and this view gets
 * the rest. KeyTimerHandler posts delayed messages on the main looper for key repeat, long press
 * and the space bar language fade. A long press message calls onLongPress, which opens a more keys
 * panel taken from a cache keyed by the parent key. The fields mMoreKeysPanel,
 * mMoreKeysPanelPointerTrackerId, mGspotNavigationView and mGspotPointerId are shared between the
 * open and dismiss methods and the touch routing, so any change to one side must keep the other in
 * step. Touches are ignored until setKeyboard has given the view a keyboard, and closing() or
 * closeExceptNavigation() tear the popups and timers down.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.android.inputmethod.keyboard.internal.KeyDrawParams;
import com.android.inputmethod.keyboard.internal.PreviewPlacerView;
import com.quadeno.customviews.SimpleShowCaseView;
import com.quadeno.inputmethod.drawable.animated.AnimatedDrawable;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;

import java.util.Locale;
import java.util.WeakHashMap;

/**
 * The keyboard view of the input view: it hands each touch through its {@link KeyDetector} to a
 * {@link PointerTracker} per finger, which calls the {@link KeyboardActionListener}. It runs the
 * key timers (repeat, long press, double tap), opens the more keys panel of a long-pressed key,
 * the navigation keys panel and the G-spot panel (slide on the space bar to move the cursor),
 * shows the language on the space bar, the G-spot tip, the gesture's floating preview text and
 * the theme's touch effect.
 */
public class MainKeyboardView extends KeyboardView implements PointerTracker.KeyEventHandler,
        PointerTracker.DrawingProxy, MoreKeysPanel.Controller,
        LatinIME.OnSuggestionVisibilityChangedListener {
    /** Listener for {@link KeyboardActionListener}. */
    private KeyboardActionListener mListener = KeyboardActionListener.EMPTY_LISTENER;

    // Stuff to draw language name on spacebar.
    private Key mSpaceKey;
    /**
     * Text size of the language name as a fraction of the space key height, 1.0 when unset; a
     * ratio of 0.4 on a 60 px key gives 24 px text.
     */
    private final float mSpacebarTextRatio;
    /**
     * The alpha byte of each text colour is scaled by mLanguageOnSpacebarAlpha when drawing, so a
     * half-transparent colour stays half as visible at every stage.
     */
    private final int mSpacebarTextColor;
    private final int mSpacebarTextShadowColor;
    /**
     * Alpha the language name keeps after its fade, 0 to 255, fully opaque when unset.
     */
    private final int mLanguageOnSpacebarFinalAlpha;
    /**
     * Milliseconds the name stays fully opaque after a language change; 0 or less skips that stage
     * and the name goes straight to the final alpha.
     */
    private final int mLanguageOnSpacebarFadeoutDelay;
    /**
     * Set by startDisplayLanguageOnSpacebar; drawSpacebar draws the name only while this is true
     * and the space key has no label of its own.
     */
    private boolean mNeedsToDisplayLanguage;
    /**
     * Current alpha of the language name, 255 until the fade timer sets the final value.
     */
    private int mLanguageOnSpacebarAlpha = 255;

    // Stuff to draw the auto-correction light and the shortcut key.
    private final boolean mAutoCorrectionSpacebarLedEnabled;
    /**
     * May be null; the light is then never drawn even when turned on.
     */
    private final Drawable mAutoCorrectionSpacebarLedIcon;
    private boolean mAutoCorrectionSpacebarLedOn;
    /**
     * Last availability passed to updateShortcutKey, kept even when no keyboard is set yet.
     */
    private boolean mIsShortcutImeReady = true;
    private boolean mHasMainDictionary;

    // Stuff to handle touches.
    private final KeyDetector mKeyDetector;
    /**
     * Pointer count of the last event processed, returned by getPointerCount; starts at 1 before
     * any touch.
     */
    private int mOldPointerCount = 1;
    /**
     * When true the panel is placed at the finger's last x; otherwise it is centred on the parent
     * key.
     */
    private final boolean mShowMoreKeysKeyboardAtTouchedPoint;

    // More keys panel (long press), navigation keys and G-spot panels.
    private final int mMoreKeysLayout;
    /**
     * Layout resources read from the theme attributes, each with a built-in default.
     */
    private final int mNavigationKeysLayout;
    private final int mGspotNavigationLayout;
    /**
     * Panels built for a parent key, reused on the next long press of that key. Weak keys let
     * entries go once the key is no longer referenced. The cache is cleared whenever the keyboard,
     * its size or the view's life ends, so a panel built for an old layout is not shown again.
     */
    private final WeakHashMap<Key, MoreKeysPanel> mMoreKeysPanelCache = new WeakHashMap<>();
    /**
     * One popup window, made on first use, hosts whichever more keys panel is open.
     */
    private PopupWindow mMoreKeysWindow;
    /**
     * Non-null exactly while a more keys panel is open; touch routing, isInSlidingKeyInput and
     * mayStartGspot all test it.
     */
    private MoreKeysPanel mMoreKeysPanel;
    /**
     * Pointer id of the finger that opened the panel, -1 when none; events of this id go to the
     * panel instead of this view.
     */
    private int mMoreKeysPanelPointerTrackerId = -1;
    private PopupWindow mNavigationWindow;
    private PopupWindow mGspotWindow;
    /**
     * Non-null while the G-spot panel is open; together with mGspotPointerId it decides which
     * finger's events go to the panel.
     */
    private GspotNavigationView mGspotNavigationView;
    private int mGspotPointerId = -1;
    /**
     * x of the most recent down or pointer-down, whichever finger made it; mayStartGspot measures
     * the sideways slide from here.
     */
    private int mGspotDownX;
    /**
     * Set by markToRequestLoadKeyboardAfterUsingNavigationSpot and cleared when
     * closeGspotNavigationPanel acts on it.
     */
    private boolean mRequestLoadKeyboardAfterUsingNavigationSpot;
    // Size of the keyboard the G-spot panel covers, as it showed.
    int mGspotNavigationWidth;
    int mGspotNavigationHeight;

    // G-spot tip and gesture preview.
    private PopupWindow mShowCaseWindow;
    /**
     * Set by setGesturePreviewMode; showGestureFloatingPreviewText does nothing while it is false.
     */
    private boolean mDrawsGestureFloatingPreviewText;

    // Touch effect of the theme.
    private AnimatedDrawable mAnimatedDrawable;

    /**
     * One paint shared by every space bar draw; typeface, size, colour and alpha are set again on
     * each use.
     */
    private final Paint mSpacebarPaint = new Paint();
    private final KeyTimerHandler mKeyTimerHandler;

    /**
     * The timers of the keys: repeat, long press (of a pointer's key, or of a code for the
     * keyboard state), double tap and typing state, and the language fade on the space bar.
     */
    private static final class KeyTimerHandler extends Handler implements PointerTracker.TimerProxy {
        /**
         * Double tap and typing state messages do nothing when handled; only whether one is still
         * pending matters, read through hasMessages.
         */
        private static final int MSG_REPEAT_KEY = 1;
        private static final int MSG_LONGPRESS_KEY = 2;
        private static final int MSG_LONGPRESS_CODE = 3;
        private static final int MSG_DOUBLE_TAP = 4;
        private static final int MSG_TYPING_STATE_EXPIRED = 5;
        private static final int MSG_FADE_LANGUAGE_ON_SPACEBAR = 6;

        /**
         * View that long press and language fade messages call back into.
         */
        private final MainKeyboardView mOuter;
        /**
         * Timeouts in milliseconds from the view's attributes, each 0 when unset; a long press
         * timeout of 0 turns long press of keys off.
         */
        private final int mKeyRepeatStartTimeout;
        private final int mKeyRepeatInterval;
        private final int mLongPressKeyTimeout;
        private final int mLongPressShiftKeyTimeout;
        private final int mIgnoreAltCodeKeyTimeout;

        /**
         * Reads every timeout at construction, so the attribute array must still be open when this
         * runs.
         */
        KeyTimerHandler(final MainKeyboardView outer, final TypedArray mainKeyboardViewAttr) {
            // Bound to the main looper so every timer callback runs on the thread that owns the
            // view.
            super(Looper.getMainLooper());
            mOuter = outer;
            mKeyRepeatStartTimeout = mainKeyboardViewAttr.getInt(
                    R.styleable.MainKeyboardView_keyRepeatStartTimeout, 0);
            mKeyRepeatInterval = mainKeyboardViewAttr.getInt(
                    R.styleable.MainKeyboardView_keyRepeatInterval, 0);
            mLongPressKeyTimeout = mainKeyboardViewAttr.getInt(
                    R.styleable.MainKeyboardView_longPressKeyTimeout, 0);
            mLongPressShiftKeyTimeout = mainKeyboardViewAttr.getInt(
                    R.styleable.MainKeyboardView_longPressShiftKeyTimeout, 0);
            mIgnoreAltCodeKeyTimeout = mainKeyboardViewAttr.getInt(
                    R.styleable.MainKeyboardView_ignoreAltCodeKeyTimeout, 0);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Only the repeat and long-press-key messages carry a tracker; for the others obj is
            // null and the cast leaves tracker null.
            final PointerTracker tracker = (PointerTracker) msg.obj;
            switch (msg.what) {
            case MSG_REPEAT_KEY:
                // The key fires, then the next repeat is queued at the repeat interval. With a
                // start timeout of 400 and an interval of 50 the key repeats at 400, 450, 500 ms
                // and so on until cancelKeyRepeatTimer.
                tracker.onRepeatKey(tracker.getKey());
                startKeyRepeatTimer(mKeyRepeatInterval, tracker);
                break;
            case MSG_LONGPRESS_KEY:
                mOuter.onLongPress(tracker);
                break;
            case MSG_LONGPRESS_CODE:
                // The key code travels in arg1, set by startLongPressTimer(int).
                KeyboardSwitcher.getInstance().onLongPressTimeout(msg.arg1);
                break;
            case MSG_FADE_LANGUAGE_ON_SPACEBAR:
                mOuter.fadeLanguageOnSpacebar();
                break;
            }
        }

        /**
         * Shared by the first repeat (start timeout) and every later one (interval).
         */
        private void startKeyRepeatTimer(final long delay, final PointerTracker tracker) {
            sendMessageDelayed(obtainMessage(MSG_REPEAT_KEY, tracker), delay);
        }

        @Override
        public void startKeyRepeatTimer(final PointerTracker tracker) {
            startKeyRepeatTimer(mKeyRepeatStartTimeout, tracker);
        }

        public void cancelKeyRepeatTimer() {
            removeMessages(MSG_REPEAT_KEY);
        }

        @Override
        public void startLongPressTimer(final PointerTracker tracker) {
            // Cancelling first keeps at most one long press pending, of either kind.
            cancelLongPressTimer();
            // No timer when there is no tracker or long press is turned off.
            if (tracker != null && mLongPressKeyTimeout > 0) {
                // In a momentary switch (symbols held down) the long press waits longer.
                final int delay = KeyboardSwitcher.getInstance().isInitialzied()
                        && KeyboardSwitcher.getInstance().isInMomentarySwitchState()
                        ? mLongPressKeyTimeout * 3 : mLongPressKeyTimeout;
                // In a momentary switch a timeout of 400 becomes 1200 ms.
                sendMessageDelayed(obtainMessage(MSG_LONGPRESS_KEY, tracker), delay);
            }
        }

        @Override
        public void startLongPressTimer(final int code) {
            cancelLongPressTimer();
            // The shift key has its own timeout; for shift with a shift timeout of 0 no message is
            // queued and long press of shift is off.
            final int delay = code == Keyboard.CODE_SHIFT ? mLongPressShiftKeyTimeout
                    : mLongPressKeyTimeout;
            if (delay > 0) {
                sendMessageDelayed(obtainMessage(MSG_LONGPRESS_CODE, code, 0), delay);
            }
        }

        @Override
        public void cancelLongPressTimer() {
            // Both kinds go together, so starting a long press of either kind drops a pending one
            // of the other.
            removeMessages(MSG_LONGPRESS_KEY);
            removeMessages(MSG_LONGPRESS_CODE);
        }

        @Override
        public void startTypingStateTimer() {
            // Restarting pushes the expiry back, so typing state lasts until
            // mIgnoreAltCodeKeyTimeout after the latest key.
            removeMessages(MSG_TYPING_STATE_EXPIRED);
            sendMessageDelayed(obtainMessage(MSG_TYPING_STATE_EXPIRED), mIgnoreAltCodeKeyTimeout);
        }

        @Override
        public boolean isTypingState() {
            return hasMessages(MSG_TYPING_STATE_EXPIRED);
        }

        @Override
        public void startDoubleTapTimer() {
            // Uses the system's double tap timeout; isInDoubleTapTimeout stays true until it
            // elapses or is cancelled.
            sendMessageDelayed(obtainMessage(MSG_DOUBLE_TAP),
                    ViewConfiguration.getDoubleTapTimeout());
        }

        @Override
        public void cancelDoubleTapTimer() {
            removeMessages(MSG_DOUBLE_TAP);
        }

        @Override
        public boolean isInDoubleTapTimeout() {
            return hasMessages(MSG_DOUBLE_TAP);
        }

        @Override
        public void cancelKeyTimers() {
            // Leaves typing state, double tap and the language fade pending.
            cancelKeyRepeatTimer();
            cancelLongPressTimer();
        }

        void startFadeLanguageOnSpacebarTimer(final int delay) {
            // Only one fade is ever pending; a new request restarts the delay.
            removeMessages(MSG_FADE_LANGUAGE_ON_SPACEBAR);
            sendMessageDelayed(obtainMessage(MSG_FADE_LANGUAGE_ON_SPACEBAR), delay);
        }

        public void cancelAllMessages() {
            // Clears repeat, long press, typing state and fade; the double tap message is left to
            // expire by itself.
            cancelKeyTimers();
            removeMessages(MSG_TYPING_STATE_EXPIRED);
            removeMessages(MSG_FADE_LANGUAGE_ON_SPACEBAR);
        }
    }

    public MainKeyboardView(final Context context, final AttributeSet attrs) {
        // Uses the theme's mainKeyboardViewStyle as the default style.
        this(context, attrs, R.attr.mainKeyboardViewStyle);
    }

    public MainKeyboardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.MainKeyboardView, defStyle, R.style.MainKeyboardView);
        mAutoCorrectionSpacebarLedEnabled = a.getBoolean(
                R.styleable.MainKeyboardView_autoCorrectionSpacebarLedEnabled, false);
        mAutoCorrectionSpacebarLedIcon = a.getDrawable(
                R.styleable.MainKeyboardView_autoCorrectionSpacebarLedIcon);
        // With base and pbase both 1, a theme value such as 40% gives 0.4.
        mSpacebarTextRatio = a.getFraction(R.styleable.MainKeyboardView_spacebarTextRatio,
                1, 1, 1.0f);
        mSpacebarTextColor = a.getColor(R.styleable.MainKeyboardView_spacebarTextColor, 0);
        mSpacebarTextShadowColor = a.getColor(
                R.styleable.MainKeyboardView_spacebarTextShadowColor, 0);
        mLanguageOnSpacebarFinalAlpha = a.getInt(
                R.styleable.MainKeyboardView_languageOnSpacebarFinalAlpha, 255);
        mLanguageOnSpacebarFadeoutDelay = a.getInt(
                R.styleable.MainKeyboardView_languageOnSpacebarFadeoutDelay, 0);

        final float keyHysteresisDistance = a.getDimension(
                R.styleable.MainKeyboardView_keyHysteresisDistance, 0);
        final float keyHysteresisDistanceForSlidingModifier = a.getDimension(
                R.styleable.MainKeyboardView_keyHysteresisDistanceForSlidingModifier, 0);
        // The two hysteresis distances are handed to the key detector that maps touch points to
        // keys.
        mKeyDetector = new KeyDetector(keyHysteresisDistance,
                keyHysteresisDistanceForSlidingModifier);
        mShowMoreKeysKeyboardAtTouchedPoint = a.getBoolean(
                R.styleable.MainKeyboardView_showMoreKeysKeyboardAtTouchedPoint, false);
        mMoreKeysLayout = a.getResourceId(R.styleable.MainKeyboardView_moreKeysLayout,
                R.layout.more_keys_keyboard);
        mNavigationKeysLayout = a.getResourceId(R.styleable.MainKeyboardView_navigationKeysLayout,
                R.layout.navigation_keys_keyboard);
        mGspotNavigationLayout = a.getResourceId(
                R.styleable.MainKeyboardView_gspotNavigationLayout,
                R.layout.gspot_navigation_keys_keyboard);
        // The handler and PointerTracker read their values from the same array, so both must run
        // before a.recycle().
        mKeyTimerHandler = new KeyTimerHandler(this, a);
        PointerTracker.setParameters(a);
        a.recycle();

        // Centre alignment lets drawSpacebar pass width / 2 as x and have the name centred on the
        // key.
        mSpacebarPaint.setAntiAlias(true);
        mSpacebarPaint.setTextAlign(Align.CENTER);
    }

    /**
     * Attaches a keyboard to this view. The keyboard can be switched at any time and the view
     * will re-layout itself to accommodate the keyboard.
     *
     * @param keyboard the keyboard to display in this view
     */
    @Override
    public void setKeyboard(final Keyboard keyboard) {
        // Remove any pending messages, except dismissing preview
        mKeyTimerHandler.cancelKeyTimers();
        // Key timers are cancelled before the swap so no pending repeat or long press fires
        // against a key of the old keyboard.
        super.setKeyboard(keyboard);
        // The negative padding maps view coordinates to keyboard coordinates; with a left padding
        // of 8 a touch at x 108 is looked up at x 100. mVerticalCorrection is added to the
        // vertical offset.
        mKeyDetector.setKeyboard(
                keyboard, -getPaddingLeft(), -getPaddingTop() + mVerticalCorrection);
        // PointerTracker keeps the detector statically, so every tracker uses this view's detector
        // from here on.
        PointerTracker.setKeyDetector(mKeyDetector);
        // Cached panels belong to keys of the previous keyboard.
        mMoreKeysPanelCache.clear();

        // Kept so language and LED changes can redraw just this key, and so the G-spot tip can sit
        // over the space row.
        mSpaceKey = keyboard.getKey(Keyboard.CODE_SPACE);
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        super.setPadding(left, top, right, bottom);
        // The key detector works in keyboard coordinates, which start at the padding.
        final Keyboard keyboard = getKeyboard();
        if (keyboard != null) {
            // Without a keyboard there is nothing to correct; setKeyboard sets the correction
            // itself when one arrives.
            mKeyDetector.updateCorrection(-left, -top + mVerticalCorrection);
        }
    }

    /**
     * Set the {@link KeyboardActionListener} object.
     * @param listener The OnKeyboardActionListener object.
     */
    public void setKeyboardActionListener(final KeyboardActionListener listener) {
        // Kept here for the panels and G-spot checks, and given to PointerTracker for key events.
        mListener = listener;
        PointerTracker.setKeyboardActionListener(listener);
    }

    /**
     * Returns the {@link KeyboardActionListener} object.
     * @return the listener attached to this keyboard
     */
    @Override
    public KeyboardActionListener getKeyboardActionListener() {
        return mListener;
    }

    @Override
    public KeyDetector getKeyDetector() {
        // Part of the KeyEventHandler role; trackers routed to this view look keys up through this
        // detector.
        return mKeyDetector;
    }

    @Override
    public PointerTracker.DrawingProxy getDrawingProxy() {
        return this;
    }

    @Override
    public PointerTracker.TimerProxy getTimerProxy() {
        return mKeyTimerHandler;
    }

    public void setGestureHandlingEnabledByUser(final boolean gestureHandlingEnabledByUser) {
        // Static in PointerTracker, so it applies to every tracker, not only this view's.
        PointerTracker.setGestureHandlingEnabledByUser(gestureHandlingEnabledByUser);
    }

    /**
     * The trail of a gesture is not drawn; the floating preview text (the word the gesture
     * makes) shows when enabled.
     */
    public void setGesturePreviewMode(final boolean drawsGesturePreviewTrail,
            final boolean drawsGestureFloatingPreviewText) {
        // The trail flag is ignored.
        mDrawsGestureFloatingPreviewText = drawsGestureFloatingPreviewText;
    }

    public void showGestureFloatingPreviewText(final String gestureFloatingPreviewText) {
        // Does nothing when the preview is turned off or no preview placer view can be found.
        if (!mDrawsGestureFloatingPreviewText || !locatePreviewPlacerView()) {
            return;
        }
        // Anchored at the last position of the tracker for pointer id 0.
        final PointerTracker tracker = PointerTracker.getPointerTracker(0, this);
        getPreviewPlacerView().setGestureFloatingPreviewText(gestureFloatingPreviewText,
                tracker.getLastX(), tracker.getLastY());
    }

    public void dismissGestureFloatingPreviewText() {
        getPreviewPlacerView().dismissGestureFloatingPreviewText();
    }

    public void setMainDictionaryAvailability(final boolean mainDictionaryAvailable) {
        mHasMainDictionary = mainDictionaryAvailable;
    }

    /**
     * The shortcut (voice) key works only when the shortcut IME is ready.
     */
    public void updateShortcutKey(final boolean available) {
        // Stored first, so the value stays recorded even when there is no keyboard or no shortcut
        // key to update.
        mIsShortcutImeReady = available;
        final Keyboard keyboard = getKeyboard();
        if (keyboard == null) {
            return;
        }
        final Key shortcutKey = keyboard.getKey(Keyboard.CODE_SHORTCUT);
        if (shortcutKey == null) {
            return;
        }
        // The key is redrawn so its enabled state shows at once.
        shortcutKey.setEnabled(available);
        invalidateKey(shortcutKey);
    }

    public void updateAutoCorrectionState(final boolean isAutoCorrection) {
        // With the light turned off by the theme the state is not even recorded.
        if (!mAutoCorrectionSpacebarLedEnabled) {
            return;
        }
        mAutoCorrectionSpacebarLedOn = isAutoCorrection;
        invalidateKey(mSpaceKey);
    }

    /**
     * Shows the keyboard's language on the space bar when needed: fully at first on a new
     * language, then faded to the theme's final alpha.
     */
    public void startDisplayLanguageOnSpacebar(final boolean subtypeChanged,
            final boolean needsToDisplayLanguage) {
        // Example: a new subtype with a delay of 1200 shows the name at alpha 255 and fades it to
        // the final alpha 1200 ms later; the same subtype, or a delay of 0, shows it at the final
        // alpha at once.
        mNeedsToDisplayLanguage = needsToDisplayLanguage;
        if (needsToDisplayLanguage && subtypeChanged && mLanguageOnSpacebarFadeoutDelay > 0) {
            mLanguageOnSpacebarAlpha = 255;
            mKeyTimerHandler.startFadeLanguageOnSpacebarTimer(mLanguageOnSpacebarFadeoutDelay);
        } else {
            mLanguageOnSpacebarAlpha = mLanguageOnSpacebarFinalAlpha;
        }
        invalidateKey(mSpaceKey);
    }

    private void fadeLanguageOnSpacebar() {
        // The fade is one step: the alpha jumps to the final value rather than changing gradually.
        mLanguageOnSpacebarAlpha = mLanguageOnSpacebarFinalAlpha;
        invalidateKey(mSpaceKey);
    }

    @Override
    protected void onDrawKeyTopVisuals(final Key key, final Canvas canvas, final Paint paint,
            final KeyDrawParams params) {
        super.onDrawKeyTopVisuals(key, canvas, paint, params);
        // Only the space key gets the language name and the light on top of its normal visuals.
        if (key.mCode == Keyboard.CODE_SPACE) {
            drawSpacebar(key, canvas);
        }
    }

    private void drawSpacebar(final Key key, final Canvas canvas) {
        final int width = key.mWidth;
        final int height = key.mHeight;
        final Keyboard keyboard = getKeyboard();
        // A space key with its own label keeps that label and shows no language name.
        if (mNeedsToDisplayLanguage && keyboard != null && TextUtils.isEmpty(key.mLabel)) {
            final Locale locale = keyboard.mId.mLocale;
            // Named in its own language, then capitalised with that locale's rules.
            String language = locale.getDisplayLanguage(locale);
            if (!TextUtils.isEmpty(language)) {
                language = language.substring(0, 1).toUpperCase(locale) + language.substring(1);
                final Paint paint = mSpacebarPaint;
                paint.setTypeface(mKeyDrawParams.mTypeface);
                paint.setTextSize(height * mSpacebarTextRatio);
                // Shrinks a name too long for the key.
                final float textWidth = paint.measureText(language);
                // Shrinks a name wider than 90 % of the key; for a 200 px key (limit 180) and a
                // 240 px name the size is scaled by 180 / 240 = 0.75.
                if (textWidth > width * 0.9f) {
                    paint.setTextSize(paint.getTextSize() * width * 0.9f / textWidth);
                }
                // Baseline that centres the text box vertically; on a 60 px key with ascent -18
                // and descent 5 the box is 23 high and the baseline is 30 + 11.5 - 5 = 36.5.
                final float descent = paint.descent();
                final float textHeight = -paint.ascent() + descent;
                final float baseline = height / 2f + textHeight / 2f - descent;
                // The shadow is drawn first, one pixel higher, so the main text covers all but its
                // top edge.
                paint.setColor(mSpacebarTextShadowColor);
                // Alpha is the language alpha times the colour's own alpha byte over 255; language
                // alpha 128 with a colour alpha of 128 gives 64. The unsigned shift takes the top
                // byte without a sign.
                paint.setAlpha(mLanguageOnSpacebarAlpha * (mSpacebarTextShadowColor >>> 24) / 255);
                canvas.drawText(language, width / 2f, baseline - 1, paint);
                paint.setColor(mSpacebarTextColor);
                paint.setAlpha(mLanguageOnSpacebarAlpha * (mSpacebarTextColor >>> 24) / 255);
                canvas.drawText(language, width / 2f, baseline, paint);
            }
        }

        // Draw the auto-correction light at the right of the space bar.
        if (mAutoCorrectionSpacebarLedOn && mAutoCorrectionSpacebarLedIcon != null) {
            final int iconWidth = mAutoCorrectionSpacebarLedIcon.getIntrinsicWidth();
            final int iconHeight = mAutoCorrectionSpacebarLedIcon.getIntrinsicHeight();
            // Placed one icon width in from the right edge and centred vertically.
            drawIcon(canvas, mAutoCorrectionSpacebarLedIcon, width - iconWidth * 2,
                    (height - iconHeight) / 2, iconWidth, iconHeight);
        }
    }

    /**
     * Applies the theme and takes its touch effect (keyboardBackgroundAnimation).
     */
    @Override
    public void applyExternalTheme(final ExternalKeyboardTheme theme) {
        super.applyExternalTheme(theme);
        // The old effect's callback is dropped so it no longer asks this view to redraw.
        if (mAnimatedDrawable != null) {
            mAnimatedDrawable.setCallback(null);
        }
        final String effect = theme.getString("keyboardBackgroundAnimation");
        // A theme with no effect name leaves no touch effect, and animated() then returns false.
        mAnimatedDrawable = TextUtils.isEmpty(effect) ? null
                : AnimatedDrawable.FACTORY.create(getContext(), effect, theme.getThemeObj());
        if (mAnimatedDrawable != null) {
            // The callback plus verifyDrawable let the effect's invalidations redraw the view; the
            // bounds cover the whole view and are kept in step by onSizeChanged.
            mAnimatedDrawable.setCallback(this);
            mAnimatedDrawable.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Runs the touch effect for the event; true when the effect used it.
     */
    public boolean animated(final MotionEvent me) {
        if (mAnimatedDrawable == null) {
            return false;
        }
        return mAnimatedDrawable.processMotionEvent(me);
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Without accepting the effect here, its invalidation requests would not redraw the view.
        return who == mAnimatedDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAnimatedDrawable != null) {
            mAnimatedDrawable.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Drawn after the keys, so the effect appears on top of them.
        super.onDraw(canvas);
        if (mAnimatedDrawable != null) {
            mAnimatedDrawable.draw(canvas);
        }
    }

    /**
     * The keyboard background may follow the strip (a theme draws it behind the strip too).
     */
    @Override
    public void onSuggestionViewChanged(final Context context, final boolean isShown) {
        final Drawable background = getBackground();
        // Only a background that implements the listener hears the change; the view is redrawn
        // either way.
        if (background instanceof LatinIME.OnSuggestionVisibilityChangedListener) {
            ((LatinIME.OnSuggestionVisibilityChangedListener) background)
                    .onSuggestionViewChanged(context, isShown);
        }
        invalidate();
    }

    /**
     * The keyboard height setting changed: the panels are made again for the new size.
     */
    public void notifyLayoutChanged() {
        // The open panel is closed and the cache dropped because both were sized for the old
        // height.
        dismissMoreKeysPanel();
        mMoreKeysPanelCache.clear();
        requestLayout();
        invalidateAllKeys();
    }

    // Long press

    private void onLongPress(final PointerTracker tracker) {
        // A long press of a key without more keys is consumed and does nothing.
        final Key key = tracker.getKey();
        if (key == null) {
            return;
        }
        if (key.mMoreKeys != null && key.mMoreKeys.length > 0) {
            openMoreKeysPanel(key, tracker);
        }
    }

    private MoreKeysPanel onCreateMoreKeysPanel(final Key parentKey) {
        // No more keys means no panel, and openMoreKeysPanel returns false.
        if (parentKey.mMoreKeys == null) {
            return null;
        }
        final View container = LayoutInflater.from(getContext()).inflate(mMoreKeysLayout, null);
        final MoreKeysKeyboardView moreKeysKeyboardView =
                (MoreKeysKeyboardView) container.findViewById(R.id.more_keys_keyboard_view);
        // Builds the panel keyboard from the parent key's more keys, with this view passed as a
        // parameter.
        final Keyboard moreKeysKeyboard = new MoreKeysKeyboard.Builder(container, parentKey, this)
                .build();
        moreKeysKeyboardView.setKeyboard(moreKeysKeyboard);
        container.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return moreKeysKeyboardView;
    }

    private PopupWindow newPanelWindow() {
        // Shared setup for every panel window: transparent background, not clipped to the screen,
        // and no input method interaction.
        final PopupWindow window = new PopupWindow(getContext());
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setClippingEnabled(false);
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        return window;
    }

    /**
     * Opens the more keys panel of the key the tracker long-presses; the tracker's finger goes on
     * in the panel.
     */
    private boolean openMoreKeysPanel(final Key parentKey, final PointerTracker tracker) {
        // Reuses the cached panel for this key, building and caching one only on a miss.
        MoreKeysPanel moreKeysPanel = mMoreKeysPanelCache.get(parentKey);
        if (moreKeysPanel == null) {
            moreKeysPanel = onCreateMoreKeysPanel(parentKey);
            if (moreKeysPanel == null) {
                return false;
            }
            mMoreKeysPanelCache.put(parentKey, moreKeysPanel);
        }
        if (mMoreKeysWindow == null) {
            mMoreKeysWindow = newPanelWindow();
        }
        // Any panel already open is closed first; the dim it turned off is turned on again below.
        dismissMoreKeysPanel();

        // Centred x is the key's middle plus left padding; a key at x 100 and width 50 with
        // padding 8 gives 133.
        final int pointX = mShowMoreKeysKeyboardAtTouchedPoint
                ? tracker.getLastX()
                : parentKey.mX + parentKey.mWidth / 2 + getPaddingLeft();
        // y is the key's top in view coordinates moved by the preview's visible offset.
        final int pointY = parentKey.mY + getPaddingTop()
                + mKeyPreviewDrawParams.mPreviewVisibleOffset;
        moreKeysPanel.showMoreKeysPanel(this, this, pointX, pointY, mMoreKeysWindow, mListener);
        mMoreKeysPanel = moreKeysPanel;
        // From here on, events of this pointer id are routed to the panel.
        mMoreKeysPanelPointerTrackerId = tracker.mPointerId;

        // The finger's last point is converted to panel coordinates so the tracker carries on
        // inside the panel without a new down.
        final int translatedX = moreKeysPanel.translateX(tracker.getLastX());
        final int translatedY = moreKeysPanel.translateY(tracker.getLastY());
        tracker.onShowMoreKeysPanel(translatedX, translatedY, moreKeysPanel);
        // The whole keyboard stays dimmed until dismissMoreKeysPanel undims it.
        dimEntireKeyboard(true);
        return true;
    }

    public boolean isInSlidingKeyInput() {
        // An open more keys panel counts as sliding input even when no tracker reports it.
        if (mMoreKeysPanel != null) {
            return true;
        }
        return PointerTracker.isAnyInSlidingKeyInput();
    }

    public int getPointerCount() {
        return mOldPointerCount;
    }

    public boolean isShowingMoreKeysPanel() {
        return mMoreKeysPanel != null && mMoreKeysPanel.isShowingInParent();
    }

    @Override
    public boolean dismissMoreKeysPanel() {
        // Returns false and leaves the dim unchanged when no panel is open.
        if (mMoreKeysPanel == null) {
            return false;
        }
        if (mMoreKeysWindow != null && mMoreKeysWindow.isShowing()) {
            mMoreKeysWindow.dismiss();
        }
        mMoreKeysPanel = null;
        // Clearing the id sends this finger's later events back to this view.
        mMoreKeysPanelPointerTrackerId = -1;
        dimEntireKeyboard(false);
        return true;
    }

    // Navigation keys panel

    /**
     * Opens the arrow keys over the keyboard; a touch outside them closes them.
     */
    public void openNavigationPanel() {
        // Skipped when there is no keyboard, the panel is already up, or the view has not been
        // laid out (width 0); the panel is built anew each time it opens.
        if (getKeyboard() == null || isShowingNavigationPanel() || getWidth() == 0) {
            return;
        }
        final View container = LayoutInflater.from(getContext()).inflate(
                mNavigationKeysLayout, null);
        final MoreKeysKeyboardView navigationView = (MoreKeysKeyboardView) container
                .findViewById(R.id.navigation_keys_keyboard_view);
        navigationView.setKeyboard(new NavigationKeysKeyboard.Builder(container, this).build());
        container.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mNavigationWindow == null) {
            mNavigationWindow = newPanelWindow();
            // Outside touches reach the window, which is how a touch outside the arrows closes it.
            mNavigationWindow.setOutsideTouchable(true);
        }
        final PopupWindow window = mNavigationWindow;
        // The listener is given so the arrow keys send their codes to it.
        navigationView.showNavigationPanel(this, new MoreKeysPanel.Controller() {
            @Override
            public boolean dismissMoreKeysPanel() {
                // Releasing an arrow key keeps the panel; only an outside touch closes it.
                return false;
            }
        }, window, mListener);
    }

    public boolean isShowingNavigationPanel() {
        return mNavigationWindow != null && mNavigationWindow.isShowing();
    }

    private void closeNavigationPanel() {
        if (isShowingNavigationPanel()) {
            mNavigationWindow.dismiss();
        }
    }

    // G-spot panel

    /**
     * Covers the keyboard with the G-spot panel, where sliding moves the cursor. False when it
     * is showing already, or the keyboard or its listener cannot have it.
     */
    public boolean openGspotNavigationPanel() {
        // The listener must support G-spot navigation and the view must be laid out with a
        // keyboard.
        if (isShowingGspotKeysPanel() || getKeyboard() == null || getWidth() == 0
                || !mListener.isSupportGspotNavigation()) {
            return false;
        }
        final View container = LayoutInflater.from(getContext()).inflate(
                mGspotNavigationLayout, null);
        final GspotNavigationView gspotView = (GspotNavigationView) container.findViewById(
                R.id.gspot_navigation_keys_keyboard_view);
        gspotView.setKeyboard(new GspotNavigationKeysKeyboard.Builder(container, this).build());
        // The panel sends its cursor moves straight to the same listener as this view.
        gspotView.setKeyboardActionListener(mListener);
        container.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mGspotWindow == null) {
            mGspotWindow = newPanelWindow();
        }
        gspotView.showGspotNavigationPanel(this, this, mGspotWindow, mListener);
        // Setting this view reference is what makes processMotionEvent start routing the G-spot
        // finger to the panel.
        mGspotNavigationView = gspotView;
        return true;
    }

    public boolean isShowingGspotKeysPanel() {
        return mGspotWindow != null && mGspotWindow.isShowing();
    }

    /**
     * Dismisses the window, releases the finger, turns the G-spot flag off for every tracker, and
     * only then reloads the keyboard if one was requested.
     */
    private void closeGspotNavigationPanel() {
        if (mGspotWindow != null && mGspotWindow.isShowing()) {
            mGspotWindow.dismiss();
        }
        mGspotNavigationView = null;
        mGspotPointerId = -1;
        PointerTracker.setGspotEnabledByUser(false);
        if (mRequestLoadKeyboardAfterUsingNavigationSpot) {
            mRequestLoadKeyboardAfterUsingNavigationSpot = false;
            // Reload the keyboard for the editor that came while the panel was up.
            mListener.onCustomRequest(LatinIME.CODE_RELOAD_KEYBOARD);
        }
    }

    /**
     * The editor changed while the G-spot panel moved the cursor: the keyboard reloads when the
     * panel closes.
     */
    public void markToRequestLoadKeyboardAfterUsingNavigationSpot() {
        mRequestLoadKeyboardAfterUsingNavigationSpot = true;
    }

    /**
     * A finger down on the space bar that slides sideways further than half a key opens the
     * G-spot panel and moves the cursor from then on.
     */
    private boolean mayStartGspot(final PointerTracker tracker, final int id, final int x,
            final long eventTime) {
        final Key key = tracker.getKey();
        // Only on the G key, with no more keys panel open and a single active finger.
        if (key == null || !key.isGKey() || mMoreKeysPanel != null
                || PointerTracker.getActivePointerTrackerCount() > 1) {
            return false;
        }
        final Keyboard keyboard = getKeyboard();
        // The keyboard is set, since onTouchEvent returns early otherwise. The slide must reach
        // half the most common key width: with 80 px keys a finger down at 300 must reach 340 or
        // 260.
        if (Math.abs(x - mGspotDownX) < keyboard.mMostCommonKeyWidth / 2) {
            return false;
        }
        // The panel may refuse, for example when it is already open; the move then goes on as a
        // normal move.
        if (!openGspotNavigationPanel()) {
            return false;
        }
        // The tracker is marked long pressed, then the finger is handed to the panel by its id.
        tracker.onLongPressed();
        mGspotPointerId = id;
        PointerTracker.setGspotEnabledByUser(true);
        // Keys drawn as pressed are drawn released while the panel covers the keyboard.
        PointerTracker.setReleasedKeyGraphicsToAllKeys();
        return true;
    }

    // G-spot tip

    /**
     * Shows the tip of the G-spot over the keyboard, once it is laid out.
     */
    public void displayShowcaseView() {
        // Needs a laid out view attached to a window, and no tip already showing.
        if (isShowingShowCaseView() || getWidth() == 0 || getWindowToken() == null) {
            return;
        }
        final SimpleShowCaseView showCaseView = new SimpleShowCaseView(getContext(), this);
        // A tip that reports itself invalid is not shown.
        if (!showCaseView.isValidView()) {
            return;
        }
        if (mShowCaseWindow == null) {
            mShowCaseWindow = newPanelWindow();
            mShowCaseWindow.setOutsideTouchable(true);
        }
        final int width = showCaseView.getSimpleCaseViewWidth();
        final int height = showCaseView.getSimpleCaseViewHeight();
        mShowCaseWindow.setContentView(showCaseView);
        mShowCaseWindow.setWidth(width);
        mShowCaseWindow.setHeight(height);
        final int[] location = new int[2];
        // showAtLocation takes window coordinates, so the view's offset in its window is added.
        getLocationInWindow(location);
        // Centred over the space bar row, or over the keyboard without a space bar.
        final int centerY = mSpaceKey != null ? mSpaceKey.mY + getPaddingTop()
                : getHeight() / 2 + height / 2;
        mShowCaseWindow.showAtLocation(this, Gravity.NO_GRAVITY,
                location[0] + (getWidth() - width) / 2,
                location[1] + Math.max(0, centerY - height));
    }

    public boolean isShowingShowCaseView() {
        return mShowCaseWindow != null && mShowCaseWindow.isShowing();
    }

    public void dismissShowCaseView() {
        if (isShowingShowCaseView()) {
            mShowCaseWindow.dismiss();
        }
    }

    // Touch

    @Override
    public boolean onTouchEvent(final MotionEvent me) {
        // No keyboard means no keys to hit, so the event is not consumed.
        if (getKeyboard() == null) {
            return false;
        }
        // The effect's result is ignored; every event is still processed as a key touch.
        animated(me);
        return processMotionEvent(me);
    }

    private boolean processMotionEvent(final MotionEvent me) {
        final int pointerCount = me.getPointerCount();
        final int action = me.getActionMasked();
        final long eventTime = me.getEventTime();
        // For a move the action index is 0, so id and x refer to the first pointer.
        final int index = me.getActionIndex();
        final int id = me.getPointerId(index);
        final int x = (int) me.getX(index);
        final int y = (int) me.getY(index);

        // The G-spot panel takes the finger that opened it until it lifts.
        if (mGspotNavigationView != null && id == mGspotPointerId) {
            mGspotNavigationView.addTouchEvent(me);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                closeGspotNavigationPanel();
            }
            mOldPointerCount = pointerCount;
            return true;
        }

        // A move carries all pointers, so each one is sent to its own tracker.
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < pointerCount; i++) {
                final int pointerId = me.getPointerId(i);
                final int px = (int) me.getX(i);
                final int py = (int) me.getY(i);
                // The G-spot finger's moves were already given to the panel.
                if (mGspotNavigationView != null && pointerId == mGspotPointerId) {
                    continue;
                }
                if (mMoreKeysPanel != null && pointerId == mMoreKeysPanelPointerTrackerId) {
                    final PointerTracker tracker = PointerTracker.getPointerTracker(pointerId,
                            mMoreKeysPanel);
                    tracker.onMoveEvent(mMoreKeysPanel.translateX(px),
                            mMoreKeysPanel.translateY(py), eventTime);
                } else {
                    final PointerTracker tracker = PointerTracker.getPointerTracker(pointerId,
                            this);
                    // When the slide opens the G-spot panel, the same move goes to the panel and
                    // the tracker gets no move.
                    if (mListener.isSupportGspotNavigation()
                            && mayStartGspot(tracker, pointerId, px, eventTime)) {
                        mGspotNavigationView.addTouchEvent(me);
                        continue;
                    }
                    tracker.onMoveEvent(px, py, eventTime);
                }
            }
        } else {
            final PointerTracker tracker;
            final PointerTracker.KeyEventHandler handler;
            final int tx, ty;
            // Down, up and cancel events go to the handler that owns the action pointer: the panel
            // in its coordinates, or this view.
            if (mMoreKeysPanel != null && id == mMoreKeysPanelPointerTrackerId) {
                handler = mMoreKeysPanel;
                tx = mMoreKeysPanel.translateX(x);
                ty = mMoreKeysPanel.translateY(y);
            } else {
                handler = this;
                tx = x;
                ty = y;
            }
            tracker = PointerTracker.getPointerTracker(id, handler);
            // Each new finger resets the point a G-spot slide is measured from.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                mGspotDownX = x;
            }
            tracker.processMotionEvent(action, tx, ty, eventTime, handler);
        }
        // Kept for getPointerCount after every processed event except those taken by the G-spot
        // branch above, which records it itself.
        mOldPointerCount = pointerCount;
        return true;
    }

    // Ending

    public void cancelAllOngoingEvents() {
        // Stops every timer, dismisses the key previews and cancels every tracker's ongoing touch.
        mKeyTimerHandler.cancelAllMessages();
        cancelAllMessages();
        PointerTracker.dismissAllKeyPreviews();
        PointerTracker.cancelAllPointerTrackers();
    }

    @Override
    public void cancelAllMessages() {
        // Clears this view's timers as well as the superclass's messages.
        mKeyTimerHandler.cancelAllMessages();
        super.cancelAllMessages();
    }

    /**
     * Closes everything this view opened except the navigation keys panel, which stays for the
     * next field.
     */
    public void closeExceptNavigation() {
        // The G-spot panel is closed through closeGspotNavigationPanel so its flag and any pending
        // reload request are handled.
        dismissAllKeyPreviews();
        cancelAllMessages();
        dismissMoreKeysPanel();
        dismissShowCaseView();
        dismissGestureFloatingPreviewText();
        if (isShowingGspotKeysPanel()) {
            closeGspotNavigationPanel();
        }
    }

    @Override
    public void closing() {
        super.closing();
        // Unlike closeExceptNavigation, closing also removes the navigation panel and empties the
        // panel cache.
        closeExceptNavigation();
        closeNavigationPanel();
        mMoreKeysPanelCache.clear();
    }

    @Override
    public void deallocateMemory() {
        super.deallocateMemory();
        // Cached panels hold views and are built again on demand.
        mMoreKeysPanelCache.clear();
    }

    @Override
    public void showKeyPreview(final PointerTracker tracker) {
        // Shows the preview through the superclass unchanged.
        super.showKeyPreview(tracker);
    }
}
