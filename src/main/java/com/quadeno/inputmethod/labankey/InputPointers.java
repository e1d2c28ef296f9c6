package com.quadeno.inputmethod.labankey;

import java.util.Arrays;

/**
 * The touch points of one word or gesture: x, y, pointer id and time per point, kept in parallel
 * arrays that grow as points are added. The getters hand out the backing arrays, which may be
 * longer than {@link #getPointerSize()}.
 */
public final class InputPointers {
    private final int mDefaultCapacity;
    private int[] mXCoordinates;
    private int[] mYCoordinates;
    private int[] mPointerIds;
    private int[] mTimes;
    private int mLength;

    public InputPointers(final int defaultCapacity) {
        mDefaultCapacity = defaultCapacity;
        mXCoordinates = new int[defaultCapacity];
        mYCoordinates = new int[defaultCapacity];
        mPointerIds = new int[defaultCapacity];
        mTimes = new int[defaultCapacity];
    }

    /**
     * Stores a point at the given index. Points between the old length and the index keep
     * whatever the arrays hold, and the length becomes index + 1 when that is larger.
     */
    public void addPointer(final int index, final int x, final int y, final int pointerId,
            final int time) {
        ensureCapacity(index + 1);
        mXCoordinates[index] = x;
        mYCoordinates[index] = y;
        mPointerIds[index] = pointerId;
        mTimes[index] = time;
        if (index >= mLength) {
            mLength = index + 1;
        }
    }

    /**
     * Makes this a copy of the given points.
     */
    public void set(final InputPointers ip) {
        ensureCapacity(ip.mLength);
        System.arraycopy(ip.mXCoordinates, 0, mXCoordinates, 0, ip.mLength);
        System.arraycopy(ip.mYCoordinates, 0, mYCoordinates, 0, ip.mLength);
        System.arraycopy(ip.mPointerIds, 0, mPointerIds, 0, ip.mLength);
        System.arraycopy(ip.mTimes, 0, mTimes, 0, ip.mLength);
        mLength = ip.mLength;
    }

    /**
     * Drops every point and shrinks the arrays back to the default capacity.
     */
    public void reset() {
        mXCoordinates = new int[mDefaultCapacity];
        mYCoordinates = new int[mDefaultCapacity];
        mPointerIds = new int[mDefaultCapacity];
        mTimes = new int[mDefaultCapacity];
        mLength = 0;
    }

    /**
     * Sets the number of points; the arrays keep their contents.
     */
    public void setLength(final int length) {
        ensureCapacity(length);
        mLength = length;
    }

    public int getPointerSize() {
        return mLength;
    }

    public int[] getXCoordinates() {
        return mXCoordinates;
    }

    public int[] getYCoordinates() {
        return mYCoordinates;
    }

    public int[] getPointerIds() {
        return mPointerIds;
    }

    public int[] getTimes() {
        return mTimes;
    }

    private void ensureCapacity(final int minimumCapacity) {
        if (minimumCapacity <= mXCoordinates.length) {
            return;
        }
        final int capacity = Math.max(minimumCapacity, mXCoordinates.length * 2);
        mXCoordinates = Arrays.copyOf(mXCoordinates, capacity);
        mYCoordinates = Arrays.copyOf(mYCoordinates, capacity);
        mPointerIds = Arrays.copyOf(mPointerIds, capacity);
        mTimes = Arrays.copyOf(mTimes, capacity);
    }
}
