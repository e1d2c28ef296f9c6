/*
 * Keeps one shared instance that remembers the current keyboard view. Both notify methods read the
 * element id of that view's keyboard, pick a spoken string resource and pass its text to
 * AccessibilityUtils.speak, which stays silent unless accessibility is on. setView must be called
 * first; until then both methods return without speaking. Shifted symbols count as shift on. An
 * element that is neither letters nor symbols makes notifySymbolsState say nothing, while
 * notifyShiftState reports shift off.
 */
package com.android.inputmethod.accessibility;

import android.content.Context;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.base.R;

/**
 * Speaks the keyboard's state changes for touch exploration: the shift state and the switch
 * between letters and symbols. It follows the keyboard view of the current input view.
 */
public final class AccessibleKeyboardViewProxy {
    private static final AccessibleKeyboardViewProxy sInstance = new AccessibleKeyboardViewProxy();

    /**
     * Null until setView; each call replaces it, so notices follow the latest view.
     */
    private MainKeyboardView mView;

    public static AccessibleKeyboardViewProxy getInstance() {
        return sInstance;
    }

    private AccessibleKeyboardViewProxy() {
        // This class is not publicly instantiable.
    }

    public void setView(final MainKeyboardView view) {
        mView = view;
    }

    public void notifyShiftState() {
        // With no view, or a view that has no keyboard yet, there is no state to describe.
        if (mView == null || mView.getKeyboard() == null) {
            return;
        }
        final Keyboard keyboard = mView.getKeyboard();
        final Context context = mView.getContext();
        final int resId;
        // Both locked elements read as locked, so pressing shift while locked still announces
        // locked.
        switch (keyboard.mId.mElementId) {
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCKED:
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED:
                resId = R.string.spoken_description_shiftmode_locked;
                break;
            case KeyboardId.ELEMENT_ALPHABET_AUTOMATIC_SHIFTED:
            case KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED:
            case KeyboardId.ELEMENT_SYMBOLS_SHIFTED:
                resId = R.string.spoken_description_shiftmode_on;
                break;
            // Every other element, including unshifted letters and unshifted symbols, reads as
            // shift off.
            default:
                resId = R.string.spoken_description_shiftmode_off;
                break;
        }
        AccessibilityUtils.getInstance().speak(context.getText(resId));
    }

    public void notifySymbolsState() {
        if (mView == null || mView.getKeyboard() == null) {
            return;
        }
        final Keyboard keyboard = mView.getKeyboard();
        final Context context = mView.getContext();
        final int resId;
        switch (keyboard.mId.mElementId) {
            case KeyboardId.ELEMENT_ALPHABET:
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCKED:
            case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED:
            case KeyboardId.ELEMENT_ALPHABET_AUTOMATIC_SHIFTED:
            case KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED:
                resId = R.string.spoken_description_mode_alpha;
                break;
            case KeyboardId.ELEMENT_SYMBOLS:
            case KeyboardId.ELEMENT_SYMBOLS_SHIFTED:
                resId = R.string.spoken_description_mode_symbol;
                break;
            // Any other element is neither letters nor symbols, so nothing is spoken.
            default:
                return;
        }
        AccessibilityUtils.getInstance().speak(context.getText(resId));
    }
}
