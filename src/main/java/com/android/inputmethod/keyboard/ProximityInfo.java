package com.android.inputmethod.keyboard;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which keys lie near which points of a keyboard. The keyboard is cut into a grid; each cell
 * lists the keys whose hit box comes within the proximity threshold of the cell, so a touch
 * only has to be checked against the keys of its cell. This is what the key detector searches,
 * and what the keyboard hands the dictionaries.
 */
public class ProximityInfo {
    /** Proximity threshold in dp: keys closer than this to a touch count as near it. */
    private static final float PROXIMITY_THRESHOLD_DP = 16.0f;
    private static final Key[] EMPTY_KEY_ARRAY = new Key[0];

    private final int mGridWidth;
    private final int mGridHeight;
    private final int mGridSize;
    private final int mCellWidth;
    private final int mCellHeight;
    // TODO: Find a proper name for mKeyboardMinWidth
    private final int mKeyboardMinWidth;
    private final int mKeyboardHeight;
    private final int mThreshold;
    private final Key[] mKeys;
    private final Key[][] mGridNeighbors;

    /**
     * The proximity threshold in pixels for a display: {@value #PROXIMITY_THRESHOLD_DP} dp.
     */
    public static int calculateThreshold(final DisplayMetrics dm) {
        return (int) (PROXIMITY_THRESHOLD_DP * dm.density + 0.5f);
    }

    ProximityInfo(final int gridWidth, final int gridHeight, final int minWidth,
            final int height, final Key[] keys, final int threshold) {
        mGridWidth = gridWidth;
        mGridHeight = gridHeight;
        mGridSize = mGridWidth * mGridHeight;
        mCellWidth = (minWidth + mGridWidth - 1) / mGridWidth;
        mCellHeight = (height + mGridHeight - 1) / mGridHeight;
        mKeyboardMinWidth = minWidth;
        mKeyboardHeight = height;
        mThreshold = threshold;
        mKeys = keys;
        mGridNeighbors = new Key[mGridSize][];
        if (minWidth == 0 || height == 0) {
            // No proximity required. Keyboard might be more keys keyboard.
            Arrays.fill(mGridNeighbors, EMPTY_KEY_ARRAY);
            return;
        }
        computeNearestNeighbors();
    }

    private void computeNearestNeighbors() {
        final int threshold = mThreshold;
        @SuppressWarnings("unchecked")
        final ArrayList<Key>[] cells = new ArrayList[mGridSize];
        final Rect area = new Rect();
        for (final Key key : mKeys) {
            if (key.isSpacer())
                continue;
            area.set(key.mHitBox);
            area.inset(-threshold, -threshold);
            final int left = Math.max(0, area.left / mCellWidth);
            final int right = Math.min(mGridWidth - 1, Math.max(0, area.right - 1) / mCellWidth);
            final int top = Math.max(0, area.top / mCellHeight);
            final int bottom = Math.min(mGridHeight - 1,
                    Math.max(0, area.bottom - 1) / mCellHeight);
            for (int row = top; row <= bottom; row++) {
                for (int col = left; col <= right; col++) {
                    final int index = row * mGridWidth + col;
                    if (cells[index] == null)
                        cells[index] = new ArrayList<Key>();
                    cells[index].add(key);
                }
            }
        }
        for (int i = 0; i < mGridSize; i++) {
            mGridNeighbors[i] = (cells[i] == null) ? EMPTY_KEY_ARRAY
                    : cells[i].toArray(new Key[cells[i].size()]);
        }
    }

    /**
     * The keys of the grid cell of a point; empty outside the keyboard.
     */
    public Key[] getNearestKeys(final int x, final int y) {
        if (x >= 0 && x < mKeyboardMinWidth && y >= 0 && y < mKeyboardHeight) {
            final int index = (y / mCellHeight) * mGridWidth + (x / mCellWidth);
            if (index < mGridSize) {
                return mGridNeighbors[index];
            }
        }
        return EMPTY_KEY_ARRAY;
    }
}
