/*
 * Holds one error of a kind the user may suppress, as a serializable value whose kind, location
 * and message are fixed at construction. toString renders them as an optional location prefix,
 * then the message, then the kind in brackets.
 */
package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * An error of a kind that the user may suppress: its kind, location and message.
 */
public class AuditError implements LocatedItem, Serializable {

    private static final long serialVersionUID = 1L;

    private final ErrorKind kind;
    private final Location location;
    private final String message;

    public AuditError(ErrorKind kind, LocatedItem location, String message) {
        this.kind = kind;
        // A null item, or an item without a location, becomes Location.NOWHERE. So getLocation
        // never returns null, and toString only needs to test for NOWHERE.
        this.location = location == null || location.getLocation() == null ? Location.NOWHERE : location.getLocation();
        this.message = message;
    }

    public ErrorKind getKind() {
        return kind;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example, with NOWHERE, kind K and message "m", the text is "m [K]".
        String where = location == Location.NOWHERE ? "" : location.toHumanReadableString() + ": ";
        return where + message + " [" + kind + "]";
    }
}
