/*
 * Checked validation error that passes all its constructors to ApplicationValidationException. It
 * adds an optional type key. A location can also be attached later with maybeSetLocation.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;

/**
 * An error found while typechecking an application or an operator: a bad parameter, schema or
 * expression. It may carry the location of the item in error.
 */
public class TypecheckException extends ApplicationValidationException {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setType is called.
     */
    private String type;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public TypecheckException(Throwable cause) {
        super(cause);
    }

    public TypecheckException(LocatedItem item, String message) {
        super(item, message);
    }

    public TypecheckException(LocatedItem item, String message, Throwable cause) {
        super(item, message, cause);
    }

    /**
     * The message is the cause's message.
     */
    public TypecheckException(LocatedItem item, Throwable cause) {
        // A null cause gives a null message while still passing the null cause on.
        super(item, cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Gives the exception the location of the item, unless it already has a location.
     */
    public void maybeSetLocation(LocatedItem item) {
        // An existing location always wins, and a null item is ignored, so callers can call this
        // at each level and the innermost location stays.
        if (!hasLocation() && item != null) {
            setLocation(item.getLocation());
        }
    }

    /**
     * @return the kind of error as a key, such as the key of an audit error kind; null if not set
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
