package com.quadeno.inputmethod.labankey;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/**
 * Reads what an editor's input type and IME options ask of the keyboard.
 */
public final class InputTypeUtils {
    private InputTypeUtils() {
    }

    public static boolean isPasswordInputType(int inputType) {
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Returned for an editor with its own action label, whose own action id is then to be
     * performed.
     */
    public static final int IME_ACTION_CUSTOM_LABEL = EditorInfo.IME_MASK_ACTION + 1;

    /**
     * IME_ACTION_CUSTOM_LABEL for an editor's own action label; else the action of its IME
     * options, or IME_ACTION_NONE when it asks for no enter action.
     */
    public static int getImeOptionsActionIdFromEditorInfo(EditorInfo editorInfo) {
        if (editorInfo.actionLabel != null) {
            return IME_ACTION_CUSTOM_LABEL;
        }
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            return EditorInfo.IME_ACTION_NONE;
        }
        return editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
    }
}
