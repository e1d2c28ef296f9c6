package com.quadeno.inputmethod.labankey;

import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

/**
 * What the editor field allows, read once from its EditorInfo: completions, composing, correction,
 * the suggestion strip, automatic spaces and multiple lines. A null EditorInfo gives a field of
 * type null with everything off.
 */
public final class InputAttributes {
    private final int mInputType;

    final public boolean mInputTypeNoAutoCorrect;
    final public boolean mIsSettingsSuggestionStripOn;
    final public boolean mApplicationSpecifiedCompletionOn;
    final public boolean mShouldInsertSpacesAutomatically;
    final public boolean mComposingEnabled;
    final public boolean mSupportMultiLine;

    public InputAttributes(final EditorInfo editorInfo, final boolean isFullscreenMode) {
        final int inputType = null != editorInfo ? editorInfo.inputType : InputType.TYPE_NULL;
        final int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        mInputType = inputType;
        if (inputClass != InputType.TYPE_CLASS_TEXT) {
            // Numbers, phones, dates and fields of type null take no words: no strip, no
            // correction, no composing and no automatic spaces.
            mIsSettingsSuggestionStripOn = false;
            mInputTypeNoAutoCorrect = false;
            mApplicationSpecifiedCompletionOn = false;
            mShouldInsertSpacesAutomatically = false;
            mComposingEnabled = false;
            mSupportMultiLine = false;
            return;
        }
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;
        final boolean flagNoSuggestions =
                0 != (inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final boolean flagMultiLine =
                0 != (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        final boolean flagAutoCorrect =
                0 != (inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        final boolean flagAutoComplete =
                0 != (inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        final boolean isPassword = isPasswordVariation(variation);

        // Passwords, addresses and filters never show suggestions, and neither do fields that ask
        // for none or complete by themselves.
        mIsSettingsSuggestionStripOn = !(isPassword
                || isEmailVariation(variation)
                || InputType.TYPE_TEXT_VARIATION_URI == variation
                || InputType.TYPE_TEXT_VARIATION_FILTER == variation
                || flagNoSuggestions
                || flagAutoComplete);

        mShouldInsertSpacesAutomatically = !isPassword
                && !isEmailVariation(variation)
                && InputType.TYPE_TEXT_VARIATION_URI != variation;

        // A browser field without the auto-correct flag, a field without suggestions, and a
        // single-line field that does not ask for correction are not corrected.
        mInputTypeNoAutoCorrect =
                (variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT && !flagAutoCorrect)
                || flagNoSuggestions
                || (!flagAutoCorrect && !flagMultiLine);

        mApplicationSpecifiedCompletionOn = flagAutoComplete && isFullscreenMode;

        // Words are composed in every text field but passwords, whose characters must reach the
        // field one by one.
        mComposingEnabled = !isPassword;
        mSupportMultiLine = flagMultiLine;
    }

    private static boolean isPasswordVariation(final int variation) {
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    }

    private static boolean isEmailVariation(final int variation) {
        return variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
    }

    public boolean isPasswordInput() {
        return (mInputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && isPasswordVariation(mInputType & InputType.TYPE_MASK_VARIATION);
    }

    public boolean isURI() {
        return (mInputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (mInputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI;
    }

    public boolean isTypeNull() {
        return InputType.TYPE_NULL == mInputType;
    }

    public boolean isSameInputType(final EditorInfo editorInfo) {
        return editorInfo.inputType == mInputType;
    }

    /**
     * Whether the field's comma-separated private IME options hold the key, prefixed with
     * "packageName." when a package name is given.
     */
    public static boolean inPrivateImeOptions(final String packageName, final String key,
            final EditorInfo editorInfo) {
        if (editorInfo == null || TextUtils.isEmpty(editorInfo.privateImeOptions)) {
            return false;
        }
        final String findingKey = (packageName != null) ? packageName + "." + key : key;
        for (final String option : editorInfo.privateImeOptions.split(",")) {
            if (option.trim().equals(findingKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "\n mInputType = " + mInputType
                + "\n mInputTypeNoAutoCorrect = " + mInputTypeNoAutoCorrect
                + "\n mIsSettingsSuggestionStripOn = " + mIsSettingsSuggestionStripOn
                + "\n mApplicationSpecifiedCompletionOn = " + mApplicationSpecifiedCompletionOn
                + "\n mShouldInsertSpacesAutomatically = " + mShouldInsertSpacesAutomatically
                + "\n mComposingEnabled = " + mComposingEnabled
                + "\n mSupportMultiLine = " + mSupportMultiLine;
    }
}
