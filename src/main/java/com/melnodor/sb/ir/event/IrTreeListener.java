/*
 * Keeps a child-to-parent map of IR objects and answers ancestry queries from it. The map is
 * filled as children are added or sub-listeners attached, and entries are dropped as they are
 * removed. Subclasses implement irChanged, and the add/remove hooks are final so the map stays in
 * step.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IrTreeListener extends BaseIrTreeListener {
    private final Map<IrObj, IrObj> offspringToParents;

    public IrTreeListener() {
        this.offspringToParents = new HashMap<>();
    }

    public abstract void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue);

    public final List<IrObj> getPath(IrObj child) {
        List<IrObj> ret = new ArrayList<>();

        // Starts with the object itself; C under B under root A gives [C, B, A].
        do {
            ret.add(child);

            child = this.getParent(child);
        } while (child != null);

        return ret;
    }

    public final IrObj getRoot(IrObj child) {
        IrObj parent;
        // An object with no recorded parent is its own root.
        for (parent = this.getParent(child); parent != null; parent = this.getParent(child)) {
            child = parent;
        }

        return child;
    }

    public final <T extends IrObj> T getParent(IrObj child, Class<T> parentClass) {
        // Skips the starting object and returns the nearest ancestor of the class, or null when
        // there is none, since cast of null yields null.
        do {
            child = this.getParent(child);
        } while (child != null && !parentClass.isInstance(child));

        return parentClass.cast(child);
    }

    public final IrObj getParent(IrObj child) {
        return this.offspringToParents.get(child);
    }

    public final void irChildAdded(IrObj parent, IrObj added) {
        // The mapping is recorded before delegating, so it is already in place while the base
        // handling runs.
        this.offspringToParents.put(added, parent);
        super.irChildAdded(parent, added);
    }

    public final void irChildRemoved(IrObj parent, IrObj removed) {
        this.offspringToParents.remove(removed);
        super.irChildRemoved(parent, removed);
    }

    protected final void addSubListener(IrObj irObj, IrObj parent) {
        super.addSubListener(irObj, parent);
        this.mapChildToParent(irObj, parent);
    }

    protected final void mapChildToParent(IrObj child, IrObj parent) {
        this.offspringToParents.put(child, parent);
    }

    protected final void removeSubListener(IrObj irObj) {
        super.removeSubListener(irObj);
        this.unmapChild(irObj);
    }

    protected final void unmapChild(IrObj child) {
        this.offspringToParents.remove(child);
    }
}
