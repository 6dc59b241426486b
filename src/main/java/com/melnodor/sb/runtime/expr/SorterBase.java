/*
 * Stable, in-place sort driven only by index-based compare and swap callbacks, so it can order any
 * storage a subclass wraps. Ranges of up to 12 elements get insertion sort. Larger ones are split
 * in half, each half sorted recursively, then merged. The merge needs no buffer: it rotates blocks
 * and recurses, like SymMerge. Every comparison goes through compare, which applies the direction.
 */
package com.melnodor.sb.runtime.expr;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Sorts a list in place by index: generated subclasses hold the list and say how two elements
 * compare ({@link #compareImpl}) and how two are swapped ({@link #swapImpl}). The sort is a merge
 * of sorted runs done with swaps only (stable, in place), ascending or descending as the
 * constructor says.
 */
public abstract class SorterBase {
    /**
     * Fixed at construction; a single sorter cannot switch direction between calls.
     */
    private final boolean ascending;

    /**
     * @param ascending true to sort in ascending order, false for descending
     */
    protected SorterBase(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * @return &lt;0, 0 or &gt;0 as element l is less than, equal to or greater than element r
     */
    public abstract int compareImpl(int l, int r) throws EvalException;

    /** Swaps elements l and r. */
    public abstract void swapImpl(int l, int r);

    private int compare(int l, int r) throws EvalException {
        int c = compareImpl(l, r);
        // Negating reverses the order while 0 stays 0, so equal elements keep their order in
        // descending mode too.
        return ascending ? c : -c;
    }

    /**
     * Sorts the elements from index from (inclusive) to to (exclusive).
     * @throws EvalException if comparing two elements fails
     */
    public void sort(int from, int to) throws EvalException {
        // Empty and one-element ranges are already sorted.
        if (to - from < 2) {
            return;
        }
        // For short runs the recursive merge costs more than quadratic insertion.
        if (to - from <= 12) {
            insertionSort(from, to);
            return;
        }
        // The unsigned shift stays correct even when from + to overflows int.
        int mid = (from + to) >>> 1;
        sort(from, mid);
        sort(mid, to);
        merge(from, mid, to);
    }

    private void insertionSort(int from, int to) throws EvalException {
        for (int i = from + 1; i < to; i++) {
            // Strict > 0 stops at an equal neighbour, so equal elements never pass each other;
            // that keeps the sort stable.
            for (int j = i; j > from && compare(j - 1, j) > 0; j--) {
                swapImpl(j - 1, j);
            }
        }
    }

    /** Merges the sorted runs [from, mid) and [mid, to) in place, keeping equal elements in order. */
    private void merge(int from, int mid, int to) throws EvalException {
        // Exits early when a run is empty or the last of the left run is no greater than the first
        // of the right: the range is already ordered.
        if (from >= mid || mid >= to || compare(mid - 1, mid) <= 0) {
            return;
        }
        // Two elements, one per run, in the wrong order: one swap merges them.
        if (to - from == 2) {
            swapImpl(from, mid);
            return;
        }
        int cut1;
        int cut2;
        // Cuts the longer run at its middle, then binary-searches the shorter run for the matching
        // cut. The lower bound on the right keeps equal right elements behind the left's, and the
        // upper bound on the left keeps equal left elements ahead, which preserves stability.
        if (mid - from > to - mid) {
            cut1 = (from + mid) >>> 1;
            cut2 = lowerBound(mid, to, cut1);
        } else {
            cut2 = (mid + to) >>> 1;
            cut1 = upperBound(from, mid, cut2);
        }
        // Example: from 0, mid 8, to 12, cut1 4 and cut2 10. Rotating [4,8) with [8,10) gives
        // newMid 6, then merges (0,4,6) and (6,10,12).
        rotate(cut1, mid, cut2);
        int newMid = cut1 + (cut2 - mid);
        merge(from, cut1, newMid);
        merge(newMid, cut2, to);
    }

    /**
     * @return the first index in [from, to) whose element is not less than element key
     */
    private int lowerBound(int from, int to, int key) throws EvalException {
        while (from < to) {
            int m = (from + to) >>> 1;
            // Moves right past elements strictly less than the key, so it lands on the first
            // element equal to or above the key.
            if (compare(m, key) < 0) {
                from = m + 1;
            } else {
                to = m;
            }
        }
        return from;
    }

    /**
     * @return the first index in [from, to) whose element is greater than element key
     */
    private int upperBound(int from, int to, int key) throws EvalException {
        while (from < to) {
            int m = (from + to) >>> 1;
            // Elements equal to the key count as not greater, so the search moves past them.
            if (compare(key, m) < 0) {
                to = m;
            } else {
                from = m + 1;
            }
        }
        return from;
    }

    /** Turns [from, mid) [mid, to) into [mid, to) [from, mid). */
    private void rotate(int from, int mid, int to) {
        // Three reversals swap the two blocks in place using only swapImpl: reverse each block,
        // then the whole.
        reverseRange(from, mid);
        reverseRange(mid, to);
        reverseRange(from, to);
    }

    private void reverseRange(int from, int to) {
        // Stops when the indexes meet or cross, so the middle element of an odd-length range stays
        // put.
        for (int i = from, j = to - 1; i < j; i++, j--) {
            swapImpl(i, j);
        }
    }
}
