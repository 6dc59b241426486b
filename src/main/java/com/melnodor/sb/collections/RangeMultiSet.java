package com.melnodor.sb.collections;

import java.util.Collection;
import java.util.Iterator;

/**
 * A collection whose elements are grouped in ranges of elements with equal
 * keys; {@link #contains} tells whether an element's range exists.
 */
@SuppressWarnings("rawtypes")
public interface RangeMultiSet extends Collection {

    /** Removes this very element (not just any element of its range). */
    void removeThis(Object o);

    /** The elements in the range of key. */
    Iterator<?> getRange(Object key);
}
