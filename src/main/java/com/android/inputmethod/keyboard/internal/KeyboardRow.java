package com.android.inputmethod.keyboard.internal;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.util.Xml;

import com.quadeno.inputmethod.labankey.base.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * One row of keys while a layout is read: its height, its default key width and the x position
 * where the next key goes. Widths and positions are a dimension, a fraction of the keyboard's
 * base width ("10%p"), or for the width "fillRight" (-1) to reach the right edge.
 */
public final class KeyboardRow {
    public static final int KEYWIDTH_FILL_RIGHT = -1;

    private final KeyboardParams mParams;
    /** Default width of a key in this row. */
    private final float mDefaultKeyWidth;
    /** Height of this row, gap included. */
    public final int mRowHeight;

    private final int mCurrentY;
    /** Where the next key will be placed. */
    private float mCurrentX;

    public KeyboardRow(final Resources res, final KeyboardParams params,
            final XmlPullParser parser, final int y) {
        mParams = params;
        final TypedArray keyboardAttr = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Keyboard);
        mRowHeight = (int) getDimensionOrFraction(keyboardAttr, R.styleable.Keyboard_rowHeight,
                params.mBaseHeight, params.mDefaultRowHeight);
        keyboardAttr.recycle();
        final TypedArray keyAttr = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Keyboard_Key);
        mDefaultKeyWidth = getDimensionOrFraction(keyAttr, R.styleable.Keyboard_Key_keyWidth,
                params.mBaseWidth, params.mDefaultKeyWidth);
        keyAttr.recycle();

        mCurrentY = y;
        mCurrentX = 0.0f;
    }

    public float getDefaultKeyWidth() {
        return mDefaultKeyWidth;
    }

    public void setXPos(final float keyXPos) {
        mCurrentX = keyXPos;
    }

    public void advanceXPos(final float width) {
        mCurrentX += width;
    }

    public int getKeyY() {
        return mCurrentY;
    }

    /**
     * The x of a key: its keyXPos when given (a negative one counts from the right edge),
     * otherwise the current position.
     */
    public float getKeyX(final TypedArray keyAttr) {
        final int keyboardRightEdge = mParams.mOccupiedWidth - mParams.mHorizontalEdgesPadding;
        if (keyAttr != null && keyAttr.hasValue(R.styleable.Keyboard_Key_keyXPos)) {
            final float keyXPos = getDimensionOrFraction(keyAttr,
                    R.styleable.Keyboard_Key_keyXPos, mParams.mBaseWidth, 0);
            if (keyXPos < 0) {
                // If keyXPos is negative, the actual x-coordinate will be
                // keyboardWidth + keyXPos.
                // keyXPos shouldn't be less than mCurrentX because drawable area for this
                // key starts at mCurrentX. Or, this key will overlaps the adjacent key on
                // its left hand side.
                return Math.max(keyXPos + keyboardRightEdge, mCurrentX);
            }
            return keyXPos + mParams.mHorizontalEdgesPadding;
        }
        return mCurrentX;
    }

    /**
     * The width of a key placed at keyXPos: its keyWidth, the row's default width, or up to the
     * right edge for "fillRight".
     */
    public float getKeyWidth(final TypedArray keyAttr, final float keyXPos) {
        if (keyAttr == null)
            return mDefaultKeyWidth;
        final int widthType = getEnumValue(keyAttr, R.styleable.Keyboard_Key_keyWidth, 0);
        if (widthType == KEYWIDTH_FILL_RIGHT) {
            // If keyWidth is fillRight, the actual key width will be determined to fill
            // out the area up to the right edge of the keyboard.
            final int keyboardRightEdge = mParams.mOccupiedWidth
                    - mParams.mHorizontalEdgesPadding;
            return keyboardRightEdge - keyXPos;
        }
        return getDimensionOrFraction(keyAttr, R.styleable.Keyboard_Key_keyWidth,
                mParams.mBaseWidth, mDefaultKeyWidth);
    }

    /**
     * A dimension in pixels, or a fraction of base; defValue when the attribute is absent.
     */
    public static float getDimensionOrFraction(final TypedArray a, final int index,
            final int base, final float defValue) {
        final TypedValue value = a.peekValue(index);
        if (value == null)
            return defValue;
        if (value.type == TypedValue.TYPE_FRACTION)
            return a.getFraction(index, base, base, defValue);
        if (value.type == TypedValue.TYPE_DIMENSION)
            return a.getDimension(index, defValue);
        return defValue;
    }

    private static int getEnumValue(final TypedArray a, final int index, final int defValue) {
        final TypedValue value = a.peekValue(index);
        if (value == null)
            return defValue;
        if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT)
            return a.getInt(index, defValue);
        return defValue;
    }
}
