/*
 * Signals a list of fields that cannot form a schema, optionally naming the field in error so
 * callers can point at it.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * A list of fields that does not make a valid schema (missing or duplicate names, missing types).
 */
public class SchemaValidationException extends ApplicationValidationException {
    private static final long serialVersionUID = 1L;

    public SchemaValidationException(String message) {
        // No location and no field: the message alone describes the problem.
        this(null, message, null);
    }

    /**
     * Name of the offending field, or null when the error is not tied to one field.
     */
    private final String field;

    public SchemaValidationException(LocatedItem item, String message) {
        // A located error that names no particular field.
        this(item, message, null);
    }

    /** @param field the name of the field in error */
    public SchemaValidationException(LocatedItem item, String message, String field) {
        super(item, message);
        this.field = field;
    }

    /**
     * @return the name of the field in error, or null
     */
    public String getField() {
        return field;
    }
}
