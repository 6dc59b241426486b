package com.melnodor.sb.qt.memory.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.qt.runtime.Direction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Rows are int[] {key1, key2, payload}; the index key is (key1, key2).
 */
public class IndexStoreTest {

    @SuppressWarnings("unchecked")
    private static final Comparator<int[]>[] CMP = new Comparator[] {
        (a, b) -> 0,
        (a, b) -> Integer.compare(((int[]) a)[0], ((int[]) b)[0]),
        (a, b) -> {
            int c = Integer.compare(((int[]) a)[0], ((int[]) b)[0]);
            return c != 0 ? c : Integer.compare(((int[]) a)[1], ((int[]) b)[1]);
        },
    };

    private static final Hasher<int[]> HASHER = new Hasher<int[]>() {
        @Override
        public int hash(int[] o) {
            return o[0] * 31 + o[1];
        }

        @Override
        public boolean isEqual(int[] o1, int[] o2) {
            return o1[0] == o2[0] && o1[1] == o2[1];
        }
    };

    private static int[] row(int k1, int k2, int payload) {
        return new int[] { k1, k2, payload };
    }

    private static List<Integer> payloads(Iterator<int[]> it) {
        List<Integer> ret = new ArrayList<Integer>();
        while (it.hasNext()) {
            ret.add(it.next()[2]);
        }
        return ret;
    }

    private static List<Integer> list(Integer... v) {
        return java.util.Arrays.asList(v);
    }

    @Test
    public void orderedUniqueFindsReplacesAndDeletes() {
        IndexStore<int[]> s = IndexStore.ordered(CMP, true);
        int[] r1 = row(2, 1, 10);
        s.add(r1);
        s.add(row(1, 5, 11));
        s.add(row(3, 0, 12));
        assertEquals(3, s.size());
        assertSame(r1, s.get(row(2, 1, -1)));
        assertNull(s.get(row(2, 2, -1)));
        assertEquals(list(11, 10, 12), payloads(s.all(Direction.NONE)));
        assertEquals(list(12, 10, 11), payloads(s.all(Direction.DESCENDING)));

        // same key: the row is replaced and handed back
        assertSame(r1, s.add(row(2, 1, 20)));
        assertEquals(3, s.size());
        assertEquals(20, s.get(row(2, 1, -1))[2]);

        assertEquals(20, s.removeByKey(row(2, 1, -1))[2]);
        assertNull(s.removeByKey(row(2, 1, -1)));
        assertEquals(list(11, 12), payloads(s.all(Direction.ASCENDING)));
    }

    @Test
    public void rangeByPrefixInBothDirections() {
        IndexStore<int[]> s = IndexStore.ordered(CMP, false);
        for (int k1 = 1; k1 <= 4; ++k1) {
            for (int k2 = 1; k2 <= 2; ++k2) {
                s.add(row(k1, k2, k1 * 10 + k2));
            }
        }
        // 2 <= key1 <= 3
        assertEquals(list(21, 22, 31, 32), payloads(s.range(row(2, 0, 0), 1, row(3, 0, 0), 1, Direction.NONE)));
        assertEquals(list(32, 31, 22, 21),
                     payloads(s.range(row(2, 0, 0), 1, row(3, 0, 0), 1, Direction.DESCENDING)));
        // (2,2) <= key <= key1 3
        assertEquals(list(22, 31, 32), payloads(s.range(row(2, 2, 0), 2, row(3, 0, 0), 1, Direction.ASCENDING)));
        // no lower bound, key1 <= 1; no bound at all
        assertEquals(list(11, 12), payloads(s.range(row(0, 0, 0), 0, row(1, 0, 0), 1, Direction.NONE)));
        assertEquals(8, payloads(s.range(row(0, 0, 0), 0, row(0, 0, 0), 0, Direction.NONE)).size());
        // empty and inverted ranges
        assertTrue(payloads(s.range(row(5, 0, 0), 1, row(9, 0, 0), 1, Direction.NONE)).isEmpty());
        assertTrue(payloads(s.range(row(3, 0, 0), 1, row(2, 0, 0), 1, Direction.NONE)).isEmpty());
    }

    @Test
    public void multisetKeepsEqualKeysAndRemovesThisRow() {
        for (IndexStore<int[]> s : list2(IndexStore.hashed(HASHER, false), IndexStore.ordered(CMP, false))) {
            int[] a = row(1, 1, 1);
            int[] b = row(1, 1, 2);
            int[] c = row(2, 2, 3);
            s.add(a);
            s.add(b);
            s.add(c);
            assertNull(s.add(row(2, 2, 4)));
            assertEquals(4, s.size());
            assertEquals(list(1, 2), payloads(s.find(row(1, 1, 0))));
            assertTrue(s.removeThis(b));
            assertFalse(s.removeThis(b));
            assertEquals(list(1), payloads(s.find(row(1, 1, 0))));

            // deleting through the iterator while scanning
            Iterator<int[]> it = s.find(row(2, 2, 0));
            while (it.hasNext()) {
                it.next();
                it.remove();
            }
            assertTrue(payloads(s.find(row(2, 2, 0))).isEmpty());
            assertEquals(1, s.size());

            IndexStore<int[]> copy = s.copy();
            s.clear();
            assertEquals(0, s.size());
            assertEquals(list(1), payloads(copy.all(Direction.NONE)));
        }
    }

    @Test(expected = UnsupportedOperationException.class)
    public void hashedHasNoRange() {
        IndexStore.hashed(HASHER, true).range(row(0, 0, 0), 1, row(1, 0, 0), 1, Direction.NONE);
    }

    private static List<IndexStore<int[]>> list2(IndexStore<int[]> a, IndexStore<int[]> b) {
        List<IndexStore<int[]>> ret = new ArrayList<IndexStore<int[]>>();
        ret.add(a);
        ret.add(b);
        return ret;
    }
}
