package com.android.inputmethod.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * A view that shows a small keyboard in a popup window over a parent view: the more keys of a
 * long-pressed key, the navigation (arrow) keys, or the more suggestions. Its keys are picked by
 * sliding the finger that opened it, or by tapping them.
 */
public class MoreKeysKeyboardView extends KeyboardView implements MoreKeysPanel,
        PointerTracker.DrawingProxy {
    private final int[] mCoordinates = new int[2];

    private KeyDetector mKeyDetector;

    private Controller mController;
    protected KeyboardActionListener mListener;
    private PointerTracker.TimerProxy mTimerProxy = new PointerTracker.TimerProxy.Adapter();
    private int mOriginX;
    private int mOriginY;

    /**
     * Passes the panel's key events on to the listener it was shown with; the codes carry no
     * touch position, since proximity does not apply to a panel's keys.
     */
    private final KeyboardActionListener mMoreKeysKeyboardListener =
            new KeyboardActionListener.Adapter() {
        @Override
        public void onCodeInput(final int primaryCode, final int x, final int y) {
            mListener.onCodeInput(primaryCode, -1, -1);
        }

        @Override
        public void onTextInput(final CharSequence text) {
            mListener.onTextInput(text);
        }

        @Override
        public void onCancelInput() {
            mListener.onCancelInput();
        }

        @Override
        public void onPressKey(final int primaryCode) {
            mListener.onPressKey(primaryCode);
        }

        @Override
        public void onReleaseKey(final int primaryCode, final boolean withSliding) {
            mListener.onReleaseKey(primaryCode, withSliding);
        }

        @Override
        public boolean onCustomRequest(final int requestCode) {
            return mListener.onCustomRequest(requestCode);
        }
    };

    public MoreKeysKeyboardView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.moreKeysKeyboardViewStyle);
    }

    public MoreKeysKeyboardView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        mKeyDetector = new MoreKeysDetector(getResources().getDimension(
                R.dimen.more_keys_keyboard_slide_allowance));
        mListener = KeyboardActionListener.EMPTY_LISTENER;
        setKeyPreviewPopupEnabled(false, 0);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final Keyboard keyboard = getKeyboard();
        if (keyboard != null) {
            final int width = keyboard.mOccupiedWidth + getPaddingLeft() + getPaddingRight();
            final int height = keyboard.mOccupiedHeight + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Navigation keys get a detector that splits the square panel along its diagonals; other
     * keyboards one that picks the nearest key.
     */
    @Override
    public void setKeyboard(final Keyboard keyboard) {
        super.setKeyboard(keyboard);
        if (keyboard instanceof NavigationKeysKeyboard) {
            if (!(mKeyDetector instanceof NavigationKeysDetector)) {
                mKeyDetector = new NavigationKeysDetector(0);
            }
        } else if (!(mKeyDetector instanceof MoreKeysDetector)) {
            mKeyDetector = new MoreKeysDetector(getResources().getDimension(
                    R.dimen.more_keys_keyboard_slide_allowance));
        }
        mKeyDetector.setKeyboard(keyboard, -getPaddingLeft(),
                -getPaddingTop() + mVerticalCorrection);
    }

    @Override
    public KeyDetector getKeyDetector() {
        return mKeyDetector;
    }

    @Override
    public KeyboardActionListener getKeyboardActionListener() {
        return mMoreKeysKeyboardListener;
    }

    @Override
    public PointerTracker.DrawingProxy getDrawingProxy() {
        return this;
    }

    @Override
    public PointerTracker.TimerProxy getTimerProxy() {
        return mTimerProxy;
    }

    @Override
    public void setKeyPreviewPopupEnabled(final boolean previewEnabled, final int delay) {
        // More keys keyboard needs no pop-up key preview displayed, so we pass always false with a
        // delay of 0. The delay does not matter actually since the popup is not shown anyway.
        super.setKeyPreviewPopupEnabled(false, 0);
    }

    /**
     * The x of the touch point in this keyboard that the first key goes above.
     */
    protected int getDefaultCoordX() {
        final Keyboard keyboard = getKeyboard();
        if (keyboard instanceof MoreKeysKeyboard) {
            return ((MoreKeysKeyboard) keyboard).getDefaultCoordX();
        }
        return keyboard.mOccupiedWidth / 2;
    }

    @Override
    public void showMoreKeysPanel(final View parentView, final Controller controller,
            final int pointX, final int pointY, final PopupWindow window,
            final KeyboardActionListener listener) {
        mController = controller;
        mListener = listener;
        final View container = getContainerView();
        final int defaultCoordX = getDefaultCoordX();
        // The coordinates of panel's left-top corner in parentView's coordinate system.
        final int x = pointX - defaultCoordX - container.getPaddingLeft();
        final int y = pointY - container.getMeasuredHeight() + container.getPaddingBottom();

        showInWindow(parentView, window, container, x, y, container.getMeasuredWidth(),
                container.getMeasuredHeight());
    }

    /**
     * Shows the navigation keys centred over the keyboard; they repeat on the keyboard's timers
     * while held.
     */
    @Override
    public void showNavigationPanel(final MainKeyboardView keyboardView,
            final Controller controller, final PopupWindow window,
            final KeyboardActionListener listener) {
        mController = controller;
        mListener = listener;
        mTimerProxy = keyboardView.getTimerProxy();
        final View container = getContainerView();
        final int x = (keyboardView.getWidth() - container.getMeasuredWidth()) / 2;
        final int y = keyboardView.getPaddingTop()
                + (keyboardView.getHeight() - keyboardView.getPaddingTop()
                        - container.getMeasuredHeight()) / 2;
        showInWindow(keyboardView, window, container, x, y, container.getMeasuredWidth(),
                container.getMeasuredHeight());
    }

    /**
     * Covers the keyboard with this panel.
     */
    @Override
    public void showGspotNavigationPanel(final MainKeyboardView keyboardView,
            final Controller controller, final PopupWindow window,
            final KeyboardActionListener listener) {
        mController = controller;
        mListener = listener;
        final View container = getContainerView();
        showInWindow(keyboardView, window, container, 0, 0, container.getMeasuredWidth(),
                keyboardView.getMeasuredHeight());
    }

    private void showInWindow(final View parentView, final PopupWindow window,
            final View container, final int x, final int y, final int width, final int height) {
        window.setContentView(container);
        window.setWidth(width);
        window.setHeight(height);
        parentView.getLocationInWindow(mCoordinates);
        window.showAtLocation(parentView, Gravity.NO_GRAVITY,
                x + mCoordinates[0], y + mCoordinates[1]);

        mOriginX = x + container.getPaddingLeft();
        mOriginY = y + container.getPaddingTop();
    }

    @Override
    public boolean isShowingInParent() {
        return getContainerView().getParent() != null;
    }

    @Override
    public int translateX(final int x) {
        return x - mOriginX;
    }

    @Override
    public int translateY(final int y) {
        return y - mOriginY;
    }

    @Override
    public View getContainerView() {
        return (View) getParent();
    }

    @Override
    public boolean dismissMoreKeysPanel() {
        if (mController == null) {
            return false;
        }
        return mController.dismissMoreKeysPanel();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent me) {
        final int action = me.getActionMasked();
        final long eventTime = me.getEventTime();
        final int index = me.getActionIndex();
        final int x = (int) me.getX(index);
        final int y = (int) me.getY(index);
        final int pointerId = me.getPointerId(index);
        final PointerTracker tracker = PointerTracker.getPointerTracker(pointerId, this);
        if (action == MotionEvent.ACTION_MOVE) {
            tracker.onMoveEvent(x, y, eventTime);
        } else {
            tracker.processMotionEvent(action, x, y, eventTime, this);
        }
        return true;
    }

    /**
     * Picks the key nearest the touch, and none when the touch is farther below the panel than
     * the slide allowance, so a finger that slides off the panel cancels.
     */
    private static final class MoreKeysDetector extends KeyDetector {
        private final int mSlideAllowanceSquare;
        private final int mSlideAllowanceSquareTop;

        public MoreKeysDetector(final float slideAllowance) {
            super(0);
            mSlideAllowanceSquare = (int) (slideAllowance * slideAllowance);
            // Top slide allowance is slightly longer (sqrt(2) times) than other edges.
            mSlideAllowanceSquareTop = mSlideAllowanceSquare * 2;
        }

        @Override
        public boolean alwaysAllowsSlidingInput() {
            return true;
        }

        @Override
        public Key detectHitKey(final int x, final int y) {
            final int touchX = getTouchX(x);
            final int touchY = getTouchY(y);

            Key nearestKey = null;
            int nearestDist = (y < 0) ? mSlideAllowanceSquareTop : mSlideAllowanceSquare;
            for (final Key key : getKeyboard().getKeys()) {
                final int dist = key.squaredDistanceToEdge(touchX, touchY);
                if (dist < nearestDist) {
                    nearestKey = key;
                    nearestDist = dist;
                }
            }
            return nearestKey;
        }
    }
}
