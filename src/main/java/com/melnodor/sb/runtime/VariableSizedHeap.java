/*
 * Keeps elements in a TreeMap sorted by natural order, each wrapped with an arrival number that
 * breaks ties, so the first key is the top and the last key the bottom. Every operation goes
 * through that one map, which gives logarithmic push and pop.
 */
package com.melnodor.sb.runtime;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A heap of any size, with both ends at hand: the smallest element ({@link #getTop()},
 * {@link #pop()}) and the largest ({@link #getBottom()}). Elements are ordered by their natural
 * order (they are {@link Comparable}); equal ones leave in the order they came.
 */
public class VariableSizedHeap {

    /** An element with its arrival number, which orders equal elements. */
    private static final class Entry {
        final Object value;
        final long seq;

        Entry(Object value, long seq) {
            this.value = value;
            this.seq = seq;
        }
    }

    private static final Comparator<Entry> ORDER = new Comparator<Entry>() {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public int compare(Entry a, Entry b) {
            // Elements must be mutually Comparable and not null, or this cast or call throws.
            int c = ((Comparable) a.value).compareTo(b.value);
            // Without the arrival number, equal elements would be the same map key and a push
            // would replace an earlier one; pushing "b", "a", "a" keeps three entries, ordered
            // (a,1), (a,2), (b,0).
            return c != 0 ? c : Long.compare(a.seq, b.seq);
        }
    };

    private final TreeMap<Entry, Boolean> entries = new TreeMap<Entry, Boolean>(ORDER);
    private long seq = 0;

    /**
     * @param initialSize the expected number of elements (a hint)
     */
    public VariableSizedHeap(int initialSize) {
    }

    /**
     * Adds an element.
     * @return null
     */
    public Object push(Object o) {
        // The counter only grows, so each push gets a number later than every earlier one.
        entries.put(new Entry(o, seq++), Boolean.TRUE);
        return null;
    }

    /**
     * @return the smallest element, null if the heap is empty
     */
    public Object getTop() {
        return entries.isEmpty() ? null : entries.firstKey().value;
    }

    /**
     * @return the largest element, null if the heap is empty
     */
    public Object getBottom() {
        return entries.isEmpty() ? null : entries.lastKey().value;
    }

    /** Removes and returns the smallest element, null if the heap is empty. */
    public Object pop() {
        java.util.Map.Entry<Entry, Boolean> e = entries.pollFirstEntry();
        return e == null ? null : e.getKey().value;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Removes every element. */
    public void clear() {
        entries.clear();
    }
}
