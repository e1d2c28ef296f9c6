package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.internal.KeyboardBuilder;
import com.android.inputmethod.keyboard.internal.KeyboardParams;
import com.quadeno.inputmethod.labankey.InputMethodSubtype;
import com.quadeno.inputmethod.labankey.LocaleUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * The keyboards of one editor and subtype: which layout resource each element (alphabet and its
 * shifted forms, symbols, phone, number) is read from, and with which options (editor mode,
 * geometry, number row, navigation keys, the keys the settings turn on). Keyboards are built when
 * first asked for and cached by their {@link KeyboardId} across layout sets until
 * {@link #clearKeyboardCache()}.
 */
public final class KeyboardLayoutSet {
    private static final String TAG = KeyboardLayoutSet.class.getSimpleName();
    private static final boolean DEBUG_CACHE = false;

    private static final String LANGUAGE_VIETNAMESE = "vi";

    private final Context mContext;
    private final Params mParams;
    private KeyboardTheme mTheme;

    private static final HashMap<KeyboardId, SoftReference<Keyboard>> sKeyboardCache =
            new HashMap<KeyboardId, SoftReference<Keyboard>>();

    @SuppressWarnings("serial")
    public static final class KeyboardLayoutSetException extends RuntimeException {
        public final KeyboardId mKeyboardId;

        public KeyboardLayoutSetException(final Throwable cause, final KeyboardId keyboardId) {
            super(cause);
            mKeyboardId = keyboardId;
        }
    }

    static final class Params {
        Locale mLocale;
        int mMode;
        EditorInfo mEditorInfo;
        boolean mShortcutKeyEnabled;
        boolean mLanguageSwitchKeyEnabled;
        boolean mHideKeyboardKeyEnabled;
        boolean mHas5Row;
        boolean mNavigationKeys;
        boolean mNavigationKeysOnTop;
        float mHeightRatio5Row = 1.0f;
        boolean mDisplayCapitalLetters;
        boolean mShowNumberHints = true;
        boolean mTouchProximityEnabled = true;
        int mOrientation = Configuration.ORIENTATION_PORTRAIT;
        int mKeyboardWidth;
        int mKeyboardHeight;
        int mProximityThreshold;
    }

    public static void clearKeyboardCache() {
        sKeyboardCache.clear();
    }

    KeyboardLayoutSet(final Context context, final Params params) {
        mContext = context;
        mParams = params;
    }

    /**
     * Draws the keyboards with this theme: an external theme's icons replace the resource icons.
     */
    public void forceTheme(final KeyboardTheme theme) {
        mTheme = theme;
    }

    /**
     * Builds the keyboards with these settings instead of the ones given to the builder.
     */
    public void forceSettingValues(final SettingsValues settingsValues) {
        applySettings(mParams, settingsValues);
    }

    public int getKeyboardMode() {
        return mParams.mMode;
    }

    public boolean isUsingNavigationKeys() {
        return mParams.mNavigationKeys;
    }

    /**
     * The keyboard of an element; phone editors get the phone pads and number, date and time
     * editors the number pad whatever element is asked for.
     * @throws KeyboardLayoutSetException when its layout cannot be read.
     */
    public Keyboard getKeyboard(final int baseKeyboardLayoutSetElementId) {
        final int keyboardLayoutSetElementId;
        switch (mParams.mMode) {
        case KeyboardId.MODE_PHONE:
            if (baseKeyboardLayoutSetElementId == KeyboardId.ELEMENT_SYMBOLS
                    || baseKeyboardLayoutSetElementId == KeyboardId.ELEMENT_SYMBOLS_SHIFTED) {
                keyboardLayoutSetElementId = KeyboardId.ELEMENT_PHONE_SYMBOLS;
            } else {
                keyboardLayoutSetElementId = KeyboardId.ELEMENT_PHONE;
            }
            break;
        case KeyboardId.MODE_NUMBER:
        case KeyboardId.MODE_DATE:
        case KeyboardId.MODE_TIME:
        case KeyboardId.MODE_DATETIME:
            keyboardLayoutSetElementId = KeyboardId.ELEMENT_NUMBER;
            break;
        default:
            keyboardLayoutSetElementId = baseKeyboardLayoutSetElementId;
            break;
        }

        final KeyboardId id = getKeyboardId(keyboardLayoutSetElementId);
        try {
            return getKeyboard(getXmlId(keyboardLayoutSetElementId), id);
        } catch (RuntimeException e) {
            throw new KeyboardLayoutSetException(e, id);
        }
    }

    private Keyboard getKeyboard(final int xmlId, final KeyboardId id) {
        final SoftReference<Keyboard> ref = sKeyboardCache.get(id);
        Keyboard keyboard = (ref == null) ? null : ref.get();
        if (keyboard == null) {
            final KeyboardBuilder<KeyboardParams> builder =
                    new KeyboardBuilder<KeyboardParams>(mContext, new KeyboardParams());
            builder.setProximityCharsCorrectionEnabled(
                    mParams.mTouchProximityEnabled && id.isAlphabetKeyboard());
            builder.setProximityThreshold(mParams.mProximityThreshold);
            builder.load(xmlId, id);
            keyboard = builder.build();
            if (mTheme instanceof ExternalKeyboardTheme) {
                keyboard.mIconsSet.applyExternalIcons((ExternalKeyboardTheme) mTheme);
            }
            sKeyboardCache.put(id, new SoftReference<Keyboard>(keyboard));
            if (DEBUG_CACHE) {
                Log.d(TAG, "keyboard cache size=" + sKeyboardCache.size() + ": load " + id);
            }
        } else if (DEBUG_CACHE) {
            Log.d(TAG, "keyboard cache size=" + sKeyboardCache.size() + ": hit " + id);
        }
        return keyboard;
    }

    /**
     * The layout resource of an element: the Vietnamese or the QWERTY alphabet (its shifted forms
     * come from the same file), the symbols pages, the phone pads and the number pad.
     */
    int getXmlId(final int keyboardLayoutSetElementId) {
        switch (keyboardLayoutSetElementId) {
        case KeyboardId.ELEMENT_SYMBOLS:
            return R.xml.kbd_symbols;
        case KeyboardId.ELEMENT_SYMBOLS_SHIFTED:
            return R.xml.kbd_symbols_shift;
        case KeyboardId.ELEMENT_PHONE:
            return R.xml.kbd_phone;
        case KeyboardId.ELEMENT_PHONE_SYMBOLS:
            return R.xml.kbd_phone_symbols;
        case KeyboardId.ELEMENT_NUMBER:
            return R.xml.kbd_number;
        default:
            return LANGUAGE_VIETNAMESE.equals(mParams.mLocale.getLanguage())
                    ? R.xml.kbd_vietnamese : R.xml.kbd_qwerty;
        }
    }

    private KeyboardId getKeyboardId(final int keyboardLayoutSetElementId) {
        final Params params = mParams;
        // A fifth row grows the keyboard: the navigation keys are a row of it, the sub key row
        // (EmojiStripView) lies over the top of its keys (KeyboardBuilder leaves it room).
        final int height = params.mHas5Row || params.mNavigationKeys
                ? (int) (params.mKeyboardHeight * params.mHeightRatio5Row)
                : params.mKeyboardHeight;
        return new KeyboardId(keyboardLayoutSetElementId, params.mLocale, params.mOrientation,
                params.mKeyboardWidth, height, params.mMode, params.mEditorInfo,
                params.mShortcutKeyEnabled, params.mLanguageSwitchKeyEnabled,
                params.mHideKeyboardKeyEnabled, params.mNavigationKeys,
                params.mNavigationKeysOnTop, params.mDisplayCapitalLetters,
                params.mShowNumberHints);
    }

    private static void applySettings(final Params params, final SettingsValues settingsValues) {
        if (settingsValues == null)
            return;
        params.mDisplayCapitalLetters = settingsValues.mDisplayCapitalLetters;
        params.mShowNumberHints = settingsValues.mMoreHintNumbersOnMainKeyboard;
        params.mTouchProximityEnabled = settingsValues.mTouchProximityEnabled;
    }

    public static final class Builder {
        private static final EditorInfo EMPTY_EDITOR_INFO = new EditorInfo();

        private final Context mContext;
        private final Params mParams = new Params();

        public Builder(final Context context, final EditorInfo editorInfo) {
            mContext = context;
            final Params params = mParams;
            final EditorInfo ei = (editorInfo != null) ? editorInfo : EMPTY_EDITOR_INFO;
            params.mMode = getKeyboardMode(ei);
            params.mEditorInfo = ei;
            params.mOrientation = context.getResources().getConfiguration().orientation;
        }

        public Builder setKeyboardGeometry(final int keyboardWidth, final int keyboardHeight) {
            mParams.mKeyboardWidth = keyboardWidth;
            mParams.mKeyboardHeight = keyboardHeight;
            return this;
        }

        /**
         * The orientation picks the settings of that orientation (navigation keys, 5-row height);
         * the layouts are the same on every form factor and screen width.
         */
        public Builder setScreenGeometry(final int deviceFormFactor, final int orientation,
                final int widthPixels) {
            mParams.mOrientation = orientation;
            return this;
        }

        /**
         * The subtype gives the language of the layout; has5Row tells that a fifth row (the
         * number row or the navigation keys) goes with the keyboard.
         */
        public Builder setSubtype(final InputMethodSubtype subtype, final boolean has5Row) {
            mParams.mLocale = LocaleUtils.constructLocaleFromString(subtype.getLocale());
            mParams.mHas5Row = has5Row;
            return this;
        }

        /**
         * The keys and rows the settings turn on for the editor. The height adjust is already in
         * the keyboard geometry, which the caller works out with it.
         */
        public Builder setOptions(final EditorInfo editorInfo,
                final SettingsValues settingsValues, final int heightAdjust,
                final Context context, final KeyboardTheme theme) {
            final Params params = mParams;
            final int orientation = params.mOrientation;
            params.mShortcutKeyEnabled = settingsValues.isVoiceKeyEnabled(editorInfo)
                    && settingsValues.isVoiceKeyOnMain();
            params.mLanguageSwitchKeyEnabled = settingsValues.isLanguageSwitchKeyEnabled(context);
            params.mHideKeyboardKeyEnabled = settingsValues.isHideKeyboardEnabled(context);
            params.mNavigationKeys = params.mHas5Row
                    && settingsValues.useNavigationKeys(orientation);
            params.mNavigationKeysOnTop = settingsValues.mNavigationKeyOnTop;
            params.mHeightRatio5Row = settingsValues.heightRatio5Row(orientation);
            applySettings(params, settingsValues);
            return this;
        }

        /**
         * Options without an editor: whether the voice (shortcut), language switch and hide
         * keyboard keys show; split keyboards are not laid out by this set.
         */
        public Builder setOptions(final boolean voiceKeyEnabled,
                final boolean languageSwitchKeyEnabled, final boolean split,
                final boolean hideKeyboardKeyEnabled, final SettingsValues settingsValues) {
            final Params params = mParams;
            params.mShortcutKeyEnabled = voiceKeyEnabled;
            params.mLanguageSwitchKeyEnabled = languageSwitchKeyEnabled;
            params.mHideKeyboardKeyEnabled = hideKeyboardKeyEnabled;
            applySettings(params, settingsValues);
            return this;
        }

        public void setProximityThreshold(final int threshold) {
            mParams.mProximityThreshold = threshold;
        }

        public KeyboardLayoutSet build() {
            if (mParams.mLocale == null)
                throw new RuntimeException("KeyboardLayoutSet subtype is not specified");
            return new KeyboardLayoutSet(mContext, mParams);
        }

        /**
         * The editor mode of an editor: number, date, time, phone, email, URL, instant message
         * or plain text.
         */
        static int getKeyboardMode(final EditorInfo editorInfo) {
            final int inputType = editorInfo.inputType;
            final int variation = inputType & InputType.TYPE_MASK_VARIATION;

            switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
                return KeyboardId.MODE_NUMBER;
            case InputType.TYPE_CLASS_DATETIME:
                switch (variation) {
                case InputType.TYPE_DATETIME_VARIATION_DATE:
                    return KeyboardId.MODE_DATE;
                case InputType.TYPE_DATETIME_VARIATION_TIME:
                    return KeyboardId.MODE_TIME;
                default: // InputType.TYPE_DATETIME_VARIATION_NORMAL
                    return KeyboardId.MODE_DATETIME;
                }
            case InputType.TYPE_CLASS_PHONE:
                return KeyboardId.MODE_PHONE;
            case InputType.TYPE_CLASS_TEXT:
                if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                    return KeyboardId.MODE_EMAIL;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_URI) {
                    return KeyboardId.MODE_URL;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE) {
                    return KeyboardId.MODE_IM;
                } else {
                    return KeyboardId.MODE_TEXT;
                }
            default:
                return KeyboardId.MODE_TEXT;
            }
        }
    }
}
