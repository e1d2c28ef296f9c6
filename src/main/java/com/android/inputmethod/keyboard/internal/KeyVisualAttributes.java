package com.android.inputmethod.keyboard.internal;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * Text sizes, colours and typeface of keys as a theme, a keyboard or a key style gives them.
 * A size is either a dimension in pixels or a ratio of the key height; a value the attributes
 * leave out stays 0 (unset) and the draw parameters keep their earlier value for it.
 */
public final class KeyVisualAttributes {
    private Typeface mTypeface;

    public final float mLetterRatio;
    public final int mLetterSize;
    public final float mLabelRatio;
    public final int mLabelSize;
    public final float mLargeLetterRatio;
    public final float mHintLetterRatio;
    public final float mShiftedLetterHintRatio;
    public final float mHintLabelRatio;
    public final float mPreviewTextRatio;

    // External themes replace the colours after loading.
    public int mTextColor;
    public int mPressedTextColor;
    /** Text colour of the action (enter) key. */
    public int mTextActionColor;
    /** Text colour of the functional keys, and its shadow. */
    public int mTextDarkColor;
    public int mTextDarkShadowColor;
    public int mTextInactivatedColor;
    public int mTextShadowColor;
    public int mHintLetterColor;
    public int mHintLabelColor;
    public final int mShiftedLetterHintInactivatedColor;
    public final int mShiftedLetterHintActivatedColor;
    public int mPreviewTextColor;

    /**
     * Reads the visual attributes of an array obtained with R.styleable.Keyboard_Key. Never null:
     * attributes the array lacks are unset.
     */
    public static KeyVisualAttributes newInstance(final TypedArray keyAttr) {
        return new KeyVisualAttributes(keyAttr);
    }

    private KeyVisualAttributes(final TypedArray keyAttr) {
        if (keyAttr.hasValue(R.styleable.Keyboard_Key_keyTypeface)) {
            mTypeface = Typeface.defaultFromStyle(
                    keyAttr.getInt(R.styleable.Keyboard_Key_keyTypeface, Typeface.NORMAL));
        } else {
            mTypeface = null;
        }

        mLetterRatio = getFraction(keyAttr, R.styleable.Keyboard_Key_keyLetterSize);
        mLetterSize = getDimensionPixelSize(keyAttr, R.styleable.Keyboard_Key_keyLetterSize);
        mLabelRatio = getFraction(keyAttr, R.styleable.Keyboard_Key_keyLabelSize);
        mLabelSize = getDimensionPixelSize(keyAttr, R.styleable.Keyboard_Key_keyLabelSize);
        mLargeLetterRatio = getFraction(keyAttr, R.styleable.Keyboard_Key_keyLargeLetterRatio);
        mHintLetterRatio = getFraction(keyAttr, R.styleable.Keyboard_Key_keyHintLetterRatio);
        mShiftedLetterHintRatio = getFraction(keyAttr,
                R.styleable.Keyboard_Key_keyShiftedLetterHintRatio);
        mHintLabelRatio = getFraction(keyAttr, R.styleable.Keyboard_Key_keyHintLabelRatio);
        mPreviewTextRatio = getFraction(keyAttr, R.styleable.Keyboard_Key_keyPreviewTextRatio);

        mTextColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyTextColor, 0);
        mPressedTextColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyPressedTextColor, 0);
        mTextActionColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyTextActionColor, 0);
        mTextDarkColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyTextDarkColor, 0);
        mTextDarkShadowColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyTextDarkShadowColor,
                0);
        mTextInactivatedColor = keyAttr.getColor(
                R.styleable.Keyboard_Key_keyTextInactivatedColor, 0);
        mTextShadowColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyTextShadowColor, 0);
        mHintLetterColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyHintLetterColor, 0);
        mHintLabelColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyHintLabelColor, 0);
        mShiftedLetterHintInactivatedColor = keyAttr.getColor(
                R.styleable.Keyboard_Key_keyShiftedLetterHintInactivatedColor, 0);
        mShiftedLetterHintActivatedColor = keyAttr.getColor(
                R.styleable.Keyboard_Key_keyShiftedLetterHintActivatedColor, 0);
        mPreviewTextColor = keyAttr.getColor(R.styleable.Keyboard_Key_keyPreviewTextColor, 0);
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    /** An external theme's key font replaces the one of the attributes. */
    public void setTypeface(final Typeface typeface) {
        mTypeface = typeface;
    }

    /** A fraction value as a ratio; 0 when absent or given as a dimension. */
    private static float getFraction(final TypedArray a, final int index) {
        final TypedValue value = a.peekValue(index);
        if (value == null || value.type != TypedValue.TYPE_FRACTION)
            return 0f;
        return a.getFraction(index, 1, 1, 0f);
    }

    /** A dimension value in pixels; 0 when absent or given as a fraction. */
    private static int getDimensionPixelSize(final TypedArray a, final int index) {
        final TypedValue value = a.peekValue(index);
        if (value == null || value.type != TypedValue.TYPE_DIMENSION)
            return 0;
        return a.getDimensionPixelSize(index, 0);
    }
}
