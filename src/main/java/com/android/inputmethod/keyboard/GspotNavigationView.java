/*
 * A full-keyboard popup panel that turns finger drags into repeated cursor navigation key events.
 * onTouchEvent swallows every event, so touches arrive through addTouchEvent. GspotOnTouchListener
 * asks a GspotDetector for a direction, turns the drag distance into a step count and hands it to
 * a KeyRepeatTimer thread. That thread fires one code per step through the KeyboardActionListener,
 * getting faster as steps pile up, until ACTION_UP or ACTION_CANCEL aborts it. The distance ratios
 * live in static fields, are loaded from resources in the constructor and are shared with
 * GspotDetector.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;

import java.util.concurrent.atomic.AtomicInteger;

public class GspotNavigationView extends MoreKeysKeyboardView implements MoreKeysPanel {
    // Default horizontal touch distance per move event
    private static final float DEFAULT_CONVERT_X_RATIO = 28f;
    // Default vertical touch distance per move event
    private static final float DEFAULT_CONVERT_Y_RATIO = 14f;
    // Default rounding added to step counts
    public static final float DEFAULT_ROUND_STEP = 0.06f;

    /**
     * Static so that GspotDetector can copy them; they stay 0 until a GspotNavigationView has been
     * constructed.
     */
    public static float sConvertXRatio;
    public static float sConvertYRatio;
    public static float sRoundStepValue;

    private Controller mController;
    private KeyDetector mKeyDetector;
    private KeyboardActionListener mKeyboardActionListener;
    private GspotOnTouchListener mGspotOnTouchListener;

    /**
     * Filled by getLocationInWindow with the parent keyboard's x and y, which become the popup
     * position.
     */
    private final int[] mCoordinates = new int[2];

    // CODE_UNSPECIFIED: no movement
    private volatile int mKeyCode = Keyboard.CODE_UNSPECIFIED;
    /**
     * Last code handled by the timer thread; a change against mKeyCode resets the repeat speed.
     */
    private volatile int mPrevKeyCode = Keyboard.CODE_UNSPECIFIED;

    private View mGspotView;
    private Drawable mDimDrawable;

    private MainKeyboardView mParentView;

    public GspotNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mainKeyboardViewStyle);
    }

    public GspotNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MainKeyboardView, defStyle, R.style.MainKeyboardView);

        Resources res = context.getResources();
        try {
            TypedValue value = new TypedValue();
            res.getValue(R.dimen.gspot_convert_diff_x_to_event, value, true);
            sConvertXRatio = value.getFloat();

            res.getValue(R.dimen.gspot_convert_diff_y_to_event, value, true);
            sConvertYRatio = value.getFloat();

            res.getValue(R.dimen.gspot_round_step_value, value, true);
            sRoundStepValue = value.getFloat();
        } catch (Exception ex) {
            // When a resource read fails, only values still at 0 or below fall back to the
            // defaults. Values read before the failure are kept, and so are values left by an
            // earlier instance.
            if (sConvertXRatio <= 0) {
                sConvertXRatio = DEFAULT_CONVERT_X_RATIO;
            }
            if (sConvertYRatio <= 0) {
                sConvertYRatio = DEFAULT_CONVERT_Y_RATIO;
            }
            if (sRoundStepValue <= 0) {
                sRoundStepValue = DEFAULT_ROUND_STEP;
            }
        }

        // Created after the static ratios are set, because the detector's final fields copy them
        // at construction.
        mKeyDetector = new GspotDetector();
        mKeyboardActionListener = KeyboardActionListener.EMPTY_LISTENER;
        // The listener also copies sConvertXRatio and sConvertYRatio into its own final fields, so
        // it too must come after loading.
        mGspotOnTouchListener = new GspotOnTouchListener(context);
        mDimDrawable = a.getDrawable(R.styleable.MainKeyboardView_gspotDimDrawable);

        // The dim background is applied only when the style defines a drawable and the target view
        // is found.
        if (mDimDrawable != null) {
            mGspotView = findViewById(R.id.gspot_navigation_keys_keyboard_view);
            if (mGspotView != null) {
                setBackgroundDrawableToGspotMainView(mGspotView, mDimDrawable);
            }
        }

        // disable KeyPreview
        setKeyPreviewPopupEnabled(false, 0);

        a.recycle();
    }

    @Override
    public void applyExternalTheme(ExternalKeyboardTheme theme) {
        // The theme replaces the dim drawable only when it supplies one; otherwise the styled
        // drawable stays.
        Drawable gspotNavigationDrawable = theme.getDrawable("gspotDimmingDrawable");
        if (gspotNavigationDrawable != null) {
            mDimDrawable = gspotNavigationDrawable;
            mGspotView = findViewById(R.id.gspot_navigation_keys_keyboard_view);
            if (mGspotView != null) {
                setBackgroundDrawableToGspotMainView(mGspotView, mDimDrawable);
            }
        }
    }

    private void setBackgroundDrawableToGspotMainView (View gspotView, Drawable dimDrawable) {
        // View.setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground is available from API 16
            gspotView.setBackground(dimDrawable);
        } else {
            gspotView.setBackgroundDrawable(dimDrawable);
        }
    }

    @Override
    public void showGspotNavigationPanel(
            final MainKeyboardView parentKeyboardView,
            Controller controller,
            PopupWindow window,
            KeyboardActionListener listener
    ) {
        mParentView = parentKeyboardView;
        mListener = listener;
        mController = controller;

        // This view's parent container becomes the popup content, with the container's measured
        // width and the parent keyboard's measured height. It is placed at the keyboard's window
        // location so it covers the keyboard. The container must be measured before this call.
        final View container = (View) getParent();
        window.setContentView(container);
        window.setWidth(container.getMeasuredWidth());
        window.setHeight(parentKeyboardView.getMeasuredHeight());
        parentKeyboardView.getLocationInWindow(mCoordinates);
        window.showAtLocation(parentKeyboardView, Gravity.NO_GRAVITY, mCoordinates[0], mCoordinates[1]);
        // The keyboard view's current size is stored on the parent view.
        mParentView.mGspotNavigationWidth = parentKeyboardView.getWidth();
        mParentView.mGspotNavigationHeight = parentKeyboardView.getHeight();
    }

    public void setKeyboardActionListener(KeyboardActionListener keyboardActionListener) {
        mKeyboardActionListener = keyboardActionListener;
        // Events are fired from the touch listener, so the listener has to be handed on there too.
        mGspotOnTouchListener.setKeyboardActionListener(mKeyboardActionListener);
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        // The base detector throws NullPointerException for a null keyboard, so setKeyboard must
        // not be given null.
        mKeyDetector.setKeyboard(keyboard, -getPaddingLeft(), -getPaddingTop() + mVerticalCorrection);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes and ignores every touch; real handling only runs through addTouchEvent.
        return true;
    }

    public void addTouchEvent(MotionEvent me) {
        mGspotOnTouchListener.onTouch(this, me);
    }

    private class GspotOnTouchListener implements View.OnTouchListener, View.OnLongClickListener {
        public final long mRepeatInterval;
        public final long mMaxRepeatInterval;
        public final long mStartDelay;
        private final float mConvertDiffXToKeyEventRatio;
        private final float mConvertDiffYToKeyEventRatio;
        private KeyboardActionListener mKeyboardActionListener;
        private KeyRepeatTimer mTimer;

        /**
         * Events repeat every 20 ms with no start delay. mMaxRepeatInterval is the lower bound
         * passed to Math.max for each sleep in the timer loop.
         */
        public GspotOnTouchListener(Context context){
            // Default repeat timing for the navigation touch handling.
            mRepeatInterval         = 20;
            mMaxRepeatInterval      = 0;
            mStartDelay             = 0;
            mConvertDiffXToKeyEventRatio = sConvertXRatio;
            mConvertDiffYToKeyEventRatio = sConvertYRatio;
            mKeyboardActionListener = KeyboardActionListener.EMPTY_LISTENER;
        }

        @Override
        public boolean onTouch(View v, MotionEvent me) {
            boolean consume;
            switch (me.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // ACTION_UP and ACTION_CANCEL stop the repeat. Every other action, including
                    // DOWN, goes through detection.
                    abortRepeat();
                    // Clearing the active direction means the next touch that moves in any
                    // direction starts a fresh repeat.
                    mKeyCode = Keyboard.CODE_UNSPECIFIED;
                    consume = false;
                    break;

                default: {
                    // The old reference point is captured because detectHitKeyCode moves it to
                    // this touch when a direction fires; steps are measured from the old point.
                    final float prevX = ((GspotDetector) mKeyDetector).getPrevX();
                    final float prevY = ((GspotDetector) mKeyDetector).getPrevY();
                    final int keyCode = mKeyDetector.detectHitKeyCode(me.getX(), me.getY());
                    // A new direction resets the timer and adds steps. For example, a drag from x
                    // = 100 to 160 with ratio 28 reports RIGHT, and 60 / 28 = 2.14 rounds to 2
                    // steps. A first -22 also lands here; it counts no steps, since
                    // increaseMoveStep has no axis for it.
                    if (keyCode != Keyboard.CODE_UNSPECIFIED && mKeyCode != keyCode) {
                        mKeyCode = keyCode;
                        startMoveToNewDirection();
                        increaseMoveStep(me, prevX, prevY);
                    } else if (keyCode == -22) {
                        // don't keep moving up/down when in single line
                    } else if (mKeyCode != Keyboard.CODE_UNSPECIFIED) {
                        // This is reached when the detector repeats the active direction or
                        // reports no movement. Below one step the rounded count is 0 (20 px / 28 =
                        // 0.71, plus 0.06, gives 0), so nothing is added.
                        increaseMoveStep(me, prevX, prevY);
                    }
                    consume = true;
                    break;
                }
            }
            return consume;
        }

        private synchronized void startMoveToNewDirection() {
            // A sleeping, unaborted timer is reused by resetting its step and speed. Otherwise the
            // old thread is aborted and a new thread is started.
            if (mTimer != null
              && mTimer.getState() == Thread.State.TIMED_WAITING
              && mTimer.mAborted == false) {
                // initConfig installs a new zero counter, so any steps still pending for the old
                // direction are dropped.
                mTimer.initConfig();
            } else {
                if (mTimer != null) {
                    mTimer.abort();
                }
                mTimer = new KeyRepeatTimer();
                mTimer.setPriority(Thread.MAX_PRIORITY);
                mTimer.start();
            }
        }

        private void increaseMoveStep(MotionEvent me, float prevX, float prevY) {
            // Steps are ignored until a timer exists, which happens first in
            // startMoveToNewDirection.
            if (mKeyDetector != null && mTimer != null) {
                float eventX = me.getX();
                float eventY = me.getY();
                float steps = 0;
                switch (mKeyCode) {
                    case Keyboard.CODE_NAVIGATION_LEFT:
                    case Keyboard.CODE_NAVIGATION_RIGHT:
                        steps = Math.abs(eventX - prevX) / mConvertDiffXToKeyEventRatio;
                        break;
                    case Keyboard.CODE_NAVIGATION_UP:
                    case Keyboard.CODE_NAVIGATION_DOWN:
                        steps = Math.abs(eventY - prevY) / mConvertDiffYToKeyEventRatio;
                        break;
                    default:
                        break;
                }
                mTimer.increaseStep(roundStep(steps));
            }
        }

        private int roundStep(float step) {
            // Truncates after adding the fixed DEFAULT_ROUND_STEP, not the loaded sRoundStepValue.
            // For example, 2.95 becomes 3 while 2.9 becomes 2.
            return (int) (step + DEFAULT_ROUND_STEP);
        }

        private synchronized void abortRepeat() {
            if (mTimer != null) {
                mTimer.abort();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return true;// Consume long press event
        }

        public void setKeyboardActionListener(KeyboardActionListener keyboardActionListener) {
            this.mKeyboardActionListener = keyboardActionListener;
        }

        /**
         * Runs on the timer thread, once per pending step.
         */
        private void fireKeyEvent() {
            final int keyCode = mKeyCode;
            if (keyCode != Keyboard.CODE_UNSPECIFIED
              && mPrevKeyCode != Keyboard.CODE_UNSPECIFIED
              && keyCode != mPrevKeyCode) {
                // A change of direction drops the speed to 0, so pacing goes back to the full 20
                // ms interval.
                mTimer.resetSpeed();
            }
            // Updated even for codes that are not sent, so a later valid code is still compared
            // with the latest value.
            mPrevKeyCode = keyCode;
            if (isValidKeyGspotCode(keyCode)) {
                // Each step is sent as input with coordinates -1, then a release, then a request
                // for the cursor-move sound.
                mKeyboardActionListener.onCodeInput(keyCode, -1, -1);
                mKeyboardActionListener.onReleaseKey(keyCode, false);
                // CODE_UNSPECIFIED and -22 are never sent.
                mKeyboardActionListener.onCustomRequest(LatinIME.CODE_PLAY_CURSOR_MOVE_SOUND);
            }
        }

        private boolean isValidKeyGspotCode(final int code) {
            return code != Keyboard.CODE_UNSPECIFIED
                                && code != -22;
        }

        /**
         * Background thread that paces key events. The pending step counter says how many events
         * remain, and mSpeed shortens the sleep between them.
         */
        private class KeyRepeatTimer extends Thread {
            private volatile boolean mAborted;
            private volatile int mSpeed;
            private volatile AtomicInteger mStep;

            public KeyRepeatTimer() {
                initConfig();
            }

            private void initConfig() {
                mAborted = false;
                mSpeed = 0;
                // A new AtomicInteger replaces the old one, so any increase still in flight on the
                // old counter is lost.
                mStep = new AtomicInteger(0);
            }

            @Override
            public void run() {
                try {
                    // Initial delay before repeating.
                    Thread.sleep(mStartDelay);
                } catch (InterruptedException ignored) {
                }

                // Each pass fires one event if steps are pending and otherwise resets the speed,
                // then sleeps for 20 minus speed ms, never below 0. For example, step increases of
                // 2 and then 3 give a speed of 2 + 5 = 7 and sleeps of 13 ms; from a speed of 20
                // upward it sleeps 0 ms.
                while (!mAborted) {
                    if (mStep.get() > 0) {
                        fireKeyEvent();
                        decreaseStep(1);
                    } else {
                        resetSpeed();
                    }

                    try {
                        final long delta = mRepeatInterval - getSpeed();
                        // Any exception during sleep is swallowed, and the loop goes on until
                        // mAborted is seen.
                        Thread.sleep(Math.max(delta, mMaxRepeatInterval));
                    } catch (Exception e) {
                    }
                }
            }

            public void abort() {
                // Only sets the flag; the thread is not interrupted and leaves after finishing its
                // current pass and sleep.
                mAborted = true;
            }

            public int getSpeed() {
                return mSpeed;
            }

            public void resetSpeed(){
                mSpeed = 0;
            }

            public synchronized int increaseStep(int step) {
                if (step > 0) {
                    // Speed grows by the new pending total, not by the added amount, so a long
                    // drag speeds up quickly. Counts of 0 or less change nothing.
                    mSpeed += mStep.addAndGet(step);
                }
                return mStep.get();
            }

            private synchronized void decreaseStep(int step) {
                // Clamps a counter that has gone negative back to 0 instead of decreasing it
                // further.
                if (mStep.get() <= 0) {
                    mStep.set(0);
                } else {
                    mStep.addAndGet(step * -1);
                }
            }

        }
    }
}
