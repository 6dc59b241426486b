/*
 * Holds an optional IR object of a declared class as the only child of a pointer node, so
 * traversal, XML and copying treat the held object as a nested element. Every change goes through
 * set, which fires listener events in a fixed order. Copying either shares the held object or
 * clones it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.Collections;
import java.util.List;

/**
 * Holds at most one IR object of a given class. The held object is the only child, so it is read
 * from and written to XML as an element of its own.
 *
 * @param <Ir> the class of the held object
 */
public class ObjPtrIr<Ir extends IrObj> extends IrObj {
    /**
     * Kept so an empty pointer of the same class can be built when copying, and readable through
     * getPtrClass.
     */
    private final Class<Ir> ptrClass;
    private Ir obj;

    protected ObjPtrIr(LocatedItem location, Class<Ir> ptrClass) {
        super(location);
        this.ptrClass = ptrClass;
    }

    public static <Ir extends IrObj> ObjPtrIr<Ir> create(LocatedItem location, Class<Ir> ptrClass) {
        return new ObjPtrIr<Ir>(location, ptrClass);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptObjPtr(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return obj == null ? Collections.<IrObj>emptyList() : Collections.singletonList(obj);
    }

    public Class<Ir> getPtrClass() {
        return ptrClass;
    }

    public Ir get() {
        return obj;
    }

    /** Holds the given object, or nothing for null. */
    public void set(Ir newObj) {
        Ir old = obj;
        // Setting the same object again fires no events.
        if (old == newObj) {
            return;
        }
        // Events come in this order: pre-set, child removed for the old object, child added for
        // the new one, post-set, and last changed with the new and old values.
        firePreSet(newObj);
        obj = newObj;
        if (old != null) {
            fireChildRemoved(old);
        }
        if (newObj != null) {
            fireChildAdded(newObj);
        }
        firePostSet(newObj);
        fireChanged(newObj, old);
    }

    /** Same as {@link #set}: points at the given object. */
    public void setReference(Ir newObj) {
        set(newObj);
    }

    public void clear() {
        set(null);
    }

    public boolean isEmpty() {
        return obj == null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        // For SHALLOW, or when other holds nothing, the same object or null is set; for DEEP a
        // clone at the given location is set.
        Ir o = ((ObjPtrIr<Ir>) other).get();
        set(o == null || deepOrShallow == DeepOrShallowCopy.SHALLOW ? o : (Ir) o.clone(location));
    }

    @Override
    protected IrObj newEmptyCopy(LocatedItem location) throws CloneNotSupportedException {
        // Overridden because the constructor also needs the pointer class, which the default
        // newInstance with just a location cannot supply.
        return new ObjPtrIr<Ir>(location, ptrClass);
    }

    @Override
    public String toString() {
        return String.valueOf(obj);
    }
}
