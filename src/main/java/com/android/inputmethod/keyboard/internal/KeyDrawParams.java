/*
 * Holds the typeface, the text sizes in pixels and the colours used to draw keys. updateParams
 * layers a set of visual attributes on top. A non-null typeface, a positive dimension or ratio, or
 * a non-zero colour replaces the current value, and anything else keeps it, so sets can be applied
 * one after another from general to specific. mayCloneAndUpdateParams does the same on a copy, so
 * that a shared instance stays unchanged.
 */
package com.android.inputmethod.keyboard.internal;

import android.graphics.Typeface;

/**
 * The sizes, colours and typeface keys are drawn with, worked out for a key height from the
 * visual attributes applied in turn: each later set overrides what it gives and keeps the rest.
 */
public final class KeyDrawParams {
    public Typeface mTypeface = Typeface.DEFAULT;

    public int mLetterSize;
    public int mLabelSize;
    public int mLargeLetterSize;
    public int mHintLetterSize;
    public int mShiftedLetterHintSize;
    public int mHintLabelSize;
    public int mPreviewTextSize;

    public int mTextColor;
    public int mPressedTextColor;
    public int mTextActionColor;
    public int mTextDarkColor;
    public int mTextDarkShadowColor;
    public int mTextInactivatedColor;
    public int mTextShadowColor;
    public int mHintLetterColor;
    public int mHintLabelColor;
    public int mShiftedLetterHintInactivatedColor;
    public int mShiftedLetterHintActivatedColor;
    public int mPreviewTextColor;

    public KeyDrawParams() {
        // Empty constructor.
    }

    /**
     * Copies every field one by one; a field added to the class must be added here too, or clones
     * would fall back to its default value.
     */
    private KeyDrawParams(final KeyDrawParams copyFrom) {
        mTypeface = copyFrom.mTypeface;

        mLetterSize = copyFrom.mLetterSize;
        mLabelSize = copyFrom.mLabelSize;
        mLargeLetterSize = copyFrom.mLargeLetterSize;
        mHintLetterSize = copyFrom.mHintLetterSize;
        mShiftedLetterHintSize = copyFrom.mShiftedLetterHintSize;
        mHintLabelSize = copyFrom.mHintLabelSize;
        mPreviewTextSize = copyFrom.mPreviewTextSize;

        mTextColor = copyFrom.mTextColor;
        mPressedTextColor = copyFrom.mPressedTextColor;
        mTextActionColor = copyFrom.mTextActionColor;
        mTextDarkColor = copyFrom.mTextDarkColor;
        mTextDarkShadowColor = copyFrom.mTextDarkShadowColor;
        mTextInactivatedColor = copyFrom.mTextInactivatedColor;
        mTextShadowColor = copyFrom.mTextShadowColor;
        mHintLetterColor = copyFrom.mHintLetterColor;
        mHintLabelColor = copyFrom.mHintLabelColor;
        mShiftedLetterHintInactivatedColor = copyFrom.mShiftedLetterHintInactivatedColor;
        mShiftedLetterHintActivatedColor = copyFrom.mShiftedLetterHintActivatedColor;
        mPreviewTextColor = copyFrom.mPreviewTextColor;
    }

    /**
     * Applies the attributes for keys of the given height; a null set changes nothing.
     */
    public void updateParams(final int keyHeight, final KeyVisualAttributes attr) {
        if (attr == null)
            return;

        // A null typeface keeps the current one, so a later set without a typeface does not undo
        // an earlier one.
        if (attr.getTypeface() != null)
            mTypeface = attr.getTypeface();

        // A fixed dimension wins over a ratio. With a keyHeight of 120, a dimension of 0 and a
        // ratio of 0.5 give 60, while a dimension of 40 gives 40 whatever the ratio is.
        mLetterSize = selectTextSizeFromDimensionOrRatio(keyHeight,
                attr.mLetterSize, attr.mLetterRatio, mLetterSize);
        mLabelSize = selectTextSizeFromDimensionOrRatio(keyHeight,
                attr.mLabelSize, attr.mLabelRatio, mLabelSize);
        // These sizes come only from ratios of the key height; a ratio of 0 or below keeps the
        // value already set.
        mLargeLetterSize = selectTextSize(keyHeight, attr.mLargeLetterRatio, mLargeLetterSize);
        mHintLetterSize = selectTextSize(keyHeight, attr.mHintLetterRatio, mHintLetterSize);
        mShiftedLetterHintSize = selectTextSize(keyHeight,
                attr.mShiftedLetterHintRatio, mShiftedLetterHintSize);
        mHintLabelSize = selectTextSize(keyHeight, attr.mHintLabelRatio, mHintLabelSize);
        mPreviewTextSize = selectTextSize(keyHeight, attr.mPreviewTextRatio, mPreviewTextSize);

        // A colour of 0 counts as not given, so these updates cannot set a colour whose value is
        // 0.
        mTextColor = selectColor(attr.mTextColor, mTextColor);
        mPressedTextColor = selectColor(attr.mPressedTextColor, mPressedTextColor);
        mTextActionColor = selectColor(attr.mTextActionColor, mTextActionColor);
        mTextDarkColor = selectColor(attr.mTextDarkColor, mTextDarkColor);
        mTextDarkShadowColor = selectColor(attr.mTextDarkShadowColor, mTextDarkShadowColor);
        mTextInactivatedColor = selectColor(attr.mTextInactivatedColor, mTextInactivatedColor);
        mTextShadowColor = selectColor(attr.mTextShadowColor, mTextShadowColor);
        mHintLetterColor = selectColor(attr.mHintLetterColor, mHintLetterColor);
        mHintLabelColor = selectColor(attr.mHintLabelColor, mHintLabelColor);
        mShiftedLetterHintInactivatedColor = selectColor(
                attr.mShiftedLetterHintInactivatedColor, mShiftedLetterHintInactivatedColor);
        mShiftedLetterHintActivatedColor = selectColor(
                attr.mShiftedLetterHintActivatedColor, mShiftedLetterHintActivatedColor);
        mPreviewTextColor = selectColor(attr.mPreviewTextColor, mPreviewTextColor);
    }

    /**
     * A copy of these parameters with the given attributes applied, these left unchanged.
     */
    public KeyDrawParams mayCloneAndUpdateParams(final int keyHeight,
            final KeyVisualAttributes attr) {
        // With no attributes, the same instance is returned rather than a copy, so callers must
        // not change the result and expect this one to stay as it was.
        if (attr == null)
            return this;
        final KeyDrawParams newParams = new KeyDrawParams(this);
        // The copy starts from every value here, so only what attr gives differs from this
        // instance.
        newParams.updateParams(keyHeight, attr);
        return newParams;
    }

    private static int selectTextSizeFromDimensionOrRatio(final int keyHeight,
            final int dimens, final float ratio, final int defaultDimens) {
        if (dimens > 0)
            return dimens;
        // The cast truncates: a keyHeight of 101 with a ratio of 0.55 gives 55.55, which becomes
        // 55.
        if (ratio > 0f)
            return (int) (keyHeight * ratio);
        return defaultDimens;
    }

    private static int selectTextSize(final int keyHeight, final float ratio,
            final int defaultSize) {
        // The same truncation applies here; a ratio of 0 or below returns the default unchanged.
        if (ratio > 0f)
            return (int) (keyHeight * ratio);
        return defaultSize;
    }

    private static int selectColor(final int attrColor, final int defaultColor) {
        if (attrColor != 0)
            return attrColor;
        return defaultColor;
    }
}
