/*
 * A typecheck error for a parameter value that could not be converted to, or written into, an
 * operator property. The introspector raises it with the underlying cause, and a caller can attach
 * an item's location to it afterwards.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * A value could not be assigned to a property of an operator.
 */
public class PropertyAssignmentException extends TypecheckException {
    private static final long serialVersionUID = 1L;

    public PropertyAssignmentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param propertyName the name of the property, which the message names
     */
    public PropertyAssignmentException(String message, Throwable cause, String propertyName) {
        super(message, cause);
    }

    /** Places the error at the item; a null item leaves the location unknown. */
    public void setLocation(LocatedItem item) {
        setLocation(item == null ? null : item.getLocation());
    }
}
