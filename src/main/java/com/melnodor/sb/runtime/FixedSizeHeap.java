/*
 * Limits a heap to a capacity by pushing first and then popping once the size goes over it, so the
 * heap keeps the capacity largest elements pushed so far, by the order that pop uses.
 */
package com.melnodor.sb.runtime;

/**
 * A heap that holds at most a fixed number of elements: pushing into a full heap gives back its
 * smallest element (which may be the one pushed). Elements are ordered by their natural order
 * (they are {@link Comparable}); equal ones leave in the order they came.
 */
public class FixedSizeHeap extends VariableSizedHeap {
    private final int capacity;

    /**
     * @param capacity the most elements the heap holds
     */
    public FixedSizeHeap(int capacity) {
        super(capacity);
        // A negative capacity counts as zero, and then every push hands back the element it was
        // just given.
        this.capacity = Math.max(0, capacity);
    }

    /**
     * @return null while the heap has room; else the smallest of its elements and o, which leaves it
     */
    @Override
    public Object push(Object o) {
        super.push(o);
        return size() > capacity ? pop() : null;
    }
}
