/*
 * Wraps an ArrayList of located strings so that an IR node can be used as an ordinary
 * java.util.List, with every List method forwarding to the backing list. The descriptor travels
 * with the node into copies. Copying goes through setImpl, which treats the other node as a list
 * and replaces the values, while newEmptyCopy supplies the fresh node to copy into.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DeepOrShallowCopy;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list of strings, written as one parameter per value, all with the descriptor's name.
 */
public class ListStringParamIr extends BaseIr implements List<LocatedString> {
    private final ListDesc<LocatedString> desc;
    /**
     * Owned by this node; the list views returned below write straight through to it.
     */
    private final List<LocatedString> values = new ArrayList<LocatedString>();

    public ListStringParamIr(ListDesc<LocatedString> desc, LocatedItem location) {
        super(location);
        this.desc = desc;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptListStringParam(this);
    }

    public ListDesc<LocatedString> getDesc() {
        return desc;
    }

    /** Replaces the values with the given ones. */
    public void set(List<LocatedString> newValues) {
        // Copying first keeps set(this) or set(subList(...)) from emptying its own source when
        // values is cleared; for example, set(this) on [a, b] still leaves [a, b].
        List<LocatedString> copy = new ArrayList<LocatedString>(newValues);
        values.clear();
        values.addAll(copy);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow) {
        set((List<LocatedString>) other);
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) {
        // Keeps the descriptor, so the copy is written under the same parameter name.
        return new ListStringParamIr(desc, location);
    }

    @Override public int size() { return values.size(); }
    @Override public boolean isEmpty() { return values.isEmpty(); }
    @Override public boolean contains(Object o) { return values.contains(o); }
    /**
     * Iterators, list iterators and subList are views of the backing list, so changes made through
     * them change this parameter.
     */
    @Override public Iterator<LocatedString> iterator() { return values.iterator(); }
    @Override public Object[] toArray() { return values.toArray(); }
    @Override public <A> A[] toArray(A[] a) { return values.toArray(a); }
    @Override public boolean add(LocatedString e) { return values.add(e); }
    @Override public boolean remove(Object o) { return values.remove(o); }
    @Override public boolean containsAll(Collection<?> c) { return values.containsAll(c); }
    @Override public boolean addAll(Collection<? extends LocatedString> c) { return values.addAll(c); }
    @Override public boolean addAll(int i, Collection<? extends LocatedString> c) { return values.addAll(i, c); }
    @Override public boolean removeAll(Collection<?> c) { return values.removeAll(c); }
    @Override public boolean retainAll(Collection<?> c) { return values.retainAll(c); }
    @Override public void clear() { values.clear(); }
    @Override public LocatedString get(int i) { return values.get(i); }
    @Override public LocatedString set(int i, LocatedString e) { return values.set(i, e); }
    @Override public void add(int i, LocatedString e) { values.add(i, e); }
    @Override public LocatedString remove(int i) { return values.remove(i); }
    @Override public int indexOf(Object o) { return values.indexOf(o); }
    @Override public int lastIndexOf(Object o) { return values.lastIndexOf(o); }
    @Override public ListIterator<LocatedString> listIterator() { return values.listIterator(); }
    @Override public ListIterator<LocatedString> listIterator(int i) { return values.listIterator(i); }
    @Override public List<LocatedString> subList(int from, int to) { return values.subList(from, to); }

    @Override
    public boolean equals(Object o) {
        // Compares values only; descriptor and location play no part, so two lists of the same
        // strings under different names are equal.
        return o instanceof ListStringParamIr && values.equals(((ListStringParamIr) o).values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Prints just the values, in the backing list's format.
        return values.toString();
    }
}
