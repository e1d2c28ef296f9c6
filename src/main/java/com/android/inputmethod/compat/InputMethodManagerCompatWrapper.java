package com.android.inputmethod.compat;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.quadeno.inputmethod.labankey.InputMethodSubtype;
import com.quadeno.inputmethod.labankey.SubtypeManager;

/**
 * The IME's one door to input method management: the picker of input methods is the system's,
 * while subtypes are the keyboard's own and go to SubtypeManager.
 */
public final class InputMethodManagerCompatWrapper {
    private static final InputMethodManagerCompatWrapper sInstance =
            new InputMethodManagerCompatWrapper();

    private InputMethodManager mImm;
    private SubtypeManager mSubtypeManager;

    private InputMethodManagerCompatWrapper() {
        // Intentional empty constructor for singleton.
    }

    public static InputMethodManagerCompatWrapper getInstance() {
        return sInstance;
    }

    /**
     * Must run before any other call.
     */
    public static void init(final Context context) {
        sInstance.mImm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        sInstance.mSubtypeManager = SubtypeManager.getInstance(context);
    }

    public void setSubtypeChangedListener(final SubtypeManager.SubtypeChangedListener listener) {
        mSubtypeManager.setSubtypeChangedListener(listener);
    }

    public InputMethodSubtype getCurrentInputMethodSubtype() {
        return mSubtypeManager.getCurrentInputMethodSubtype();
    }

    public void switchToNextSubtype() {
        mSubtypeManager.switchToNextSubtype();
    }

    public void switchToPreviousSubtype() {
        mSubtypeManager.switchToPreviousSubtype();
    }

    public void useSubtype(final InputMethodSubtype subtype) {
        mSubtypeManager.setCurrentSubtype(subtype);
    }

    public void showInputMethodPicker() {
        if (mImm != null) {
            mImm.showInputMethodPicker();
        }
    }
}
