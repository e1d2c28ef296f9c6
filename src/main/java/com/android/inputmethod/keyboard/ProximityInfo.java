package com.android.inputmethod.keyboard;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Which keys lie near which points of a keyboard. The keyboard is cut into a grid; each cell
 * lists the keys whose hit box comes within the proximity threshold of the cell, so a touch
 * only has to be checked against the keys of its cell. This is what the key detector searches
 * and what the dictionaries are handed to find the keys a touch may have meant.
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
    private final int mMostCommonKeyWidth;
    private final int mMostCommonKeyHeight;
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
            final int height, final int mostCommonKeyWidth, final int mostCommonKeyHeight,
            final Key[] keys, final int threshold) {
        mGridWidth = gridWidth;
        mGridHeight = gridHeight;
        mGridSize = mGridWidth * mGridHeight;
        mCellWidth = (minWidth + mGridWidth - 1) / mGridWidth;
        mCellHeight = (height + mGridHeight - 1) / mGridHeight;
        mKeyboardMinWidth = minWidth;
        mKeyboardHeight = height;
        mMostCommonKeyWidth = mostCommonKeyWidth;
        mMostCommonKeyHeight = mostCommonKeyHeight;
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

    /**
     * The codes of the letter keys within the threshold of a point, nearest first: the letters a
     * touch there may have meant.
     */
    public int[] getNearestCodes(final int x, final int y) {
        final ArrayList<Key> near = new ArrayList<Key>();
        final long squaredThreshold = (long) mThreshold * mThreshold;
        for (final Key key : getNearestKeys(x, y)) {
            if (Keyboard.isLetterCode(key.mCode)
                    && key.squaredDistanceToEdge(x, y) <= squaredThreshold) {
                near.add(key);
            }
        }
        Collections.sort(near, new Comparator<Key>() {
            @Override
            public int compare(final Key a, final Key b) {
                return Integer.compare(a.squaredDistanceToEdge(x, y),
                        b.squaredDistanceToEdge(x, y));
            }
        });
        final int[] codes = new int[near.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = near.get(i).mCode;
        }
        return codes;
    }

    public int getKeyboardWidth() {
        return mKeyboardMinWidth;
    }

    public int getKeyboardHeight() {
        return mKeyboardHeight;
    }

    public int getMostCommonKeyWidth() {
        return mMostCommonKeyWidth;
    }

    public int getMostCommonKeyHeight() {
        return mMostCommonKeyHeight;
    }

    public int getThreshold() {
        return mThreshold;
    }
}
