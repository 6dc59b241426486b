/*
 * Signals that a schema differs from the one required, and writes both schemas into the message as
 * readable text.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * Two schemas that must match do not.
 */
public class SchemaMismatchException extends SemanticValidationException {
    private static final long serialVersionUID = 1L;

    public SchemaMismatchException(LocatedItem item, String message, Schema expected, Schema actual) {
        // An absent schema on either side is written as the word null, so the message can still be
        // built.
        super(item, message + ": expected " + (expected == null ? "null" : expected.toHumanString())
                + " but found " + (actual == null ? "null" : actual.toHumanString()));
    }
}
