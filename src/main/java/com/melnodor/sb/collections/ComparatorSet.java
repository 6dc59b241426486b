package com.melnodor.sb.collections;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * Set that uses Comparators instead of equals and hashcode to compare elements.
 * This enables sorted iteration, as well as substitution of different elements
 * with identical contents. Note that if the comparator is inconsistent with
 * {@link Object#equals(Object)}, then the behavior of this set will violate the
 * contract of {@link Set}
 * 
 * @see java.util.Set
 * 
 */
public class ComparatorSet implements Set, Serializable {

    private static final long serialVersionUID = -8919538212469481417L;
    /**
     * Maps each element of the set to itself.
     */
    protected final RangeTreeMap tree;

    /**
     * Creates an ComparatorSet using the supplied comparator to compare
     * elements. If this comparator is inconsistent with
     * {@link Object#equals(Object)}, then the behavior of this set will violate
     * the contract of {@link Set}
     * 
     * @see java.util.Set
     * @param compare
     *            Comparator for the set
     */
    public ComparatorSet(Comparator<?> compare) {
	// Membership, ordering and duplicates are decided only by the comparator.
	this.tree = new RangeTreeMap(compare);
    }
    
    /**
     * Returns the comparator used in this ComparatorSet
     * 
     * @return the comparator used to order the elements of the set
     */
    public Comparator<?> getComparator() {
	return this.tree.comparator();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public int size() {
	return this.tree.size();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean isEmpty() {
	return this.tree.isEmpty();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean contains(Object o) {
	// This works because add stores each element as its own value.
	return this.tree.get(o) != null;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public Iterator<?> iterator() {
	return this.tree.keySet().iterator();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public Object[] toArray() {
	// The array is sized from size() and filled in iteration order.
	final Object[] result = new Object[this.size()];
	final Iterator<?> iter = this.iterator();
	int pos = 0;
	while (iter.hasNext()) {
	    result[pos++] = iter.next();
	}
	return result;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public Object[] toArray(Object[] a) {
	final int size = this.size();
	// A too-small array is replaced by a new one of the same component type. A larger array keeps
	// its extra slots unchanged.
	if (a.length < size) {
	    a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
	}
	final Iterator<?> iter = this.iterator();
	int pos = 0;
	while (iter.hasNext()) {
	    a[pos++] = iter.next();
	}
	return a;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean add(Object entry) {
	// Returns false when an element that compares equal is already present.
	return this.tree.put(entry, entry) == null;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean remove(Object o) {
	return this.tree.remove(o) != null;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean containsAll(Collection collection) {
	// Returns false at the first element that is not found.
	for (Object obj : collection) {
	    if (this.tree.get(obj) == null) {
		return false;
	    }
	}
	return true;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean addAll(Collection collection) {
	boolean setChanged = false;
	// Returns true if at least one element was new.
	for (Object obj : collection) {
	    if (this.add(obj)) {
		setChanged = true;
	    }
	}
	return setChanged;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean retainAll(Collection collection) {
	// This operation is always rejected.
	throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean removeAll(Collection collection) {
	boolean setChanged = false;
	for (Object obj : collection) {
	    // Returns true if at least one element was removed.
	    if (this.tree.remove(obj) != null) {
		setChanged = true;
	    }
	}
	return setChanged;
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public void clear() {
	this.tree.clear();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public boolean equals(Object o) {
	if (o == this) {
	    return true;
	}
	if (!(o instanceof Set)) {
	    return false;
	}
	Collection other = (Collection) o;
	return other.size() == size() && containsAll(other);
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    public int hashCode() {
	int hash = 0;
	for (Object obj : this) {
	    hash += obj == null ? 0 : obj.hashCode();
	}
	return hash;
    }
}
