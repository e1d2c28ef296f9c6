package com.android.inputmethod.keyboard;

import android.content.res.TypedArray;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quadeno.inputmethod.labankey.InputPointers;
import com.quadeno.inputmethod.labankey.base.R;

import java.util.ArrayList;

/**
 * Follows one pointer (finger) over a keyboard view and turns its events into key events for the
 * view's {@link KeyboardActionListener}: press, code (or text) and release of the key it lifts
 * on, sliding from key to key, repeat of repeatable keys, the long-press timer that opens more
 * keys, and gestures (batch input) when they are enabled.
 */
public final class PointerTracker {
    /**
     * What a view that hands events to trackers provides.
     */
    public interface KeyEventHandler {
        /**
         * Get KeyDetector object that is used for this PointerTracker.
         */
        public KeyDetector getKeyDetector();

        /**
         * Get KeyboardActionListener object that is used to register key code and so on.
         */
        public KeyboardActionListener getKeyboardActionListener();

        /**
         * Get DrawingProxy object that is used for this PointerTracker.
         */
        public DrawingProxy getDrawingProxy();

        /**
         * Get TimerProxy object that handles key repeat and long press timer event for this
         * PointerTracker.
         */
        public TimerProxy getTimerProxy();
    }

    public interface DrawingProxy {
        public void invalidateKey(Key key);
        public void showKeyPreview(PointerTracker tracker);
        public void dismissKeyPreview(PointerTracker tracker);
        public boolean dismissMoreKeysPanel();
    }

    /**
     * Timers of the keyboard: key repeat, long press (of a key for its more keys, or of a code
     * for the keyboard state), double tap of shift, and the typing state.
     */
    public interface TimerProxy {
        public void startTypingStateTimer();
        public boolean isTypingState();
        public void startKeyRepeatTimer(PointerTracker tracker);
        public void startLongPressTimer(PointerTracker tracker);
        public void startLongPressTimer(int code);
        public void cancelLongPressTimer();
        public void startDoubleTapTimer();
        public void cancelDoubleTapTimer();
        public boolean isInDoubleTapTimeout();
        public void cancelKeyTimers();

        public static class Adapter implements TimerProxy {
            @Override
            public void startTypingStateTimer() {}
            @Override
            public boolean isTypingState() { return false; }
            @Override
            public void startKeyRepeatTimer(PointerTracker tracker) {}
            @Override
            public void startLongPressTimer(PointerTracker tracker) {}
            @Override
            public void startLongPressTimer(int code) {}
            @Override
            public void cancelLongPressTimer() {}
            @Override
            public void startDoubleTapTimer() {}
            @Override
            public void cancelDoubleTapTimer() {}
            @Override
            public boolean isInDoubleTapTimeout() { return false; }
            @Override
            public void cancelKeyTimers() {}
        }
    }

    static final class PointerTrackerParams {
        public final boolean mSlidingKeyInputEnabled;
        public final int mTouchNoiseThresholdTime;
        public final float mTouchNoiseThresholdDistance;

        public static final PointerTrackerParams DEFAULT = new PointerTrackerParams();

        private PointerTrackerParams() {
            mSlidingKeyInputEnabled = false;
            mTouchNoiseThresholdTime = 0;
            mTouchNoiseThresholdDistance = 0;
        }

        public PointerTrackerParams(final TypedArray mainKeyboardViewAttr) {
            mSlidingKeyInputEnabled = mainKeyboardViewAttr.getBoolean(
                    R.styleable.MainKeyboardView_slidingKeyInputEnable, false);
            mTouchNoiseThresholdTime = mainKeyboardViewAttr.getInt(
                    R.styleable.MainKeyboardView_touchNoiseThresholdTime, 0);
            mTouchNoiseThresholdDistance = mainKeyboardViewAttr.getDimension(
                    R.styleable.MainKeyboardView_touchNoiseThresholdDistance, 0);
        }
    }

    // Parameters for pointer handling.
    private static PointerTrackerParams sParams = PointerTrackerParams.DEFAULT;
    private static final ArrayList<PointerTracker> sTrackers = new ArrayList<>();
    // Trackers whose finger is down, oldest first.
    private static final ArrayList<PointerTracker> sActiveTrackers = new ArrayList<>();

    private static boolean sGestureHandlingEnabledByUser = false;
    // True while a G-spot panel moves the cursor: the keys take no input.
    private static boolean sGspotEnabledByUser = false;

    // A gesture starts once the pointer has travelled this many key widths.
    private static final float GESTURE_START_DISTANCE_RATIO_TO_KEY_WIDTH = 1.0f;
    // Gesture points are reported to the listener at most this often, in milliseconds.
    private static final int GESTURE_UPDATE_INTERVAL = 100;

    public final int mPointerId;

    private DrawingProxy mDrawingProxy;
    private TimerProxy mTimerProxy;
    private KeyDetector mKeyDetector;
    private KeyboardActionListener mListener = KeyboardActionListener.EMPTY_LISTENER;

    private Keyboard mKeyboard;
    private int mKeyQuarterWidthSquared;
    private boolean mKeyboardLayoutHasBeenChanged;

    // The current key where this pointer is.
    private Key mCurrentKey = null;
    // The position where the current key was recognized for the first time.
    private int mKeyX;
    private int mKeyY;

    // Last pointer position.
    private int mLastX;
    private int mLastY;

    // Where and when the pointer went down and came up last.
    private int mDownX;
    private int mDownY;
    private long mDownTime;
    private long mUpTime;
    private int mUpX;
    private int mUpY;

    // true if keyboard layout has been changed, or the event was ignored as touch noise.
    private boolean mKeyAlreadyProcessed;

    // true if this pointer has been long-pressed and is showing a more keys panel.
    private boolean mIsShowingMoreKeysPanel;

    // true if this pointer is repeatable key
    private boolean mIsRepeatableKey;

    // true if this pointer is in sliding key input
    boolean mIsInSlidingKeyInput;

    // true if sliding key is allowed.
    private boolean mIsAllowedSlidingKeyInput;

    // Gesture (batch input) of this pointer.
    private boolean mIsDetectingGesture;
    private boolean mInGesture;
    private final InputPointers mGesturePointers = new InputPointers(128);
    private int mGesturePointerCount;
    private long mLastGestureUpdateTime;

    public static void setParameters(final TypedArray mainKeyboardViewAttr) {
        sParams = new PointerTrackerParams(mainKeyboardViewAttr);
    }

    public static void setGestureHandlingEnabledByUser(final boolean enabled) {
        sGestureHandlingEnabledByUser = enabled;
    }

    /**
     * Marks the G-spot panel as moving the cursor; key input stops until it is turned off.
     */
    public static void setGspotEnabledByUser(final boolean enabled) {
        sGspotEnabledByUser = enabled;
    }

    public static boolean isGspotEnabledByUser() {
        return sGspotEnabledByUser;
    }

    public static PointerTracker getPointerTracker(final int id, final KeyEventHandler handler) {
        final ArrayList<PointerTracker> trackers = sTrackers;

        // Create pointer trackers until we can get 'id+1'-th tracker, if needed.
        for (int i = trackers.size(); i <= id; i++) {
            final PointerTracker tracker = new PointerTracker(i, handler);
            trackers.add(tracker);
        }

        return trackers.get(id);
    }

    public static boolean isAnyInSlidingKeyInput() {
        for (final PointerTracker tracker : sActiveTrackers) {
            if (tracker.isInSlidingKeyInput()) {
                return true;
            }
        }
        return false;
    }

    public static int getActivePointerTrackerCount() {
        return sActiveTrackers.size();
    }

    public static void setKeyboardActionListener(final KeyboardActionListener listener) {
        for (final PointerTracker tracker : sTrackers) {
            tracker.mListener = listener;
        }
    }

    public static void setKeyDetector(final KeyDetector keyDetector) {
        for (final PointerTracker tracker : sTrackers) {
            tracker.setKeyDetectorInner(keyDetector);
        }
    }

    public static void dismissAllKeyPreviews() {
        for (final PointerTracker tracker : sTrackers) {
            tracker.setReleasedKeyGraphics(tracker.mCurrentKey);
        }
    }

    /**
     * Draws every key as released, as when the G-spot panel takes over the touches.
     */
    public static void setReleasedKeyGraphicsToAllKeys() {
        dismissAllKeyPreviews();
    }

    /**
     * Forgets what every tracker follows, without sending any event, as when the keyboard was
     * reloaded and the keys the trackers hold are no longer shown.
     */
    public static void clearTrackers() {
        for (final PointerTracker tracker : sTrackers) {
            tracker.mCurrentKey = null;
            tracker.mKeyAlreadyProcessed = true;
            tracker.mIsInSlidingKeyInput = false;
            tracker.mIsShowingMoreKeysPanel = false;
            tracker.mIsRepeatableKey = false;
            tracker.mInGesture = false;
            tracker.mKeyboard = null;
            tracker.mUpTime = 0;
        }
        sActiveTrackers.clear();
    }

    /**
     * Cancels what every active tracker does; the listener gets onCancelInput for each.
     */
    public static void cancelAllPointerTrackers() {
        final ArrayList<PointerTracker> active = new ArrayList<>(sActiveTrackers);
        for (final PointerTracker tracker : active) {
            tracker.onCancelEvent(tracker.mLastX, tracker.mLastY, SystemClock.uptimeMillis());
        }
    }

    private PointerTracker(final int id, final KeyEventHandler handler) {
        if (handler == null) {
            throw new NullPointerException();
        }
        mPointerId = id;
        setKeyDetectorInner(handler.getKeyDetector());
        mListener = handler.getKeyboardActionListener();
        mDrawingProxy = handler.getDrawingProxy();
        mTimerProxy = handler.getTimerProxy();
    }

    // Returns true if keyboard has been changed by this callback.
    private boolean callListenerOnPressAndCheckKeyboardLayoutChange(final Key key) {
        final boolean ignoreModifierKey = mIsInSlidingKeyInput && key.isModifier();
        if (ignoreModifierKey) {
            return false;
        }
        if (key.isEnabled()) {
            mListener.onPressKey(key.mCode);
            final boolean keyboardLayoutHasBeenChanged = mKeyboardLayoutHasBeenChanged;
            mKeyboardLayoutHasBeenChanged = false;
            mTimerProxy.startTypingStateTimer();
            return keyboardLayoutHasBeenChanged;
        }
        return false;
    }

    // Note that we need primaryCode argument because the keyboard may in shifted state and the
    // primaryCode is different from {@link Key#mCode}.
    private void callListenerOnCodeInput(final Key key, final int primaryCode, final int x,
            final int y) {
        final boolean ignoreModifierKey = mIsInSlidingKeyInput && key.isModifier();
        // Do not call the listener with the unspecified code of a key without action.
        if (key.isEnabled() && !ignoreModifierKey) {
            if (primaryCode == Keyboard.CODE_OUTPUT_TEXT) {
                mListener.onTextInput(key.mOutputText);
            } else if (primaryCode != Keyboard.CODE_UNSPECIFIED) {
                mListener.onCodeInput(primaryCode, x, y);
            }
        }
    }

    // Note that we need primaryCode argument because the keyboard may in shifted state and the
    // primaryCode is different from {@link Key#mCode}.
    private void callListenerOnRelease(final Key key, final int primaryCode,
            final boolean withSliding) {
        final boolean ignoreModifierKey = mIsInSlidingKeyInput && key.isModifier();
        if (ignoreModifierKey) {
            return;
        }
        if (key.isEnabled()) {
            mListener.onReleaseKey(primaryCode, withSliding);
        }
    }

    private void callListenerOnCancelInput() {
        mListener.onCancelInput();
    }

    private void setKeyDetectorInner(final KeyDetector keyDetector) {
        mKeyDetector = keyDetector;
        final Keyboard keyboard;
        try {
            keyboard = keyDetector.getKeyboard();
        } catch (IllegalStateException e) {
            // No keyboard is set yet.
            return;
        }
        if (keyboard != mKeyboard) {
            mKeyboard = keyboard;
            mKeyboardLayoutHasBeenChanged = true;
            final int keyQuarterWidth = keyboard.mMostCommonKeyWidth / 4;
            mKeyQuarterWidthSquared = keyQuarterWidth * keyQuarterWidth;
        }
    }

    public boolean isInSlidingKeyInput() {
        return mIsInSlidingKeyInput;
    }

    public Key getKey() {
        return mCurrentKey;
    }

    public boolean isModifier() {
        return mCurrentKey != null && mCurrentKey.isModifier();
    }

    public Key getKeyOn(final int x, final int y) {
        return mKeyDetector.detectHitKey(x, y);
    }

    public int getLastX() {
        return mLastX;
    }

    public int getLastY() {
        return mLastY;
    }

    public long getDownTime() {
        return mDownTime;
    }

    private void setReleasedKeyGraphics(final Key key) {
        mDrawingProxy.dismissKeyPreview(this);
        if (key == null) {
            return;
        }
        key.onReleased();
        mDrawingProxy.invalidateKey(key);
    }

    private void setPressedKeyGraphics(final Key key) {
        if (key == null || sGspotEnabledByUser) {
            return;
        }
        if (!key.noKeyPreview()) {
            mDrawingProxy.showKeyPreview(this);
        }
        key.onPressed();
        mDrawingProxy.invalidateKey(key);
    }

    private void setPressedKeyGraphicsOnly(final Key key) {
        if (key == null) {
            return;
        }
        key.onPressed();
        mDrawingProxy.invalidateKey(key);
    }

    private Key onDownKey(final int x, final int y, final long eventTime) {
        mDownTime = eventTime;
        return onMoveToNewKey(onMoveKeyInternal(x, y), x, y);
    }

    private Key onMoveKeyInternal(final int x, final int y) {
        mLastX = x;
        mLastY = y;
        return mKeyDetector.detectHitKey(x, y);
    }

    private Key onMoveKey(final int x, final int y) {
        return onMoveKeyInternal(x, y);
    }

    private Key onMoveToNewKey(final Key newKey, final int x, final int y) {
        mCurrentKey = newKey;
        mKeyX = x;
        mKeyY = y;
        return newKey;
    }

    /**
     * Hands one event to this tracker; x and y are in the handler's key detector coordinates.
     */
    public void processMotionEvent(final int action, final int x, final int y,
            final long eventTime, final KeyEventHandler handler) {
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            onDownEvent(x, y, eventTime, handler);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            onUpEvent(x, y, eventTime);
            break;
        case MotionEvent.ACTION_MOVE:
            onMoveEvent(x, y, eventTime);
            break;
        case MotionEvent.ACTION_CANCEL:
            onCancelEvent(x, y, eventTime);
            break;
        }
    }

    public void onDownEvent(final int x, final int y, final long eventTime,
            final KeyEventHandler handler) {
        mDrawingProxy = handler.getDrawingProxy();
        mTimerProxy = handler.getTimerProxy();
        setListenerInner(handler.getKeyboardActionListener());
        setKeyDetectorInner(handler.getKeyDetector());
        // Naive up-to-down noise filter.
        final long deltaT = eventTime - mUpTime;
        if (deltaT < sParams.mTouchNoiseThresholdTime) {
            final int dx = x - mUpX;
            final int dy = y - mUpY;
            final int distanceSquared = dx * dx + dy * dy;
            final float threshold = sParams.mTouchNoiseThresholdDistance;
            if (distanceSquared < threshold * threshold) {
                mKeyAlreadyProcessed = true;
                return;
            }
        }

        final Key key = getKeyOn(x, y);
        // A new finger releases the keys older fingers hold (a modifier releases them all), so
        // fast typing with two thumbs inputs every key in order.
        final ArrayList<PointerTracker> older = new ArrayList<>(sActiveTrackers);
        for (final PointerTracker tracker : older) {
            if (tracker == this) {
                continue;
            }
            if ((key != null && key.isModifier()) || !tracker.isModifier()) {
                tracker.onPhantomUpEvent(tracker.mLastX, tracker.mLastY, eventTime);
            }
        }
        sActiveTrackers.remove(this);
        sActiveTrackers.add(this);
        onDownEventInternal(x, y, eventTime);
    }

    private void setListenerInner(final KeyboardActionListener listener) {
        mListener = listener != null ? listener : KeyboardActionListener.EMPTY_LISTENER;
    }

    private void onDownEventInternal(final int x, final int y, final long eventTime) {
        Key key = onDownKey(x, y, eventTime);
        mDownX = x;
        mDownY = y;
        // Sliding key is allowed when 1) enabled by configuration, 2) this pointer starts sliding
        // from modifier key, or 3) this pointer's KeyDetector always allows sliding input.
        mIsAllowedSlidingKeyInput = sParams.mSlidingKeyInputEnabled
                || (key != null && key.isModifier())
                || mKeyDetector.alwaysAllowsSlidingInput();
        mKeyboardLayoutHasBeenChanged = false;
        mKeyAlreadyProcessed = false;
        mIsRepeatableKey = false;
        mIsInSlidingKeyInput = false;
        mInGesture = false;
        mIsDetectingGesture = sGestureHandlingEnabledByUser && sActiveTrackers.size() == 1
                && !mIsShowingMoreKeysPanel && key != null && !key.isModifier()
                && !key.isRepeatable();
        mGesturePointerCount = 0;
        if (mIsDetectingGesture) {
            addGesturePoint(x, y, eventTime);
        }
        if (key != null) {
            // This onPress call may have changed keyboard layout. Those cases are detected at
            // {@link #setKeyboard}. In those cases, we should update key according to the new
            // keyboard layout.
            if (callListenerOnPressAndCheckKeyboardLayoutChange(key)) {
                key = onDownKey(x, y, eventTime);
            }

            startRepeatKey(key);
            startLongPressTimer(key);
            setPressedKeyGraphics(key);
        }
    }

    private void startSlidingKeyInput(final Key key) {
        if (!mIsInSlidingKeyInput) {
            mIsInSlidingKeyInput = true;
        }
    }

    public void onMoveEvent(final int x, final int y, final long eventTime) {
        if (mKeyAlreadyProcessed && !mIsDetectingGesture) {
            return;
        }

        if (mIsDetectingGesture) {
            addGesturePoint(x, y, eventTime);
            if (!mInGesture && mKeyboard != null) {
                final float distance = (float) Math.hypot(x - mDownX, y - mDownY);
                if (distance > mKeyboard.mMostCommonKeyWidth
                        * GESTURE_START_DISTANCE_RATIO_TO_KEY_WIDTH) {
                    startGesture(eventTime);
                }
            }
            if (mInGesture) {
                if (eventTime - mLastGestureUpdateTime >= GESTURE_UPDATE_INTERVAL) {
                    mLastGestureUpdateTime = eventTime;
                    mListener.onUpdateBatchInput(mGesturePointers);
                }
                mLastX = x;
                mLastY = y;
                return;
            }
        }

        if (mKeyAlreadyProcessed) {
            return;
        }
        final Key oldKey = mCurrentKey;
        Key key = onMoveKey(x, y);
        if (key != null) {
            if (oldKey == null) {
                // The pointer has been slid in to the new key, but the finger was not on any keys.
                // In this case, we must call onPress() to notify that the new key is being
                // pressed.
                if (callListenerOnPressAndCheckKeyboardLayoutChange(key)) {
                    key = onMoveKey(x, y);
                }
                onMoveToNewKey(key, x, y);
                startLongPressTimer(key);
                setPressedKeyGraphics(key);
            } else if (isMajorEnoughMoveToBeOnNewKey(x, y, key)) {
                // The pointer has been slid in to the new key from the previous key, we must call
                // onRelease() first to notify that the previous key has been released, then call
                // onPress() to notify that the new key is being pressed.
                setReleasedKeyGraphics(oldKey);
                callListenerOnRelease(oldKey, oldKey.mCode, true);
                startSlidingKeyInput(oldKey);
                mTimerProxy.cancelKeyTimers();
                mIsRepeatableKey = false;
                if (mIsAllowedSlidingKeyInput) {
                    // This onPress call may have changed keyboard layout. Those cases are detected
                    // at {@link #setKeyboard}. In those cases, we should update key according
                    // to the new keyboard layout.
                    if (callListenerOnPressAndCheckKeyboardLayoutChange(key)) {
                        key = onMoveKey(x, y);
                    }
                    onMoveToNewKey(key, x, y);
                    startLongPressTimer(key);
                    setPressedKeyGraphics(key);
                } else {
                    // The pointer has moved to another key without sliding key input: the key
                    // it left is not input, nor any other until it goes up.
                    mKeyAlreadyProcessed = true;
                    onMoveToNewKey(null, x, y);
                }
            }
        } else {
            if (oldKey != null && isMajorEnoughMoveToBeOnNewKey(x, y, key)) {
                // The pointer has been slid out from the previous key, we must call onRelease() to
                // notify that the previous key has been released.
                setReleasedKeyGraphics(oldKey);
                callListenerOnRelease(oldKey, oldKey.mCode, true);
                startSlidingKeyInput(oldKey);
                mTimerProxy.cancelKeyTimers();
                if (mIsAllowedSlidingKeyInput) {
                    onMoveToNewKey(key, x, y);
                } else {
                    mKeyAlreadyProcessed = true;
                }
            }
        }
    }

    public void onUpEvent(final int x, final int y, final long eventTime) {
        if (mCurrentKey != null && mCurrentKey.isModifier()) {
            // Before processing an up event of modifier key, all pointers already being tracked
            // should be released.
            final ArrayList<PointerTracker> others = new ArrayList<>(sActiveTrackers);
            for (final PointerTracker tracker : others) {
                if (tracker != this) {
                    tracker.onPhantomUpEvent(tracker.mLastX, tracker.mLastY, eventTime);
                }
            }
        }
        onUpEventInternal(x, y, eventTime);
        sActiveTrackers.remove(this);
    }

    // Let this pointer tracker know that one of newer-than-this pointer trackers got an up event.
    // This pointer tracker needs to keep the key top graphics "pressed", but needs to get a
    // "virtual" up event.
    private void onPhantomUpEvent(final int x, final int y, final long eventTime) {
        onUpEventInternal(x, y, eventTime);
        mKeyAlreadyProcessed = true;
        sActiveTrackers.remove(this);
    }

    private void onUpEventInternal(final int x, final int y, final long eventTime) {
        mTimerProxy.cancelKeyTimers();
        mIsInSlidingKeyInput = false;
        mUpTime = eventTime;
        mUpX = x;
        mUpY = y;
        // Release the last pressed key.
        setReleasedKeyGraphics(mCurrentKey);
        if (mIsShowingMoreKeysPanel) {
            mDrawingProxy.dismissMoreKeysPanel();
            mIsShowingMoreKeysPanel = false;
        }
        if (mInGesture) {
            mInGesture = false;
            mIsDetectingGesture = false;
            addGesturePoint(x, y, eventTime);
            mListener.onEndBatchInput(mGesturePointers);
            return;
        }
        mIsDetectingGesture = false;
        if (mKeyAlreadyProcessed || sGspotEnabledByUser) {
            return;
        }
        if (!mIsRepeatableKey) {
            detectAndSendKey(mCurrentKey, mKeyX, mKeyY);
        } else if (mCurrentKey != null) {
            callListenerOnRelease(mCurrentKey, mCurrentKey.mCode, false);
        }
    }

    /**
     * The long press opened a more keys panel: the pointer now goes on in that panel, whose
     * coordinates x and y are, as if it had just gone down there.
     */
    public void onShowMoreKeysPanel(final int x, final int y, final KeyEventHandler handler) {
        onLongPressed();
        // Set first: a pointer on the panel starts no gesture (onDownEventInternal).
        mIsShowingMoreKeysPanel = true;
        onDownEvent(x, y, SystemClock.uptimeMillis(), handler);
    }

    /**
     * The long press was used (a panel opened): the key is not input when the finger lifts.
     */
    public void onLongPressed() {
        mKeyAlreadyProcessed = true;
        mIsRepeatableKey = false;
        mIsDetectingGesture = false;
        setReleasedKeyGraphics(mCurrentKey);
        sActiveTrackers.remove(this);
    }

    public void onCancelEvent(final int x, final int y, final long eventTime) {
        sActiveTrackers.remove(this);
        onCancelEventInternal();
    }

    private void onCancelEventInternal() {
        mTimerProxy.cancelKeyTimers();
        setReleasedKeyGraphics(mCurrentKey);
        mCurrentKey = null;
        mKeyAlreadyProcessed = true;
        mIsInSlidingKeyInput = false;
        mIsRepeatableKey = false;
        if (mInGesture) {
            mInGesture = false;
            mListener.onCancelInput();
        }
        mIsDetectingGesture = false;
        if (mIsShowingMoreKeysPanel) {
            mDrawingProxy.dismissMoreKeysPanel();
            mIsShowingMoreKeysPanel = false;
        }
    }

    private void startRepeatKey(final Key key) {
        if (key != null && key.isRepeatable() && !mInGesture) {
            onRepeatKey(key);
            mTimerProxy.startKeyRepeatTimer(this);
            mIsRepeatableKey = true;
        } else {
            mIsRepeatableKey = false;
        }
    }

    /**
     * Inputs the repeatable key once more; the key stays pressed.
     */
    public void onRepeatKey(final Key key) {
        if (key != null) {
            final int code = key.mCode;
            callListenerOnCodeInput(key, code, mKeyX, mKeyY);
            mTimerProxy.startTypingStateTimer();
        }
    }

    private boolean isMajorEnoughMoveToBeOnNewKey(final int x, final int y, final Key newKey) {
        if (mKeyDetector == null) {
            throw new NullPointerException("keyboard and/or key detector not set");
        }
        final Key curKey = mCurrentKey;
        if (newKey == curKey) {
            return false;
        } else if (curKey != null) {
            return curKey.squaredDistanceToEdge(x, y)
                    >= mKeyDetector.getKeyHysteresisDistanceSquared(mIsInSlidingKeyInput);
        } else {
            return true;
        }
    }

    private void startLongPressTimer(final Key key) {
        if (key != null && !mInGesture && !sGspotEnabledByUser
                && (key.isGKey()
                        || (key.mMoreKeys != null && key.mMoreKeys.length > 0))) {
            mTimerProxy.startLongPressTimer(this);
        }
    }

    private void detectAndSendKey(final Key key, final int x, final int y) {
        if (key == null) {
            callListenerOnCancelInput();
            return;
        }

        final int code = key.mCode;
        callListenerOnCodeInput(key, code, x, y);
        callListenerOnRelease(key, code, false);
    }

    private void addGesturePoint(final int x, final int y, final long eventTime) {
        mGesturePointers.addPointer(mGesturePointerCount, x, y, mPointerId, (int) eventTime);
        mGesturePointerCount++;
    }

    private void startGesture(final long eventTime) {
        mInGesture = true;
        mTimerProxy.cancelKeyTimers();
        mIsRepeatableKey = false;
        final Key key = mCurrentKey;
        setReleasedKeyGraphics(key);
        // The key the gesture started on is released without being input.
        if (key != null) {
            callListenerOnRelease(key, key.mCode, true);
        }
        mCurrentKey = null;
        mLastGestureUpdateTime = eventTime;
        mListener.onStartBatchInput();
    }
}
