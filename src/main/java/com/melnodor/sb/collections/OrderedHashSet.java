/*
 * Keeps every element in both a HashSet, for membership, and an ArrayList, for order and indexing.
 * Every change goes to both, so they always hold the same elements.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A set that keeps its elements in insertion order and gives access to them by
 * index, for fast iteration on hot paths.
 */
public class OrderedHashSet<E> extends AbstractSet<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<E> list = new ArrayList<E>();
    private final Set<E> set = new HashSet<E>();

    @Override
    public boolean add(E e) {
        // The set decides what counts as a duplicate, so a repeated element is not appended again
        // and keeps its first position.
        if (!set.add(e))
            return false;
        list.add(e);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        if (!set.remove(o))
            return false;
        // Removing from the list scans it linearly, so remove takes time proportional to the size.
        list.remove(o);
        return true;
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    /** The element at the index, in insertion order. */
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        list.clear();
        set.clear();
    }

    @Override
    public Iterator<E> iterator() {
        final Iterator<E> it = list.iterator();
        return new Iterator<E>() {
            private E last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                // Remembers the returned element so that remove can drop it from the set as well.
                return last = it.next();
            }

            @Override
            public void remove() {
                // The list iterator acts first, so a remove before next, or two in a row, throws
                // IllegalStateException before the set is touched.
                it.remove();
                set.remove(last);
            }
        };
    }
}
