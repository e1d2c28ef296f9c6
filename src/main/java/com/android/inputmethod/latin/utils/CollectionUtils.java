/*
 * Static helpers only; the private constructor keeps the class from being instantiated. The
 * factories return new collections, and the two emptiness checks treat null the same as a
 * zero-length array or an empty list.
 */
package com.android.inputmethod.latin.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collection factories whose type arguments are inferred, and emptiness checks that accept null.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<>();
    }

    public static <E> ArrayDeque<E> newArrayDeque() {
        return new ArrayDeque<>();
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <E> HashSet<E> newHashSet() {
        return new HashSet<>();
    }

    public static <E> CopyOnWriteArrayList<E> newCopyOnWriteArrayList() {
        return new CopyOnWriteArrayList<>();
    }

    public static <E> CopyOnWriteArrayList<E> newCopyOnWriteArrayList(Collection<E> items) {
        return new CopyOnWriteArrayList<>(items);
    }

    /**
     * Adds the array's elements one by one, in order, and keeps null elements; a null array throws
     * NullPointerException when the loop reads its length.
     */
    public static <E> CopyOnWriteArrayList<E> newCopyOnWriteArrayList(E[] items) {
        final CopyOnWriteArrayList<E> list = new CopyOnWriteArrayList<>();
        for (E item : items) {
            list.add(item);
        }
        return list;
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }
}
