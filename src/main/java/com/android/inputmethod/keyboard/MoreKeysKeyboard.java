package com.android.inputmethod.keyboard;

import android.graphics.Paint;
import android.view.View;

import com.android.inputmethod.keyboard.internal.KeyboardBuilder;
import com.android.inputmethod.keyboard.internal.KeyboardParams;
import com.android.inputmethod.keyboard.internal.MoreKeySpec;

/**
 * The keyboard of a key's more keys (the long-press panel): one or more rows of keys laid out
 * around the key the finger is on, the first more key right above it, the next ones right and
 * left of it in turn, as far as the parent keyboard's width allows.
 */
public final class MoreKeysKeyboard extends Keyboard {
    private final int mDefaultKeyCoordX;

    MoreKeysKeyboard(final MoreKeysKeyboardParams params) {
        super(params);
        mDefaultKeyCoordX = params.getDefaultKeyCoordX() + params.mDefaultKeyWidth / 2;
    }

    /**
     * The x of the first (default) more key's centre in this keyboard: it goes right above the
     * touch point.
     */
    public int getDefaultCoordX() {
        return mDefaultKeyCoordX;
    }

    static class MoreKeysKeyboardParams extends KeyboardParams {
        int mNumRows;
        int mNumColumns;
        int mLeftKeys;
        int mRightKeys; // includes default key.

        public MoreKeysKeyboardParams() {
            super();
        }

        /**
         * Set keyboard parameters of more keys keyboard.
         *
         * @param numKeys number of keys in this more keys keyboard.
         * @param maxColumns number of maximum columns of this more keys keyboard.
         * @param keyWidth more keys keyboard key width in pixel, including horizontal gap.
         * @param rowHeight more keys keyboard row height in pixel, including vertical gap.
         * @param coordXInParent coordinate x of the key preview in parent keyboard.
         * @param parentKeyboardWidth parent keyboard width in pixel.
         */
        public void setParameters(final int numKeys, final int maxColumns, final int keyWidth,
                final int rowHeight, final int coordXInParent, final int parentKeyboardWidth) {
            // The panel never gets more columns than fit in the parent keyboard.
            final int columns = Math.max(1, Math.min(maxColumns,
                    keyWidth > 0 ? parentKeyboardWidth / keyWidth : maxColumns));
            mDefaultKeyWidth = keyWidth;
            mDefaultRowHeight = rowHeight;

            final int numRows = (numKeys + columns - 1) / columns;
            mNumRows = numRows;
            final int numColumns = Math.min(numKeys, columns);
            mNumColumns = numColumns;

            final int numLeftKeys = (numColumns - 1) / 2;
            final int numRightKeys = numColumns - numLeftKeys; // including default key.
            // Maximum number of keys we can layout both side of the parent key
            final int maxLeftKeys = coordXInParent / keyWidth;
            final int maxRightKeys = (parentKeyboardWidth - coordXInParent) / keyWidth;
            int leftKeys, rightKeys;
            if (numLeftKeys > maxLeftKeys) {
                leftKeys = maxLeftKeys;
                rightKeys = numColumns - leftKeys;
            } else if (numRightKeys > maxRightKeys + 1) {
                rightKeys = maxRightKeys + 1; // include default key
                leftKeys = numColumns - rightKeys;
            } else {
                leftKeys = numLeftKeys;
                rightKeys = numRightKeys;
            }
            mLeftKeys = leftKeys;
            mRightKeys = rightKeys;

            mBaseWidth = mOccupiedWidth = mNumColumns * mDefaultKeyWidth;
            // Need to subtract the bottom row's gutter only.
            mBaseHeight = mOccupiedHeight = mNumRows * mDefaultRowHeight - mVerticalGap
                    + mTopPadding + mBottomPadding;
        }

        // Return key position according to column count (0 is default).
        int getColumnPos(final int n) {
            final int col = n % mNumColumns;
            if (col == 0) {
                // default position.
                return 0;
            }
            int pos = 0;
            int right = 1; // include default position key.
            int left = 0;
            int i = 0;
            while (true) {
                // Assign right key if available.
                if (right < mRightKeys) {
                    pos = right;
                    right++;
                    i++;
                }
                if (i >= col)
                    break;
                // Assign left key if available.
                if (left < mLeftKeys) {
                    left++;
                    pos = -left;
                    i++;
                }
                if (i >= col)
                    break;
            }
            return pos;
        }

        public int getDefaultKeyCoordX() {
            return mLeftKeys * mDefaultKeyWidth;
        }

        public int getX(final int n, final int row) {
            return getColumnPos(n) * mDefaultKeyWidth + getDefaultKeyCoordX();
        }

        public int getY(final int row) {
            // The first row is at the bottom, next to the finger.
            return (mNumRows - 1 - row) * mDefaultRowHeight + mTopPadding;
        }
    }

    public static class Builder extends KeyboardBuilder<MoreKeysKeyboardParams> {
        private final Key mParentKey;

        private static final float LABEL_PADDING_RATIO = 0.2f;

        /**
         * The builder of MoreKeysKeyboard.
         * @param containerView the container of {@link MoreKeysKeyboardView}.
         * @param parentKey the {@link Key} that invokes more keys keyboard.
         * @param parentKeyboardView the {@link KeyboardView} that contains the parentKey.
         */
        public Builder(final View containerView, final Key parentKey,
                final KeyboardView parentKeyboardView) {
            super(containerView.getContext(), new MoreKeysKeyboardParams());
            final Keyboard parentKeyboard = parentKeyboardView.getKeyboard();
            load(parentKeyboard.mMoreKeysTemplate, parentKeyboard.mId);

            // More keys keyboard's vertical gap is a half of the parent keyboard's.
            mParams.mVerticalGap = parentKeyboard.mVerticalGap / 2;
            mParentKey = parentKey;

            // A key wide enough for the widest label, and at least as wide as the parent's keys.
            final int padding = (int) (parentKeyboard.mMostCommonKeyWidth * LABEL_PADDING_RATIO);
            final int width = Math.max(parentKeyboard.mMostCommonKeyWidth,
                    getMaxKeyWidth(parentKey, parentKeyboardView, padding));
            final int height = parentKeyboard.mMostCommonKeyHeight;
            final int maxColumns = parentKey.mMaxMoreKeysColumn > 0
                    ? parentKey.mMaxMoreKeysColumn
                    : Math.max(1, parentKeyboard.mMaxMoreKeysKeyboardColumn);
            mParams.setParameters(parentKey.mMoreKeys.length, maxColumns, width, height,
                    parentKey.mX + parentKey.mWidth / 2, parentKeyboard.mOccupiedWidth);
        }

        private static int getMaxKeyWidth(final Key parentKey, final KeyboardView view,
                final int padding) {
            final Paint paint = new Paint();
            paint.setTextSize(view.mKeyDrawParams.mLabelSize);
            paint.setTypeface(view.mKeyDrawParams.mTypeface);
            int maxWidth = 0;
            for (final MoreKeySpec spec : parentKey.mMoreKeys) {
                final String label = spec.mLabel;
                // Single-letter labels are drawn at letter size and fit the common key width.
                if (label != null && label.codePointCount(0, label.length()) > 1) {
                    maxWidth = Math.max(maxWidth, (int) paint.measureText(label) + padding);
                }
            }
            return maxWidth;
        }

        @Override
        public MoreKeysKeyboard build() {
            final MoreKeysKeyboardParams params = mParams;
            final MoreKeySpec[] moreKeys = mParentKey.mMoreKeys;
            for (int n = 0; n < moreKeys.length; n++) {
                final int row = n / params.mNumColumns;
                final Key key = new Key(params, moreKeys[n], params.getX(n, row),
                        params.getY(row), params.mDefaultKeyWidth, params.mDefaultRowHeight,
                        0, 0);
                params.onAddKey(key);
            }
            return new MoreKeysKeyboard(params);
        }
    }
}
