/*
 * Checks SorterBase through a subclass that compares pairs by key only. The second element records
 * each pair's original position, so a stable sort must keep equal keys in arrival order. The
 * expected result comes from Arrays.sort on a clone of the input, using 200 pairs with random keys
 * 0 to 9 so that many keys repeat, in both directions. A second case checks that a subrange sort
 * leaves everything outside the range untouched.
 */
package com.melnodor.sb.runtime.expr;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class SorterBaseTest {

    /** Sorts pairs {key, arrival} by key only, as generated sorters do for a list. */
    private static final class PairSorter extends SorterBase {
        /**
         * Rows are swapped by reference, and a.clone() is a shallow copy, so expected and a hold
         * the same row arrays and assertArrayEquals compares their contents.
         */
        final int[][] a;

        PairSorter(int[][] a, boolean ascending) {
            super(ascending);
            this.a = a;
        }

        /**
         * Always compares ascending. The descending case passes only because SorterBase applies
         * the direction from the flag given to its constructor.
         */
        @Override
        public int compareImpl(int l, int r) {
            return Integer.compare(a[l][0], a[r][0]);
        }

        @Override
        public void swapImpl(int l, int r) {
            int[] t = a[l];
            a[l] = a[r];
            a[r] = t;
        }
    }

    private static int[][] randomPairs(int n, long seed) {
        Random rnd = new Random(seed);
        int[][] a = new int[n][];
        for (int i = 0; i < n; i++) {
            a[i] = new int[] { rnd.nextInt(10), i };
        }
        return a;
    }

    @Test
    public void sortsStablyInBothDirections() throws Exception {
        for (boolean ascending : new boolean[] { true, false }) {
            // A fixed seed per direction keeps each input the same on every run.
            int[][] a = randomPairs(200, ascending ? 3 : 7);
            int[][] expected = a.clone();
            // Arrays.sort on objects is stable
            Arrays.sort(expected, (x, y) -> ascending ? Integer.compare(x[0], y[0]) : Integer.compare(y[0], x[0]));
            new PairSorter(a, ascending).sort(0, a.length);
            assertArrayEquals(expected, a);
        }
    }

    @Test
    public void sortsOnlyTheRangeGiven() throws Exception {
        int[][] a = { { 5, 0 }, { 3, 1 }, { 2, 2 }, { 1, 3 } };
        // The end bound 3 is exclusive, so only positions 1 and 2 are sorted: {3,1} and {2,2}
        // swap, while {5,0} and {1,3} stay in place.
        new PairSorter(a, true).sort(1, 3);
        assertArrayEquals(new int[][] { { 5, 0 }, { 2, 2 }, { 3, 1 }, { 1, 3 } }, a);
    }
}
