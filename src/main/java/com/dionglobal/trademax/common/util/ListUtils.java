package com.dionglobal.trademax.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps a list sorted by a comparator while items are added and removed, finding each position by
 * binary search.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /** Inserts the item at its sorted position (after any equal items). */
    public static <T> void binarySearchAdd(final T item, final List<T> list, final Comparator<? super T> comparator) {
        int low = 0;
        int high = list.size();
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (comparator.compare(list.get(mid), item) <= 0)
                low = mid + 1;
            else
                high = mid;
        }
        list.add(low, item);
    }

    /**
     * Removes the item (by equals) from among the items that compare equal to it at its sorted
     * position; returns whether it was found.
     */
    public static <T> boolean binarySearchRemove(final T item, final List<T> list, final Comparator<? super T> comparator) {
        final int found = Collections.binarySearch(list, item, comparator);
        if (found < 0)
            return false;
        for (int i = found; i >= 0 && comparator.compare(list.get(i), item) == 0; i--) {
            if (list.get(i).equals(item)) {
                list.remove(i);
                return true;
            }
        }
        for (int i = found + 1; i < list.size() && comparator.compare(list.get(i), item) == 0; i++) {
            if (list.get(i).equals(item)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }
}
