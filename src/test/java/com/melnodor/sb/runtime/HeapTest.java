/*
 * Checks two heaps through a Comparable item that orders only by its number, with a tag to tell
 * equal items apart. The fixed-size heap returns what it pushes out once full, and the
 * variable-sized one shows empty results and arrival order among ties.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HeapTest {

    /** Ties keep their arrival order, so these compare on the number only. */
    private static final class Item implements Comparable<Item> {
        final int key;
        final String tag;

        Item(int key, String tag) {
            this.key = key;
            this.tag = tag;
        }

        @Override
        public int compareTo(Item o) {
            // Only key is compared, so items with the same key are equal and tag is what tells
            // them apart.
            return Integer.compare(key, o.key);
        }
    }

    @Test
    public void fixedSizeHeapGivesBackTheSmallestOnceFull() {
        // With capacity 2, the first two pushes return null because nothing is evicted.
        FixedSizeHeap h = new FixedSizeHeap(2);
        assertNull(h.push(new Item(5, "a")));
        assertNull(h.push(new Item(3, "b")));
        // full: the smallest of the three leaves
        assertEquals("b", ((Item) h.push(new Item(4, "c"))).tag);
        // a pushed element smaller than all leaves at once
        assertEquals("d", ((Item) h.push(new Item(1, "d"))).tag);
        assertEquals(2, h.size());
    }

    @Test
    public void variableSizedHeapEndsAndTies() {
        VariableSizedHeap h = new VariableSizedHeap(4);
        // An empty heap returns null from getTop and pop instead of throwing.
        assertNull(h.getTop());
        assertNull(h.pop());
        h.push(new Item(2, "first"));
        h.push(new Item(7, "big"));
        h.push(new Item(2, "second"));
        // The two items with key 2 tie, and the one pushed first is on top, while getBottom gives
        // the largest, 7.
        assertEquals("first", ((Item) h.getTop()).tag);
        assertEquals("big", ((Item) h.getBottom()).tag);
        // Pops return the smallest first and ties in arrival order: first, second, then big, then
        // null once empty.
        assertEquals("first", ((Item) h.pop()).tag);
        assertEquals("second", ((Item) h.pop()).tag);
        assertEquals("big", ((Item) h.pop()).tag);
        assertNull(h.pop());
    }
}
