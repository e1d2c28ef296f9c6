/*
 * Lays out as keys of a popup keyboard the suggestions that follow the ones the strip shows.
 * Builder.layout takes its geometry from the current main keyboard and hands it to
 * MoreSuggestionsParam.layout, which measures each word, gives it a row and an order within that
 * row, and sets the popup's width and height. build must come after layout: it turns each
 * suggestion layout accepted into a Key placed through the param's getX, getY and getWidth. The
 * param's arrays are indexed by suggestion position minus fromPos and are shared by all these
 * calls.
 */
package com.quadeno.inputmethod.labankey.suggestions;

import android.graphics.Paint;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.internal.KeyboardBuilder;
import com.android.inputmethod.keyboard.internal.KeyboardIconsSet;
import com.android.inputmethod.keyboard.internal.KeyboardParams;
import com.quadeno.inputmethod.labankey.SuggestedWords;
import com.quadeno.inputmethod.labankey.base.R;

/**
 * The keyboard of the suggestion strip's long-press popup: the suggestions the strip has no room
 * for, as keys in rows. A key's code is {@link #SUGGESTION_CODE_BASE} plus the suggestion's
 * position in the list.
 */
public final class MoreSuggestions extends Keyboard {
    public static final int SUGGESTION_CODE_BASE = 1024;

    MoreSuggestions(final MoreSuggestionsParam params) {
        super(params);
    }

    /**
     * Holds one layout's results. mWidths, mRowNumbers and mColumnOrders hold each word's measured
     * width, row and order within its row; mNumColumnsInRow is indexed by row. All start empty and
     * are replaced on each layout call.
     */
    private static final class MoreSuggestionsParam extends KeyboardParams {
        private int[] mWidths = new int[0];
        private int[] mRowNumbers = new int[0];
        private int[] mColumnOrders = new int[0];
        private int[] mNumColumnsInRow = new int[0];
        private static final int MAX_COLUMNS_IN_ROW = 3;
        private int mNumRows;
        private int mDividerWidth;

        /**
         * Puts the suggestions from fromPos on in rows, as many as fit in maxWidth and maxRow;
         * returns how many it took.
         */
        public int layout(final SuggestedWords suggestions, final int fromPos, final int maxWidth,
                final int minWidth, final int maxRow, final int shiftMode, final Paint paint,
                final int padding) {
            clearKeys();
            // The divider width is reset to zero, so every divider term in the sizing formulas
            // below adds nothing.
            mDividerWidth = 0;
            final int size = suggestions.size();
            // When fromPos is at or past the end, count is 0 and the loop never runs. One empty
            // row results, and the width falls back to minWidth.
            final int count = Math.max(0, size - fromPos);
            mWidths = new int[count];
            mRowNumbers = new int[count];
            mColumnOrders = new int[count];
            // The extra slot keeps row 0 present even when count is 0.
            mNumColumnsInRow = new int[count + 1];
            int row = 0;
            int pos = fromPos, rowStartPos = fromPos;
            while (pos < size) {
                final String word = suggestions.getWordWithShiftMode(pos, shiftMode);
                // A null word is measured as empty, so its key is only padding wide.
                mWidths[pos - fromPos] = (int) paint.measureText(word == null ? "" : word)
                        + padding;
                final int numColumn = pos - rowStartPos + 1;
                // Trial width per column if this word joins the current row. For example, maxWidth
                // 600 with a third word gives 200, and every word already in the row must fit that
                // width.
                final int columnWidth = (maxWidth - mDividerWidth * (numColumn - 1)) / numColumn;
                // A fourth word, or any word in the row that no longer fits, opens a new row
                // starting with this word. If that would reach maxRow, layout stops and the words
                // from pos on are left out.
                if (numColumn > MAX_COLUMNS_IN_ROW
                        || !fitInWidth(rowStartPos, pos + 1, columnWidth, fromPos)) {
                    if ((row + 1) >= maxRow) {
                        break;
                    }
                    mNumColumnsInRow[row] = pos - rowStartPos;
                    rowStartPos = pos;
                    row++;
                }
                mColumnOrders[pos - fromPos] = pos - rowStartPos;
                mRowNumbers[pos - fromPos] = row;
                pos++;
            }
            // Closes the last row, including the one the loop broke out of.
            mNumColumnsInRow[row] = pos - rowStartPos;
            mNumRows = row + 1;
            mBaseWidth = mOccupiedWidth = Math.max(
                    minWidth, calculateMaxRowWidth(fromPos, pos));
            // For example, two rows of height 100 and a vertical gap of 5 give a height of 205.
            mBaseHeight = mOccupiedHeight = mNumRows * mDefaultRowHeight + mVerticalGap;
            return pos - fromPos;
        }

        private boolean fitInWidth(final int startPos, final int endPos, final int width,
                final int fromPos) {
            for (int pos = startPos; pos < endPos; pos++) {
                if (mWidths[pos - fromPos] > width)
                    return false;
            }
            return true;
        }

        /**
         * A row's width is its widest key times its column count, since every key in a row gets
         * one shared width; the widest row wins. For example, widths 150 and 180 in a two-word row
         * give 360. pos advances in step with the row numbers, which only rise along the list.
         */
        private int calculateMaxRowWidth(final int startPos, final int endPos) {
            int maxRowWidth = 0;
            int pos = startPos;
            for (int row = 0; row < mNumRows; row++) {
                final int numColumnInRow = mNumColumnsInRow[row];
                int maxKeyWidth = 0;
                while (pos < endPos && mRowNumbers[pos - startPos] == row) {
                    maxKeyWidth = Math.max(maxKeyWidth, mWidths[pos - startPos]);
                    pos++;
                }
                maxRowWidth = Math.max(maxRowWidth,
                        maxKeyWidth * numColumnInRow + mDividerWidth * (numColumnInRow - 1));
            }
            return maxRowWidth;
        }

        /**
         * Maps a word's order within its row to its column counted from the left, by row size. In
         * a two-word row the first word sits at column 1 and the second at column 0. In a
         * three-word row the first goes to column 2, the second to 0 and the third to 1.
         */
        private static final int[][] COLUMN_ORDER_TO_NUMBER = {
            { 0, },
            { 1, 0, },
            { 2, 0, 1},
        };

        public int getNumColumnInRow(final int index) {
            return mNumColumnsInRow[mRowNumbers[index]];
        }

        public int getColumnNumber(final int index) {
            final int columnOrder = mColumnOrders[index];
            final int numColumn = getNumColumnInRow(index);
            return COLUMN_ORDER_TO_NUMBER[numColumn - 1][columnOrder];
        }

        public int getX(final int index) {
            final int columnNumber = getColumnNumber(index);
            // For example, with an occupied width of 600 and a three-word row each key is 200
            // wide, so the row's first word, at column 2, starts at x 400.
            return columnNumber * (getWidth(index) + mDividerWidth);
        }

        public int getY(final int index) {
            // Row 0 is placed lowest. With two rows it gets y = rowHeight + top padding, and later
            // rows stack above it.
            final int row = mRowNumbers[index];
            return (mNumRows -1 - row) * mDefaultRowHeight + mTopPadding;
        }

        public int getWidth(final int index) {
            final int numColumnInRow = getNumColumnInRow(index);
            // Every key in a row gets an equal share of the final occupied width, not its own
            // measured width.
            return (mOccupiedWidth - mDividerWidth * (numColumnInRow - 1)) / numColumnInRow;
        }
    }

    public static final class Builder extends KeyboardBuilder<MoreSuggestionsParam> {
        private final MoreSuggestionsView mPaneView;
        private SuggestedWords mSuggestions;
        private int mFromPos;
        private int mToPos;
        private int mShiftMode;

        public Builder(final MoreSuggestionsView paneView) {
            super(paneView.getContext(), new MoreSuggestionsParam());
            mPaneView = paneView;
        }

        /**
         * Lays out the suggestions from fromPos on (the strip shows those before), in the case
         * the keyboard's shift mode gives them.
         */
        public Builder layout(final SuggestedWords suggestions, final int fromPos,
                final int maxWidth, final int minWidth, final int maxRow, final int shiftMode) {
            // Geometry comes from the keyboard currently shown, so one must be loaded when this
            // runs.
            final Keyboard keyboard = KeyboardSwitcher.getInstance().getKeyboard();
            load(R.xml.kbd_suggestions_pane_template, keyboard.mId);
            // Half the main keyboard's vertical gap serves both as the top padding and as the
            // extra height that layout adds below the rows.
            mParams.mVerticalGap = mParams.mTopPadding = keyboard.mVerticalGap / 2;
            mParams.mDefaultRowHeight = keyboard.mMostCommonKeyHeight;

            mPaneView.updateKeyboardGeometry(mParams.mDefaultRowHeight);
            final Paint paint = mPaneView.newLabelPaint();
            // Each word's measured width is widened by half the main keyboard's most common key
            // width.
            final int padding = (int) (keyboard.mMostCommonKeyWidth * 0.5f);
            final int count = mParams.layout(suggestions, fromPos, maxWidth, minWidth, maxRow,
                    shiftMode, paint, padding);
            // Stores the range that layout accepted; build creates keys only from fromPos up to
            // fromPos plus the returned count.
            mFromPos = fromPos;
            mToPos = fromPos + count;
            mSuggestions = suggestions;
            mShiftMode = shiftMode;
            return this;
        }

        /**
         * Reads the range, suggestions and shift mode stored by layout, and the positions computed
         * there, so it must follow a layout call.
         */
        @Override
        public MoreSuggestions build() {
            final MoreSuggestionsParam params = mParams;
            for (int pos = mFromPos; pos < mToPos; pos++) {
                final int index = pos - mFromPos;
                final int x = params.getX(index);
                final int y = params.getY(index);
                final int width = params.getWidth(index);
                final String word = mSuggestions.getWordWithShiftMode(pos, mShiftMode);
                // The key code encodes the suggestion's list position; for example, position 5
                // gives 1029. The label uses the same shift mode that its width was measured with.
                final Key key = new Key(params, word, null, KeyboardIconsSet.ICON_UNDEFINED,
                        SUGGESTION_CODE_BASE + pos, null, x, y, width, params.mDefaultRowHeight,
                        Key.LABEL_FLAGS_FOLLOW_KEY_LABEL_RATIO | Key.LABEL_FLAGS_AUTO_X_SCALE,
                        0);
                params.onAddKey(key);
            }
            return new MoreSuggestions(params);
        }
    }
}
