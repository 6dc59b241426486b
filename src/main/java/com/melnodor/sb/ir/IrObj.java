/*
 * Defines the base node of the IR tree: each node has a location, a list of children that drives
 * both copying and XML output, and optional listeners told of changes. Copying first builds an
 * empty node of the same class by reflection through newEmptyCopy, then setImpl walks the two
 * child lists in parallel so each child copies its counterpart. Lists and pointers override
 * setImpl to copy their own contents. Listeners are created lazily on the first addListener, and
 * hierarchical listeners spread themselves down the tree as they are added or removed.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.BaseIrHierarchicalListener;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import org.w3c.dom.Element;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Root of the intermediate representation of an EventFlow application: a located node of a tree
 * whose children are listed by {@link #getChildren()}, in the order they are read from and written
 * to XML. Nodes accept {@link IrVisitor}s, report changes to {@link IrListener}s and copy
 * themselves child by child.
 * <p>
 * Equality is identity unless a subclass compares values; such subclasses keep the identity hash
 * code, so IR objects can key hash maps while they change.
 */
public abstract class IrObj implements LocatedItem, Comparable<IrObj> {
    /**
     * Never null: every assignment replaces a missing location with NOWHERE.
     */
    private Location location;
    /**
     * Created lazily on the first addListener; null means no listener was ever added, which
     * getListeners reports as an empty list.
     */
    private List<IrListener> listeners;

    protected IrObj(LocatedItem location) {
        // Both a null item and an item whose own location is null end up at NOWHERE, so
        // getLocation never returns null.
        Location loc = location == null ? null : location.getLocation();
        this.location = loc == null ? Location.NOWHERE : loc;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /** Moves this object to the location of the given item (NOWHERE for none). */
    public void setLocation(LocatedItem where) {
        Location loc = where == null ? null : where.getLocation();
        this.location = loc == null ? Location.NOWHERE : loc;
    }

    /** Double dispatch to the visitor method for this type. */
    public abstract <E extends Exception> void visit(IrVisitor<E> visitor) throws E;

    /**
     * @return the children of this node in XML order; none by default
     */
    public List<? extends IrObj> getChildren() {
        return Collections.emptyList();
    }

    /** Helper for getChildren: the given objects, nulls dropped. */
    protected static List<IrObj> children(IrObj... objs) {
        // Null arguments are skipped, so a child left unset leaves no gap in the list; for example
        // children(a, null, b) gives [a, b].
        List<IrObj> ret = new ArrayList<IrObj>(objs.length);
        for (IrObj obj : objs) {
            if (obj != null) {
                ret.add(obj);
            }
        }
        return ret;
    }

    /** Helper for getChildren: the superclass children followed by the given objects. */
    protected static List<IrObj> childrenWithSuper(List<? extends IrObj> superChildren, IrObj... objs) {
        // Copies the superclass list first, so the result is a fresh list the caller may change
        // and the superclass children come first in XML order.
        List<IrObj> ret = new ArrayList<IrObj>(superChildren);
        ret.addAll(children(objs));
        return ret;
    }

    /**
     * Makes this object a copy of other. The default copies child by child; both objects must
     * have children of the same classes in the same order.
     *
     * @param location location for objects created by the copy
     */
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        // Children are matched purely by position: child i of this object copies child i of other,
        // so both getChildren implementations must list corresponding children in the same order.
        List<? extends IrObj> mine = getChildren();
        List<? extends IrObj> theirs = other.getChildren();
        // A size mismatch, as when other is of a class with a different number of children, is
        // reported rather than copying part of the tree.
        if (mine.size() != theirs.size()) {
            throw new CloneNotSupportedException("cannot copy " + other.getClass().getName() + " into " + getClass().getName());
        }
        for (int i = 0; i < mine.size(); i++) {
            // Recursion ends at nodes that override setImpl, such as lists and pointers, or at
            // nodes with no children, whose loop does nothing.
            mine.get(i).setImpl(theirs.get(i), location, deepOrShallow);
        }
    }

    /** Copies other into this object, sharing what other holds. */
    protected void setShallow(IrObj other) {
        // CloneNotSupportedException is checked; here it becomes an unchecked
        // IllegalArgumentException, so callers need no throws clause.
        try {
            setImpl(other, getLocation(), DeepOrShallowCopy.SHALLOW);
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return a deep copy of this object, located at the given location
     */
    public IrObj clone(LocatedItem location) throws CloneNotSupportedException {
        // Only the location is passed on, so constructors taking IR objects are never chosen.
        Location loc = location == null ? Location.NOWHERE : location.getLocation();
        // The location is resolved once and used both for the empty copy and for every object
        // cloned while filling it, so the whole copied tree shares that location.
        IrObj copy = newEmptyCopy(loc == null ? Location.NOWHERE : loc);
        // The empty copy already owns the child objects its constructor built; setImpl fills those
        // children in place with the values of this object.
        copy.setImpl(this, loc, DeepOrShallowCopy.DEEP);
        return copy;
    }

    /**
     * @return a deep copy of this object at its own location
     * @throws IllegalStateException if some object of the tree cannot be copied
     */
    @Override
    public IrObj clone() {
        try {
            // Passes this object as the location item, so the copy sits where the original does.
            return clone(this);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return a fresh object of this class for {@link #clone(LocatedItem)} to fill. The default
     *         calls a constructor taking only a location.
     */
    protected IrObj newEmptyCopy(LocatedItem location) throws CloneNotSupportedException {
        // Subclasses whose constructors need more than a location, such as ObjPtrIr and
        // ListIrObjs, override this.
        return newInstance(location);
    }

    /**
     * Creates an object of this class through the constructor whose parameters accept the given
     * arguments, in order.
     */
    protected final IrObj newInstance(Object... args) throws CloneNotSupportedException {
        return newInstance(getClass(), args);
    }

    /**
     * Creates an object of the class through the constructor whose parameters accept the given
     * arguments, in order.
     */
    public static <T> T newInstance(Class<T> cls, Object... args) throws CloneNotSupportedException {
        // getDeclaredConstructors includes non-public constructors and returns them in no fixed
        // order, so when several constructors accept the arguments, whichever comes first is used.
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            // Only constructors with exactly as many parameters as arguments are tried; varargs
            // constructors are not expanded.
            if (types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                // A null argument fits any reference parameter but no primitive one; a non-null
                // argument must be an instance of the parameter type, and boxed values never match
                // primitive parameters because isInstance on a primitive class is always false.
                fits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
            }
            if (fits) {
                try {
                    // Lets protected and private constructors, such as ObjPtrIr's, be called from
                    // here.
                    c.setAccessible(true);
                    return cls.cast(c.newInstance(args));
                } catch (InstantiationException | IllegalAccessException e) {
                    throw (CloneNotSupportedException) new CloneNotSupportedException(cls.getName()).initCause(e);
                } catch (InvocationTargetException e) {
                    // Unwraps the exception thrown by the constructor itself, so the cause shows
                    // the real failure.
                    throw (CloneNotSupportedException) new CloneNotSupportedException(cls.getName()).initCause(e.getCause());
                }
            }
        }
        // Example: a class whose only constructor takes a location and a Class fails here when
        // given just a location.
        throw new CloneNotSupportedException(cls.getName() + " has no constructor for " + Arrays.toString(args));
    }

    /**
     * Orders objects of the same kind; equal by default, so sorting keeps their order.
     */
    @Override
    public int compareTo(IrObj rhs) {
        // Since every pair compares equal, a stable sort such as Collections.sort leaves the order
        // unchanged.
        return 0;
    }

    //
    // Listeners
    //

    /**
     * Adds a listener for changes of this object. A hierarchical listener is also attached to
     * what this object holds.
     */
    public void addListener(IrListener listener) {
        if (listeners == null) {
            // A copy-on-write list lets a listener add or remove listeners while a fire method
            // iterates; the loop keeps seeing the list as it was when it began.
            listeners = new CopyOnWriteArrayList<IrListener>();
        }
        listeners.add(listener);
        // The listener is already in the list when addSubListeners runs.
        if (listener instanceof BaseIrHierarchicalListener) {
            ((BaseIrHierarchicalListener) listener).addSubListeners(this);
        }
    }

    public void removeListener(IrListener listener) {
        // Sub-listeners are detached only if the listener was actually registered here, so
        // removing an unknown listener does nothing.
        if (listeners != null && listeners.remove(listener)
                && listener instanceof BaseIrHierarchicalListener) {
            ((BaseIrHierarchicalListener) listener).removeSubListeners(this);
        }
    }

    /**
     * @return the listeners of this object; empty if there are none
     */
    public List<IrListener> getListeners() {
        // Returns the live list, not a copy.
        return listeners == null ? Collections.<IrListener>emptyList() : listeners;
    }

    /** Tells the listeners that this object is about to change. */
    protected void firePreSet(LocatedItem newValue) {
        // Fired before the value changes, so listeners can still read the old state through this
        // object.
        for (IrListener l : getListeners()) {
            l.irPreSet(this, newValue);
        }
    }

    /** Tells the listeners that this object has changed. */
    protected void firePostSet(LocatedItem newValue) {
        for (IrListener l : getListeners()) {
            l.irPostSet(this, newValue);
        }
    }

    /** Tells the listeners the old and new value of this object. */
    protected void fireChanged(LocatedItem newValue, LocatedItem oldValue) {
        // Unlike the pre and post events, this one carries the old value as well.
        for (IrListener l : getListeners()) {
            l.irChanged(this, newValue, oldValue);
        }
    }

    protected void fireChildAdded(IrObj child) {
        for (IrListener l : getListeners()) {
            l.irChildAdded(this, child);
        }
    }

    protected void fireChildRemoved(IrObj child) {
        for (IrListener l : getListeners()) {
            l.irChildRemoved(this, child);
        }
    }

    //
    // Text forms
    //

    /**
     * Appends the XML of this object to the given element.
     */
    public void appendXmlTo(Element parent) {
        XmlVisitorIr.Out.appendTo(parent, this);
    }

    /**
     * Appends "title item, item" and a line break when there are items.
     */
    protected static void toStringAppend(StringBuilder sb, String title, Collection<?> items) {
        // An empty collection appends nothing, not even the title or the line break; a null
        // collection throws.
        if (items.isEmpty()) {
            return;
        }
        // Example: title "inputs" with items [a, b] gives "inputs a, b" and a newline; a null or
        // empty title drops the title and its space.
        if (title != null && title.length() > 0) {
            sb.append(title).append(' ');
        }
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(item);
            first = false;
        }
        sb.append('\n');
    }
}
