/*
 * Implements every IrListener callback as a no-op, so subclasses override only the events they
 * need. irPreSet and irPostSet keep the interface's empty defaults.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

/**
 * An {@link IrListener} that ignores everything; subclasses override what they need.
 */
public abstract class BaseIrListener implements IrListener {

    @Override
    public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
    }

    @Override
    public void irChildAdded(IrObj parent, IrObj added) {
    }

    @Override
    public void irChildRemoved(IrObj parent, IrObj removed) {
    }
}
