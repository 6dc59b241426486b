/*
 * Keeps an ordered list of IR objects behind the List interface, so every change passes through
 * onAdd or onRemove and reaches the listeners as child-added and child-removed events. Bulk
 * operations are built from the single-element add and remove, so one event fires per member; only
 * sort and the protected do methods change the list silently. The described member class lets
 * createMember build new members by reflection, and copying either clones each member or shares
 * it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An ordered list of IR objects described by a {@link ListDesc}. Every insertion and removal goes
 * through {@link #onAdd} and {@link #onRemove}, which tell the listeners; the iterators are
 * read-only.
 *
 * @param <T> the type of the members
 */
public class ListIrObjs<T extends IrObj> extends BaseIr implements List<T> {
    /**
     * Supplies the member class for createMember and is passed to the constructor when the list is
     * copied.
     */
    private final ListDesc<T> desc;
    /**
     * Never handed out directly: reads go through unmodifiable views, so callers cannot change it
     * without the events.
     */
    private final List<T> items = new ArrayList<T>();

    public ListIrObjs(ListDesc<T> desc, LocatedItem location) {
        super(location);
        this.desc = desc;
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptList(this);
    }

    public ListDesc<T> getDesc() {
        return desc;
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // A copy, so the caller can iterate while the list changes.
        return new ArrayList<T>(items);
    }

    /**
     * @return a fresh member of the described class, located here
     */
    public T createMember(LocatedItem location) throws CloneNotSupportedException {
        // Calls the member class's constructor that accepts a single location.
        return newInstance(desc.getMemberClass(), location);
    }

    /** Called after a member was added. */
    protected void onAdd(T item) {
        fireChildAdded(item);
    }

    /** Called after a member was removed. */
    protected void onRemove(T item) {
        fireChildRemoved(item);
    }

    /** Removes the given member (compared by identity). */
    public boolean removeItem(T item) {
        // Compares with == rather than equals, so among members that compare equal the exact
        // object given is removed; remove(Object) instead takes the first equal member.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                remove(i);
                return true;
            }
        }
        return false;
    }

    /** Replaces the members with the given ones. */
    public void set(Collection<? extends T> newItems) {
        // The argument is copied before clearing, so passing this list itself still works: clear
        // fires one removal per member, then addAll one addition per new member.
        List<T> copy = new ArrayList<T>(newItems);
        clear();
        addAll(copy);
    }

    /** Replaces the members with those of the given list, sharing them. */
    public void set(ListIrObjs<? extends T> other) {
        set((Collection<? extends T>) other);
    }

    /** Sorts the members by their natural order. */
    public void sort() {
        List<T> sorted = new ArrayList<T>(items);
        Collections.sort(sorted);
        // Rewrites the list only when the order changed; the rewrite fires no events, since the
        // members stay the same.
        if (!sorted.equals(items)) {
            doClear();
            doAddAll(0, sorted);
        }
    }

    /** Empties the list without telling anyone. */
    protected void doClear() {
        items.clear();
    }

    /** Inserts members without telling anyone. */
    protected void doAddAll(int index, Collection<? extends T> c) {
        items.addAll(index, c);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        List<T> copy = new ArrayList<T>();
        // Collects the new members before clearing, so copying a list into itself still works.
        for (T item : (ListIrObjs<T>) other) {
            // For DEEP each member is cloned at the given location; for SHALLOW the same member
            // objects end up in both lists.
            copy.add(deepOrShallow == DeepOrShallowCopy.DEEP ? (T) item.clone(location) : item);
        }
        clear();
        addAll(copy);
    }

    /** Uses a constructor taking the descriptor and a location, else one taking a location. */
    @Override
    protected IrObj newEmptyCopy(LocatedItem location) throws CloneNotSupportedException {
        try {
            // Example: NamedSchemasIr has only a location constructor, so this fails and the
            // fallback builds it from the location alone; a plain ListIrObjs matches the
            // descriptor and location constructor.
            return newInstance(desc, location);
        } catch (CloneNotSupportedException e) {
            return super.newEmptyCopy(location);
        }
    }

    //
    // List
    //

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator's remove throws UnsupportedOperationException, so removal during iteration
        // must go through this list.
        return Collections.unmodifiableList(items).iterator();
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <A> A[] toArray(A[] a) {
        return items.toArray(a);
    }

    @Override
    public boolean add(T e) {
        items.add(e);
        onAdd(e);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
        int i = items.indexOf(o);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return items.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return addAll(items.size(), c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        int i = index;
        // Iterates a copy, so adding this list to itself ends. Members are inserted one by one at
        // rising positions, keeping their order: adding [x, y] at index 1 to [a, b] gives [a, x,
        // y, b].
        for (T item : new ArrayList<T>(c)) {
            add(i++, item);
        }
        // Reports a change whenever c had members.
        return !c.isEmpty();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        // Iterates a snapshot because removeItem changes the list; membership uses c's contains,
        // while removal is by identity.
        for (T item : new ArrayList<T>(items)) {
            if (c.contains(item)) {
                changed |= removeItem(item);
            }
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean changed = false;
        for (T item : new ArrayList<T>(items)) {
            if (!c.contains(item)) {
                changed |= removeItem(item);
            }
        }
        return changed;
    }

    @Override
    public void clear() {
        // Removes from the end, so the indexes still to be visited stay valid and nothing shifts;
        // each removal fires its own event.
        for (int i = items.size() - 1; i >= 0; i--) {
            remove(i);
        }
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public T set(int index, T element) {
        // The replaced member is reported removed before the new one is reported added.
        T old = items.set(index, element);
        onRemove(old);
        onAdd(element);
        return old;
    }

    @Override
    public void add(int index, T element) {
        items.add(index, element);
        onAdd(element);
    }

    @Override
    public T remove(int index) {
        T old = items.remove(index);
        onRemove(old);
        return old;
    }

    @Override
    public int indexOf(Object o) {
        return items.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return items.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return Collections.unmodifiableList(items).listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        return Collections.unmodifiableList(items).listIterator(index);
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        return Collections.unmodifiableList(items).subList(fromIndex, toIndex);
    }

    /** Lists are equal when their members are equal, in order. */
    @Override
    public boolean equals(Object o) {
        // Members compare with their own equals, which is identity unless they override it.
        return o instanceof ListIrObjs && items.equals(((ListIrObjs<?>) o).items);
    }

    @Override
    public int hashCode() {
        // Keeps the identity hash so a list can key a hash map while its members change, even
        // though equals compares contents.
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
