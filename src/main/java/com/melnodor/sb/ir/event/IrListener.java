package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

/**
 * Listens to changes of an IR object.
 */
public interface IrListener {

    /** The value of changed went from oldValue to newValue. */
    void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue);

    /** added was put into parent. */
    void irChildAdded(IrObj parent, IrObj added);

    /** removed was taken out of parent. */
    void irChildRemoved(IrObj parent, IrObj removed);

    /** obj is about to take newValue. */
    default void irPreSet(IrObj obj, LocatedItem newValue) {
    }

    /** obj has taken newValue. */
    default void irPostSet(IrObj obj, LocatedItem newValue) {
    }
}
