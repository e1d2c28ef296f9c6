/*
 * Turns a stream of touch positions into one navigation direction code by comparing each position
 * with the last position that produced a move. The larger axis of the movement decides between
 * left/right and up/down, and a move only counts once its distance plus a rounding allowance
 * reaches one configured step. When a direction fires, the reference point moves to the current
 * touch, so the next call measures from there. Up/down in a field without multi-line support comes
 * back as -22. The step values are copied from GspotNavigationView's static fields when the
 * detector is built, so they must be loaded first.
 */
package com.android.inputmethod.keyboard;

import com.quadeno.inputmethod.labankey.SettingsValues;

public class GspotDetector extends KeyDetector {
    private float mPrevX = 0f;
    private float mPrevY = 0f;
    // -12: no movement
    private int mPrevKeyCode = Keyboard.CODE_UNSPECIFIED;
    private final float mOneKeyEventDiffX = GspotNavigationView.sConvertXRatio;
    private final float mOneKeyEventDiffY = GspotNavigationView.sConvertYRatio;
    private final float mRoundStepRatio = GspotNavigationView.sRoundStepValue;
    /**
     * Rounding allowance in pixels. For example, a ratio of 28 and a round step of 0.06 give 1.68,
     * so a horizontal move of 26.32 px or more already counts as one step.
     */
    private final float mRoundXValue = mRoundStepRatio * mOneKeyEventDiffX;
    private final float mRoundYValue = mRoundStepRatio * mOneKeyEventDiffY;


    public GspotDetector() {
        // Hysteresis 0 is passed to the base class; this detector never looks up keys, so it has
        // no use for it.
        super(0);
    }

    @Override
    public boolean alwaysAllowsSlidingInput() {
        return true;
    }

    @Override
    public Key detectHitKey(final int touchX, final int touchY) {
        // No key lookup happens here; only detectHitKeyCode(float, float) produces results, from
        // movement alone.
        return null;
    }

    @Override
    public int detectHitKeyCode(final float touchX, final float touchY) {
        // (0,0) means there is no reference yet, so the touch becomes the reference. Its diffs are
        // then zero, which stays below one step with the usual ratios and yields CODE_UNSPECIFIED.
        if (mPrevX == 0 && mPrevY == 0) {
            mPrevX = touchX;
            mPrevY = touchY;
        }

        float diffx = touchX - mPrevX;
        float diffy = touchY - mPrevY;
        int keyCode = Keyboard.CODE_UNSPECIFIED;

        // Ties go to the horizontal axis. For example, diffx = 30 and diffy = -10 with ratio 28
        // gives 30 + 1.68 >= 28, so RIGHT is returned.
        if (Math.abs(diffx) >= Math.abs(diffy)) {
            if (Math.abs(diffx) + mRoundXValue >= mOneKeyEventDiffX) {
                keyCode = diffx < 0 ? Keyboard.CODE_NAVIGATION_LEFT : Keyboard.CODE_NAVIGATION_RIGHT;
            }
        } else {
            if (Math.abs(diffy) + mRoundYValue >= mOneKeyEventDiffY) {
                keyCode = diffy < 0 ? Keyboard.CODE_NAVIGATION_UP : Keyboard.CODE_NAVIGATION_DOWN;
            }
        }

        if (keyCode != Keyboard.CODE_UNSPECIFIED) {
            updatePrevKeyCode(keyCode);
            // The reference moves only when a direction fires, so a slow drag keeps adding
            // distance until it reaches a full step.
            setHistoricalCoordinate(touchX, touchY);

            // The real up/down code is already stored in mPrevKeyCode before it may be swapped for
            // -22.
            if (isUpOrDownCode(keyCode)) {
                SettingsValues settingsValues = SettingsValues.getCurrent();
                if (settingsValues != null && !settingsValues.isSupportMultiLine()) {
                    // Up/down is not available in a single-line field
                    keyCode = -22;
                }
            }
        } else {
            keyCode = Keyboard.CODE_UNSPECIFIED;
        }

        return keyCode;
    }

    private void updatePrevKeyCode(final int keyCode) {
        mPrevKeyCode = keyCode;
    }

    private void setHistoricalCoordinate(float x, float y) {
        setPrevX(x);
        setPrevY(y);
    }

    private boolean isUpOrDownCode (final int code) {
        return (code == Keyboard.CODE_NAVIGATION_UP || code == Keyboard.CODE_NAVIGATION_DOWN);
    }

    /**
     * Last direction detected, recorded before any -22 substitution; it is CODE_UNSPECIFIED until
     * the first step.
     */
    public int getPrevKeyCode() {
        return mPrevKeyCode;
    }

    private void setPrevX(float prevX) {
        this.mPrevX = prevX;
    }

    private void setPrevY(float prevY) {
        this.mPrevY = prevY;
    }

    /**
     * The touch listener reads this before calling detection, because a detection moves the
     * reference to the current touch.
     */
    public float getPrevX() {
        return mPrevX;
    }

    public float getPrevY() {
        return mPrevY;
    }
}
