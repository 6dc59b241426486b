/*
 * Base of IR objects built from other IR objects; set copies another object only by delegating to
 * setShallow and never clones deeply.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.util.LocatedItem;

/**
 * An IR object made of other IR objects, copied from another of its kind child by child.
 */
public abstract class BaseIr extends IrObj {

    protected BaseIr(LocatedItem location) {
        super(location);
    }

    /**
     * Makes this object a copy of other, sharing the objects that other holds.
     */
    public void set(IrObj other) {
        setShallow(other);
    }
}
