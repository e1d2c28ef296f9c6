/*
 * Identifies one built keyboard by the layout element, editor mode, locale, orientation, size and
 * the key options it was built with, so equal ids can share one cached keyboard. The
 * editor-derived values (password, multi-line, enter action, label, next and previous navigation)
 * are read on demand from the stored EditorInfo rather than kept as fields. The hash is worked out
 * once in the constructor from the same values equals compares, so the two agree. toString and the
 * static name helpers turn the ids into text for logging.
 */
package com.android.inputmethod.keyboard;

import android.content.res.Configuration;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import java.util.Arrays;
import java.util.Locale;

/**
 * Unique identifier of each keyboard type: the element of the layout set (alphabet, shifted,
 * symbols, ...), the editor mode (text, URL, email, phone, number, ...), the locale and the
 * options the layout is built with. Equal ids share one cached keyboard.
 */
public final class KeyboardId {
    public static final int MODE_TEXT = 0;
    public static final int MODE_URL = 1;
    public static final int MODE_EMAIL = 2;
    public static final int MODE_IM = 3;
    public static final int MODE_PHONE = 4;
    public static final int MODE_NUMBER = 5;
    public static final int MODE_DATE = 6;
    public static final int MODE_TIME = 7;
    public static final int MODE_DATETIME = 8;

    /**
     * The order matters: isAlphabetKeyboard treats every element below ELEMENT_SYMBOLS (the plain
     * alphabet and its four shifted forms) as alphabet, so a new alphabet form must be numbered
     * below 5 and other elements at 5 or above.
     */
    public static final int ELEMENT_ALPHABET = 0;
    public static final int ELEMENT_ALPHABET_MANUAL_SHIFTED = 1;
    public static final int ELEMENT_ALPHABET_AUTOMATIC_SHIFTED = 2;
    public static final int ELEMENT_ALPHABET_SHIFT_LOCKED = 3;
    public static final int ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED = 4;
    public static final int ELEMENT_SYMBOLS = 5;
    public static final int ELEMENT_SYMBOLS_SHIFTED = 6;
    public static final int ELEMENT_PHONE = 7;
    public static final int ELEMENT_PHONE_SYMBOLS = 8;
    public static final int ELEMENT_NUMBER = 9;

    /** The action of an editor that gives its own action label. */
    public static final int IME_ACTION_CUSTOM_LABEL = EditorInfo.IME_MASK_ACTION + 1;

    public final Locale mLocale;
    public final int mOrientation;
    public final int mWidth;
    public final int mHeight;
    public final int mMode;
    public final int mElementId;
    /**
     * Never null, since the constructor substitutes a fresh EditorInfo, so the derived queries
     * read it without checks.
     */
    private final EditorInfo mEditorInfo;
    public final boolean mShortcutKeyEnabled;
    public final boolean mLanguageSwitchKeyEnabled;
    public final boolean mHideKeyboardKeyEnabled;
    public final boolean mNavigationKeys;
    public final boolean mNavigationKeysOnTop;
    public final boolean mDisplayCapitalLetters;
    public final boolean mShowNumberHints;
    /**
     * Kept as a String so equals compares the label's text.
     */
    public final String mCustomActionLabel;

    private final int mHashCode;

    public KeyboardId(int elementId, Locale locale, int orientation, int width, int height,
            int mode, EditorInfo editorInfo, boolean shortcutKeyEnabled,
            boolean languageSwitchKeyEnabled, boolean hideKeyboardKeyEnabled,
            boolean navigationKeys, boolean navigationKeysOnTop, boolean displayCapitalLetters,
            boolean showNumberHints) {
        mLocale = locale;
        mOrientation = orientation;
        mWidth = width;
        mHeight = height;
        mMode = mode;
        mElementId = elementId;
        // A null editor gets an empty EditorInfo, so ids built without an editor still answer the
        // derived queries.
        mEditorInfo = (editorInfo != null) ? editorInfo : new EditorInfo();
        mShortcutKeyEnabled = shortcutKeyEnabled;
        mLanguageSwitchKeyEnabled = languageSwitchKeyEnabled;
        mHideKeyboardKeyEnabled = hideKeyboardKeyEnabled;
        mNavigationKeys = navigationKeys;
        mNavigationKeysOnTop = navigationKeysOnTop;
        mDisplayCapitalLetters = displayCapitalLetters;
        mShowNumberHints = showNumberHints;
        mCustomActionLabel = (mEditorInfo.actionLabel != null)
                ? mEditorInfo.actionLabel.toString() : null;

        // Must come last: computeHashCode reads the fields and derived values set above.
        mHashCode = computeHashCode(this);
    }

    /**
     * Boxes the values into one array for Arrays.hashCode; the list has to match the comparisons
     * in equals, so a value added to one must be added to the other.
     */
    private static int computeHashCode(final KeyboardId id) {
        return Arrays.hashCode(new Object[] {
                id.mOrientation,
                id.mElementId,
                id.mMode,
                id.mWidth,
                id.mHeight,
                id.passwordInput(),
                id.mShortcutKeyEnabled,
                id.mLanguageSwitchKeyEnabled,
                id.mHideKeyboardKeyEnabled,
                id.mNavigationKeys,
                id.mNavigationKeysOnTop,
                id.mDisplayCapitalLetters,
                id.mShowNumberHints,
                id.isMultiLine(),
                id.imeAction(),
                id.mCustomActionLabel,
                id.navigateNext(),
                id.navigatePrevious(),
                id.mLocale
        });
    }

    /**
     * Compares derived editor values, not the EditorInfo itself, so two editors that differ only
     * in fields the keyboard ignores give equal ids; TextUtils.equals lets both labels be null.
     */
    private boolean equals(final KeyboardId other) {
        if (other == this)
            return true;
        return other.mOrientation == mOrientation
                && other.mElementId == mElementId
                && other.mMode == mMode
                && other.mWidth == mWidth
                && other.mHeight == mHeight
                && other.passwordInput() == passwordInput()
                && other.mShortcutKeyEnabled == mShortcutKeyEnabled
                && other.mLanguageSwitchKeyEnabled == mLanguageSwitchKeyEnabled
                && other.mHideKeyboardKeyEnabled == mHideKeyboardKeyEnabled
                && other.mNavigationKeys == mNavigationKeys
                && other.mNavigationKeysOnTop == mNavigationKeysOnTop
                && other.mDisplayCapitalLetters == mDisplayCapitalLetters
                && other.mShowNumberHints == mShowNumberHints
                && other.isMultiLine() == isMultiLine()
                && other.imeAction() == imeAction()
                && TextUtils.equals(other.mCustomActionLabel, mCustomActionLabel)
                && other.navigateNext() == navigateNext()
                && other.navigatePrevious() == navigatePrevious()
                && other.mLocale.equals(mLocale);
    }

    public boolean isAlphabetKeyboard() {
        // For example ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED (4) is alphabet, ELEMENT_PHONE (7) is
        // not.
        return mElementId < ELEMENT_SYMBOLS;
    }

    public boolean navigateNext() {
        // True when the editor sets the navigate-next flag or its enter action is itself next.
        return (mEditorInfo.imeOptions & EditorInfo.IME_FLAG_NAVIGATE_NEXT) != 0
                || imeAction() == EditorInfo.IME_ACTION_NEXT;
    }

    public boolean navigatePrevious() {
        return (mEditorInfo.imeOptions & EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS) != 0
                || imeAction() == EditorInfo.IME_ACTION_PREVIOUS;
    }

    public boolean passwordInput() {
        final int inputType = mEditorInfo.inputType;
        // Variation values are only meaningful within their class, so the class is checked before
        // the variation is compared.
        final int variation = inputType & InputType.TYPE_MASK_VARIATION;
        final int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        if (inputClass == InputType.TYPE_CLASS_TEXT) {
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        // Outside the text class only a number field with the number password variation counts as
        // password input.
        return inputClass == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    public boolean isMultiLine() {
        // The multi-line flag is tested on the whole input type, whatever its class.
        return (mEditorInfo.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    }

    /**
     * The editor action the enter key performs; IME_ACTION_NONE when the editor asks for no
     * action or for a plain enter key.
     */
    public int imeAction() {
        // The low bits masked by IME_MASK_ACTION hold the action the editor asked for.
        final int actionId = mEditorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        // The no-enter-action flag wins over everything; for example imeOptions of a search action
        // plus this flag give IME_ACTION_NONE.
        if ((mEditorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            return EditorInfo.IME_ACTION_NONE;
        } else if (mEditorInfo.actionLabel != null) {
            // An action label wins over the action id; IME_ACTION_CUSTOM_LABEL is one above the
            // action mask, so no masked id can equal it.
            return IME_ACTION_CUSTOM_LABEL;
        } else {
            return actionId;
        }
    }

    /**
     * The action id handed to the editor when the action key is pressed: the custom action id
     * of the editor when it gave an action label, otherwise the action of imeAction().
     */
    public int imeActionId() {
        final int actionId = imeAction();
        // With a custom label the editor's own actionId is returned, since the custom label
        // constant is not an action the editor knows.
        return actionId == IME_ACTION_CUSTOM_LABEL ? mEditorInfo.actionId : actionId;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false without reaching the typed
        // overload.
        return other instanceof KeyboardId && equals((KeyboardId) other);
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the digits of the size the same whatever the default locale; only part
        // of the options appear in the text.
        return String.format(Locale.ROOT, "[%s %s:%s %s %dx%d %s%s%s%s%s%s%s%s]",
                elementIdToName(mElementId),
                mLocale,
                modeName(mMode),
                mOrientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port",
                mWidth, mHeight,
                actionName(imeAction()),
                (navigateNext() ? " navigateNext" : ""),
                (navigatePrevious() ? " navigatePrevious" : ""),
                (passwordInput() ? " passwordInput" : ""),
                (mShortcutKeyEnabled ? " shortcutKeyEnabled" : ""),
                (mLanguageSwitchKeyEnabled ? " languageSwitchKeyEnabled" : ""),
                (mNavigationKeys ? " navigationKeys" : ""),
                (isMultiLine() ? " isMultiLine" : ""));
    }

    /**
     * Whether two editors would be given the same keyboard: same input type, same options and
     * same private options. Two nulls are equivalent, a null and a non-null are not.
     */
    public static boolean equivalentEditorInfoForKeyboard(final EditorInfo a, final EditorInfo b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        // Only input type, options and private options are compared; other EditorInfo fields do
        // not affect the answer.
        return a.inputType == b.inputType
                && a.imeOptions == b.imeOptions
                && TextUtils.equals(a.privateImeOptions, b.privateImeOptions);
    }

    public static String elementIdToName(final int elementId) {
        switch (elementId) {
        case ELEMENT_ALPHABET: return "alphabet";
        case ELEMENT_ALPHABET_MANUAL_SHIFTED: return "alphabetManualShifted";
        case ELEMENT_ALPHABET_AUTOMATIC_SHIFTED: return "alphabetAutomaticShifted";
        case ELEMENT_ALPHABET_SHIFT_LOCKED: return "alphabetShiftLocked";
        case ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED: return "alphabetShiftLockShifted";
        case ELEMENT_SYMBOLS: return "symbols";
        case ELEMENT_SYMBOLS_SHIFTED: return "symbolsShifted";
        case ELEMENT_PHONE: return "phone";
        case ELEMENT_PHONE_SYMBOLS: return "phoneSymbols";
        case ELEMENT_NUMBER: return "number";
        // Unknown element ids give null, which toString prints as "null".
        default: return null;
        }
    }

    public static String modeName(final int mode) {
        switch (mode) {
        case MODE_TEXT: return "text";
        case MODE_URL: return "url";
        case MODE_EMAIL: return "email";
        case MODE_IM: return "im";
        case MODE_PHONE: return "phone";
        case MODE_NUMBER: return "number";
        case MODE_DATE: return "date";
        case MODE_TIME: return "time";
        case MODE_DATETIME: return "datetime";
        // Unknown modes give null as well.
        default: return null;
        }
    }

    public static String actionName(final int actionId) {
        // For example action id 3 gives "action3", and the custom label constant gives
        // "actionCustomLabel".
        return (actionId == IME_ACTION_CUSTOM_LABEL) ? "actionCustomLabel"
                : "action" + actionId;
    }
}
