package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Xml;

import com.android.inputmethod.keyboard.internal.KeyStyle;
import com.android.inputmethod.keyboard.internal.KeySpecParser;
import com.android.inputmethod.keyboard.internal.KeyVisualAttributes;
import com.android.inputmethod.keyboard.internal.KeyboardIconsSet;
import com.android.inputmethod.keyboard.internal.KeyboardParams;
import com.android.inputmethod.keyboard.internal.KeyboardRow;
import com.android.inputmethod.keyboard.internal.MoreKeySpec;
import com.quadeno.inputmethod.labankey.base.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.util.Arrays;
import java.util.Locale;

/**
 * Class for describing the position and characteristics of a single key in the keyboard.
 */
public class Key {
    /**
     * The key code (unicode or custom code) that this key generates.
     */
    public final int mCode;

    /** Label to display */
    public final String mLabel;
    /** Hint label to display on the key in conjunction with the label */
    public final String mHintLabel;
    /** Flags of the label */
    public final int mLabelFlags;
    public static final int LABEL_FLAGS_ALIGN_LEFT = 0x01;
    public static final int LABEL_FLAGS_ALIGN_RIGHT = 0x02;
    public static final int LABEL_FLAGS_ALIGN_LEFT_OF_CENTER = 0x08;
    public static final int LABEL_FLAGS_FONT_NORMAL = 0x10;
    public static final int LABEL_FLAGS_FONT_MONO_SPACE = 0x20;
    public static final int LABEL_FLAGS_FOLLOW_KEY_LARGE_LETTER_RATIO = 0x40;
    public static final int LABEL_FLAGS_FOLLOW_KEY_LETTER_RATIO = 0x80;
    public static final int LABEL_FLAGS_FOLLOW_KEY_LABEL_RATIO = 0xC0;
    public static final int LABEL_FLAGS_FOLLOW_KEY_HINT_LABEL_RATIO = 0x140;
    public static final int LABEL_FLAGS_FOLLOW_KEY_TEXT_RATIO_MASK = 0x1C0;
    public static final int LABEL_FLAGS_HAS_POPUP_HINT = 0x200;
    public static final int LABEL_FLAGS_HAS_SHIFTED_LETTER_HINT = 0x400;
    public static final int LABEL_FLAGS_HAS_HINT_LABEL = 0x800;
    public static final int LABEL_FLAGS_WITH_ICON_LEFT = 0x1000;
    public static final int LABEL_FLAGS_WITH_ICON_RIGHT = 0x2000;
    public static final int LABEL_FLAGS_AUTO_X_SCALE = 0x4000;
    public static final int LABEL_FLAGS_PRESERVE_CASE = 0x8000;
    public static final int LABEL_FLAGS_SHIFTED_LETTER_ACTIVATED = 0x10000;
    public static final int LABEL_FLAGS_FROM_CUSTOM_ACTION_LABEL = 0x20000;
    public static final int LABEL_FLAGS_DISABLE_HINT_LABEL = 0x40000000;

    /** Icon to display instead of a label. Icon takes precedence over a label */
    private final int mIconId;

    /** Width of the key, not including the gap */
    public final int mWidth;
    /** Height of the key, not including the gap */
    public final int mHeight;
    /** X coordinate of the key in the keyboard layout */
    public final int mX;
    /** Y coordinate of the key in the keyboard layout */
    public final int mY;
    /** Hit bounding box of the key */
    public final Rect mHitBox = new Rect();

    /** More keys */
    public final MoreKeySpec[] mMoreKeys;
    /** More keys maximum column number */
    public final int mMaxMoreKeysColumn;

    /** Text to output when pressed. This can be multiple characters, like ".com" */
    public final String mOutputText;

    /** Background type that represents different key background visual than normal one. */
    public final int mBackgroundType;
    public static final int BACKGROUND_TYPE_NORMAL = 0;
    public static final int BACKGROUND_TYPE_FUNCTIONAL = 1;
    public static final int BACKGROUND_TYPE_ACTION = 2;
    public static final int BACKGROUND_TYPE_STICKY_OFF = 3;
    public static final int BACKGROUND_TYPE_STICKY_ON = 4;

    private final int mActionFlags;
    public static final int ACTION_FLAGS_IS_REPEATABLE = 0x01;
    public static final int ACTION_FLAGS_NO_KEY_PREVIEW = 0x02;

    public final KeyVisualAttributes mKeyVisualAttributes;

    private final int mHashCode;

    /** The current pressed state of this key */
    private boolean mPressed;
    /** Key is enabled and responds on press */
    private boolean mEnabled = true;

    /**
     * The action flags of the keys of the navigation panel: they repeat while held and show no
     * preview.
     */
    public static int getNavigationKeyActionFlags() {
        return ACTION_FLAGS_IS_REPEATABLE | ACTION_FLAGS_NO_KEY_PREVIEW;
    }

    /**
     * This constructor is being used only for keys in more keys keyboard.
     */
    public Key(final KeyboardParams params, final MoreKeySpec moreKeySpec, final int x,
            final int y, final int width, final int height, final int labelFlags,
            final int actionFlags) {
        this(params, moreKeySpec.mLabel, null, moreKeySpec.mIconId, moreKeySpec.mCode,
                moreKeySpec.mOutputText, x, y, width, height, labelFlags, actionFlags);
    }

    /**
     * This constructor is being used only for key in popup suggestions pane.
     */
    public Key(final KeyboardParams params, final String label, final String hintLabel,
            final int iconId, final int code, final String outputText, final int x, final int y,
            final int width, final int height, final int labelFlags, final int actionFlags) {
        mHeight = height - params.mVerticalGap;
        mWidth = width - params.mHorizontalGap;
        mHintLabel = hintLabel;
        mLabelFlags = labelFlags;
        mBackgroundType = BACKGROUND_TYPE_NORMAL;
        mActionFlags = actionFlags;
        mMoreKeys = null;
        mMaxMoreKeysColumn = 0;
        mLabel = label;
        mOutputText = outputText;
        mCode = code;
        mIconId = iconId;
        mKeyVisualAttributes = null;
        // Horizontal gap is divided equally to both sides of the key.
        mX = x + params.mHorizontalGap / 2;
        mY = y;
        mHitBox.set(x, y, x + width + 1, y + height);

        mHashCode = computeHashCode(this);
    }

    /**
     * Create a key with the given top-left coordinate and extract its attributes from the XML
     * parser.
     * @param res resources associated with the caller's context
     * @param params the keyboard building parameters.
     * @param row the row that this key belongs to. row's x-coordinate will be the right edge of
     *        this key.
     * @param parser the XML parser containing the attributes for this key
     * @throws XmlPullParserException
     */
    public Key(final Resources res, final KeyboardParams params, final KeyboardRow row,
            final XmlPullParser parser) throws XmlPullParserException {
        final float horizontalGap = params.mHorizontalGap;
        final int rowHeight = row.mRowHeight;
        mHeight = rowHeight - params.mVerticalGap;

        final TypedArray keyAttr = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Keyboard_Key);

        final KeyStyle style = params.mKeyStyles.getKeyStyle(keyAttr, parser);
        final float keyXPos = row.getKeyX(keyAttr);
        final float keyWidth = row.getKeyWidth(keyAttr, keyXPos);
        final int keyYPos = row.getKeyY();

        // Horizontal gap is divided equally to both sides of the key.
        mX = Math.round(keyXPos + horizontalGap / 2);
        mY = keyYPos;
        mWidth = Math.round(keyWidth - horizontalGap);
        mHitBox.set(Math.round(keyXPos), keyYPos, Math.round(keyXPos + keyWidth) + 1,
                keyYPos + rowHeight);
        // Update row to have current x coordinate.
        row.setXPos(keyXPos + keyWidth);

        mBackgroundType = style.getInt(keyAttr,
                R.styleable.Keyboard_Key_backgroundType, BACKGROUND_TYPE_NORMAL);

        mLabelFlags = style.getFlag(keyAttr, R.styleable.Keyboard_Key_keyLabelFlags);
        final boolean needsToUpperCase = needsToUpperCase(mLabelFlags, params.mId.mElementId);
        final boolean displaysUpperCase = needsToUpperCase
                || (params.mId.mDisplayCapitalLetters && params.mId.isAlphabetKeyboard()
                        && (mLabelFlags & LABEL_FLAGS_PRESERVE_CASE) == 0);
        final Locale locale = params.mId.mLocale;
        mActionFlags = style.getFlag(keyAttr, R.styleable.Keyboard_Key_keyActionFlags);

        final String[] moreKeys = style.getStringArray(keyAttr, R.styleable.Keyboard_Key_moreKeys);
        if (moreKeys != null) {
            mMoreKeys = new MoreKeySpec[moreKeys.length];
            for (int i = 0; i < moreKeys.length; i++) {
                mMoreKeys[i] = new MoreKeySpec(moreKeys[i], needsToUpperCase, locale);
            }
        } else {
            mMoreKeys = null;
        }
        mMaxMoreKeysColumn = style.getInt(keyAttr, R.styleable.Keyboard_Key_maxMoreKeysColumn,
                params.mMaxMoreKeysKeyboardColumn);

        final String iconName = style.getString(keyAttr, R.styleable.Keyboard_Key_keyIcon);
        mIconId = (iconName != null) ? KeyboardIconsSet.getIconId(iconName)
                : KeyboardIconsSet.ICON_UNDEFINED;

        final String label;
        if ((mLabelFlags & LABEL_FLAGS_FROM_CUSTOM_ACTION_LABEL) != 0) {
            label = params.mId.mCustomActionLabel;
        } else {
            label = style.getString(keyAttr, R.styleable.Keyboard_Key_keyLabel);
        }
        mLabel = displaysUpperCase ? toUpperCase(label, locale) : label;

        String hintLabel = style.getString(keyAttr, R.styleable.Keyboard_Key_keyHintLabel);
        if (hintLabel == null && params.mId.mShowNumberHints && mMoreKeys != null
                && (mLabelFlags & LABEL_FLAGS_DISABLE_HINT_LABEL) == 0
                && isDigit(mMoreKeys[0].mLabel)) {
            hintLabel = mMoreKeys[0].mLabel;
        }
        mHintLabel = hintLabel;

        String outputText = style.getString(keyAttr, R.styleable.Keyboard_Key_keyOutputText);
        if (needsToUpperCase)
            outputText = toUpperCase(outputText, locale);

        final int code = style.getInt(keyAttr, R.styleable.Keyboard_Key_code,
                Keyboard.CODE_UNSPECIFIED);
        // Choose the first letter of the label as primary code if not specified.
        if (code == Keyboard.CODE_UNSPECIFIED && TextUtils.isEmpty(outputText)
                && !TextUtils.isEmpty(label)) {
            final String codeLabel = needsToUpperCase ? toUpperCase(label, locale) : label;
            if (codeLabel.codePointCount(0, codeLabel.length()) == 1) {
                mCode = codeLabel.codePointAt(0);
            } else {
                // In some locale and when the shift key is pressed, capitalized label may
                // have more than one code point; the label is then sent as text.
                mCode = Keyboard.CODE_OUTPUT_TEXT;
                outputText = codeLabel;
            }
        } else if (code == Keyboard.CODE_UNSPECIFIED && outputText != null) {
            mCode = Keyboard.CODE_OUTPUT_TEXT;
        } else {
            mCode = needsToUpperCase ? toUpperCase(code, locale) : code;
        }
        mOutputText = outputText;
        mKeyVisualAttributes = KeyVisualAttributes.newInstance(keyAttr);
        keyAttr.recycle();
        mHashCode = computeHashCode(this);
    }

    /**
     * Spacer constructor: a key that takes room and sends nothing.
     */
    protected Key(final Resources res, final KeyboardParams params, final KeyboardRow row,
            final XmlPullParser parser, final boolean isSpacer) throws XmlPullParserException {
        final TypedArray keyAttr = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Keyboard_Key);
        final float keyXPos = row.getKeyX(keyAttr);
        final float keyWidth = row.getKeyWidth(keyAttr, keyXPos);
        keyAttr.recycle();
        mHeight = row.mRowHeight - params.mVerticalGap;
        mX = Math.round(keyXPos);
        mY = row.getKeyY();
        mWidth = Math.round(keyWidth);
        mHitBox.set(mX, mY, mX + mWidth + 1, mY + row.mRowHeight);
        row.setXPos(keyXPos + keyWidth);
        mCode = Keyboard.CODE_UNSPECIFIED;
        mLabel = null;
        mHintLabel = null;
        mLabelFlags = 0;
        mIconId = KeyboardIconsSet.ICON_UNDEFINED;
        mMoreKeys = null;
        mMaxMoreKeysColumn = 0;
        mOutputText = null;
        mBackgroundType = BACKGROUND_TYPE_NORMAL;
        mActionFlags = 0;
        mKeyVisualAttributes = null;
        mHashCode = computeHashCode(this);
    }

    private static boolean needsToUpperCase(final int labelFlags, final int keyboardElementId) {
        if ((labelFlags & LABEL_FLAGS_PRESERVE_CASE) != 0)
            return false;
        switch (keyboardElementId) {
        case KeyboardId.ELEMENT_ALPHABET_MANUAL_SHIFTED:
        case KeyboardId.ELEMENT_ALPHABET_AUTOMATIC_SHIFTED:
        case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCKED:
        case KeyboardId.ELEMENT_ALPHABET_SHIFT_LOCK_SHIFTED:
            return true;
        default:
            return false;
        }
    }

    private static String toUpperCase(final String text, final Locale locale) {
        return text == null ? null : text.toUpperCase(locale);
    }

    private static int toUpperCase(final int code, final Locale locale) {
        if (code <= 0 || !Character.isLetter(code))
            return code;
        final String upper = new String(Character.toChars(code)).toUpperCase(locale);
        return upper.codePointCount(0, upper.length()) == 1 ? upper.codePointAt(0) : code;
    }

    private static boolean isDigit(final String label) {
        return label != null && label.length() == 1 && Character.isDigit(label.charAt(0));
    }

    private static int computeHashCode(final Key key) {
        return Arrays.hashCode(new Object[] {
                key.mX,
                key.mY,
                key.mWidth,
                key.mHeight,
                key.mCode,
                key.mLabel,
                key.mHintLabel,
                key.mIconId,
                key.mBackgroundType,
                Arrays.hashCode(key.mMoreKeys),
                key.mOutputText,
                key.mActionFlags,
                key.mLabelFlags,
        });
    }

    private boolean equals(final Key o) {
        if (this == o)
            return true;
        return o.mX == mX
                && o.mY == mY
                && o.mWidth == mWidth
                && o.mHeight == mHeight
                && o.mCode == mCode
                && TextUtils.equals(o.mLabel, mLabel)
                && TextUtils.equals(o.mHintLabel, mHintLabel)
                && o.mIconId == mIconId
                && o.mBackgroundType == mBackgroundType
                && Arrays.equals(o.mMoreKeys, mMoreKeys)
                && TextUtils.equals(o.mOutputText, mOutputText)
                && o.mActionFlags == mActionFlags
                && o.mLabelFlags == mLabelFlags;
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Key && equals((Key) o);
    }

    @Override
    public String toString() {
        final String label;
        if (mIconId != KeyboardIconsSet.ICON_UNDEFINED) {
            label = KeyboardIconsSet.PREFIX_ICON + KeyboardIconsSet.getIconName(mIconId);
        } else {
            label = mLabel;
        }
        return String.format(Locale.ROOT, "%s/%s %d,%d %dx%d",
                Keyboard.printableCode(mCode), label, mX, mY, mWidth, mHeight);
    }

    public boolean isSpacer() {
        return false;
    }

    public boolean isShift() {
        return mCode == Keyboard.CODE_SHIFT;
    }

    public boolean isModifier() {
        return mCode == Keyboard.CODE_SHIFT || mCode == Keyboard.CODE_SWITCH_ALPHA_SYMBOL;
    }

    /**
     * Whether this is the key a g-spot drag starts on (the space bar): a gesture that begins on
     * it moves the cursor instead of being recognised.
     */
    public boolean isGKey() {
        return mCode == Keyboard.CODE_SPACE;
    }

    public boolean isRepeatable() {
        return (mActionFlags & ACTION_FLAGS_IS_REPEATABLE) != 0;
    }

    public boolean noKeyPreview() {
        return (mActionFlags & ACTION_FLAGS_NO_KEY_PREVIEW) != 0;
    }

    public boolean hasPopupHint() {
        return (mLabelFlags & LABEL_FLAGS_HAS_POPUP_HINT) != 0;
    }

    public boolean hasShiftedLetterHint() {
        return (mLabelFlags & LABEL_FLAGS_HAS_SHIFTED_LETTER_HINT) != 0;
    }

    public boolean hasHintLabel() {
        return (mLabelFlags & LABEL_FLAGS_HAS_HINT_LABEL) != 0;
    }

    public boolean hasLabelWithIconLeft() {
        return (mLabelFlags & LABEL_FLAGS_WITH_ICON_LEFT) != 0;
    }

    public boolean hasLabelWithIconRight() {
        return (mLabelFlags & LABEL_FLAGS_WITH_ICON_RIGHT) != 0;
    }

    public boolean needsXScale() {
        return (mLabelFlags & LABEL_FLAGS_AUTO_X_SCALE) != 0;
    }

    public boolean isShiftedLetterActivated() {
        return (mLabelFlags & LABEL_FLAGS_SHIFTED_LETTER_ACTIVATED) != 0;
    }

    public int getIconId() {
        return mIconId;
    }

    /**
     * The icon of the key from the icon set, null when it has none; alpha is applied to it.
     */
    public Drawable getIcon(final Context context,
            final KeyboardIconsSet iconSet, final int alpha) {
        if (mIconId == KeyboardIconsSet.ICON_UNDEFINED)
            return null;
        final Drawable icon = iconSet.getIconDrawable(context, mIconId);
        if (icon != null)
            icon.setAlpha(alpha);
        return icon;
    }

    /**
     * The icon of the key while pressed, which some keys have of their own.
     */
    public Drawable getPressedIcon(final Context context,
            final KeyboardIconsSet iconSet, final int alpha) {
        if (mIconId == KeyboardIconsSet.ICON_UNDEFINED)
            return null;
        final Drawable icon = iconSet.getIconDrawablePressed(context, mIconId);
        if (icon != null)
            icon.setAlpha(alpha);
        return icon;
    }

    /**
     * Informs the key that it has been pressed, in case it needs to change its appearance or
     * state.
     * @see #onReleased()
     */
    public void onPressed() {
        mPressed = true;
    }

    /**
     * Informs the key that it has been released, in case it needs to change its appearance or
     * state.
     * @see #onPressed()
     */
    public void onReleased() {
        mPressed = false;
    }

    public boolean isPressed() {
        return mPressed;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Detects if a point falls on this key.
     * @param x the x-coordinate of the point
     * @param y the y-coordinate of the point
     * @return whether or not the point falls on the key. If the key is attached to an edge, it
     * will assume that all points between the key and the edge are considered to be on the key.
     */
    public boolean isOnKey(final int x, final int y) {
        return mHitBox.contains(x, y);
    }

    /**
     * Returns the square of the distance to the nearest edge of the key and the given point.
     * @param x the x-coordinate of the point
     * @param y the y-coordinate of the point
     * @return the square of the distance of the point from the nearest edge of the key
     */
    public int squaredDistanceToEdge(final int x, final int y) {
        final int left = mX;
        final int right = left + mWidth;
        final int top = mY;
        final int bottom = top + mHeight;
        final int edgeX = x < left ? left : (x > right ? right : x);
        final int edgeY = y < top ? top : (y > bottom ? bottom : y);
        final int dx = x - edgeX;
        final int dy = y - edgeY;
        return dx * dx + dy * dy;
    }

    private final static int[] KEY_STATE_NORMAL_HIGHLIGHT_ON = {
        android.R.attr.state_checkable,
        android.R.attr.state_checked
    };

    private final static int[] KEY_STATE_PRESSED_HIGHLIGHT_ON = {
        android.R.attr.state_pressed,
        android.R.attr.state_checkable,
        android.R.attr.state_checked
    };

    private final static int[] KEY_STATE_NORMAL_HIGHLIGHT_OFF = {
        android.R.attr.state_checkable
    };

    private final static int[] KEY_STATE_PRESSED_HIGHLIGHT_OFF = {
        android.R.attr.state_pressed,
        android.R.attr.state_checkable
    };

    private final static int[] KEY_STATE_NORMAL = {
    };

    private final static int[] KEY_STATE_PRESSED = {
        android.R.attr.state_pressed
    };

    // functional normal state (with properties)
    private static final int[] KEY_STATE_FUNCTIONAL_NORMAL = {
            android.R.attr.state_single
    };

    // functional pressed state (with properties)
    private static final int[] KEY_STATE_FUNCTIONAL_PRESSED = {
            android.R.attr.state_single,
            android.R.attr.state_pressed
    };

    // action normal state (with properties)
    private static final int[] KEY_STATE_ACTIVE_NORMAL = {
            android.R.attr.state_active
    };

    // action pressed state (with properties)
    private static final int[] KEY_STATE_ACTIVE_PRESSED = {
            android.R.attr.state_active,
            android.R.attr.state_pressed
    };

    /**
     * Returns the drawable state for the key, based on the current state and type of the key.
     * @return the drawable state of the key.
     * @see android.graphics.drawable.StateListDrawable#setState(int[])
     */
    public int[] getCurrentDrawableState() {
        switch (mBackgroundType) {
        case BACKGROUND_TYPE_FUNCTIONAL:
            return mPressed ? KEY_STATE_FUNCTIONAL_PRESSED : KEY_STATE_FUNCTIONAL_NORMAL;
        case BACKGROUND_TYPE_ACTION:
            return mPressed ? KEY_STATE_ACTIVE_PRESSED : KEY_STATE_ACTIVE_NORMAL;
        case BACKGROUND_TYPE_STICKY_OFF:
            return mPressed ? KEY_STATE_PRESSED_HIGHLIGHT_OFF : KEY_STATE_NORMAL_HIGHLIGHT_OFF;
        case BACKGROUND_TYPE_STICKY_ON:
            return mPressed ? KEY_STATE_PRESSED_HIGHLIGHT_ON : KEY_STATE_NORMAL_HIGHLIGHT_ON;
        default: /* BACKGROUND_TYPE_NORMAL */
            return mPressed ? KEY_STATE_PRESSED : KEY_STATE_NORMAL;
        }
    }

    /**
     * A key that takes room in its row and sends nothing.
     */
    public static class Spacer extends Key {
        public Spacer(final Resources res, final KeyboardParams params, final KeyboardRow row,
                final XmlPullParser parser) throws XmlPullParserException {
            super(res, params, row, parser, true);
        }

        @Override
        public boolean isSpacer() {
            return true;
        }
    }
}
