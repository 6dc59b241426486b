/*
 * Gives typed access to the deep copy that each IR object makes through its own clone(location),
 * so callers need no cast.
 */
package com.melnodor.sb.ir.util;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.util.LocatedItem;

/**
 * Helpers for IR objects.
 */
public final class IrUtil {

    private IrUtil() {
    }

    /**
     * @return a deep copy of obj at its own location
     */
    public static <T extends IrObj> T clone(T obj) throws CloneNotSupportedException {
        // The object serves as its own location.
        return clone(obj, obj);
    }

    /**
     * @return a deep copy of obj at the given location
     */
    @SuppressWarnings("unchecked")
    public static <T extends IrObj> T clone(T obj, LocatedItem location) throws CloneNotSupportedException {
        return (T) obj.clone(location);
    }
}
