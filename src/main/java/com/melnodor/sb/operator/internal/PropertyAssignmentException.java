package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * A value could not be assigned to a property of an operator.
 */
public class PropertyAssignmentException extends TypecheckException {
    private static final long serialVersionUID = 1L;

    private final String propertyName;

    public PropertyAssignmentException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public PropertyAssignmentException(String message, Throwable cause, String propertyName) {
        super(message, cause);
        this.propertyName = propertyName;
    }

    /** @return the name of the property, or null if not known */
    public String getPropertyName() {
        return propertyName;
    }

    /** Places the error at the item; a null item leaves the location unknown. */
    public void setLocation(LocatedItem item) {
        setLocation(item == null ? null : item.getLocation());
    }
}
