package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;

/**
 * A listener that also watches what the object it is added to holds. When it is added to or
 * removed from an object, {@link IrObj} calls {@link #addSubListeners} or
 * {@link #removeSubListeners} with that object.
 */
public abstract class BaseIrHierarchicalListener extends BaseIrListener {

    /** Attaches this listener to what root holds. */
    public abstract void addSubListeners(IrObj root);

    /** Detaches this listener from what root holds. */
    public abstract void removeSubListeners(IrObj root);
}
