/*
 * The error type of the StreamSQL layer, located where possible. Constructors that take a cause
 * fall back to the cause's location when they have none of their own. The list constructor joins
 * several errors into one, taking the first error's location and appending one line per error to
 * the message.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An error in a StreamSQL application: a statement that can not be read or that does not fit the
 * application. It carries the location of the text in error when one is known; several errors of
 * one document may be gathered in one exception.
 */
public class SSQLException extends TypecheckException {
    private static final long serialVersionUID = 1L;

    /**
     * Empty for a single error, and an unmodifiable copy for a gathered error.
     */
    private final List<StreamBaseException> errors;

    public SSQLException(String message) {
        super(message);
        errors = Collections.emptyList();
    }

    public SSQLException(Throwable cause) {
        super(cause);
        errors = Collections.emptyList();
    }

    public SSQLException(String message, Throwable cause) {
        super(message, cause);
        errors = Collections.emptyList();
        // A message-and-cause error has no explicit location, so it takes the cause's location if
        // the cause has one.
        locateAtCause(cause);
    }

    public SSQLException(String message, LocatedItem where) {
        super(where, message);
        errors = Collections.emptyList();
    }

    public SSQLException(String message, AST where) {
        this(message, where == null ? null : LocUtil.fromAST(where));
    }

    /**
     * Located at the item, or where the cause is if the item has no location.
     */
    public SSQLException(Throwable cause, LocatedItem where) {
        super(where, cause);
        errors = Collections.emptyList();
        locateAtCause(cause);
    }

    public SSQLException(Throwable cause, AST where) {
        this(cause, where == null ? null : LocUtil.fromAST(where));
    }

    /**
     * Located at the item, or where the cause is if the item has no location.
     */
    public SSQLException(String message, Throwable cause, LocatedItem where) {
        super(where, message, cause);
        errors = Collections.emptyList();
        locateAtCause(cause);
    }

    private void locateAtCause(Throwable cause) {
        // An explicit location is never overwritten by the cause's location.
        if (!hasLocation() && cause instanceof LocatedItem) {
            setLocation(((LocatedItem) cause).getLocation());
        }
    }

    /**
     * Gathers several errors in one; its location is that of the first.
     */
    public SSQLException(String message, List<? extends StreamBaseException> errors) {
        // An empty list gives an error with no location and with the bare message.
        super(errors.isEmpty() ? null : errors.get(0), message + describe(errors));
        // Copied, so later changes to the caller's list do not reach this exception.
        this.errors = Collections.unmodifiableList(new ArrayList<StreamBaseException>(errors));
    }

    /**
     * Each error adds a line holding two spaces, then its location and ": " when it has one, then
     * its message; for example "Errors" followed by a located and an unlocated error gives three
     * lines.
     */
    private static String describe(List<? extends StreamBaseException> errors) {
        StringBuilder sb = new StringBuilder();
        for (StreamBaseException e : errors) {
            sb.append("\n  ");
            if (e.hasLocation()) {
                sb.append(e.getLocation().toHumanReadableString()).append(": ");
            }
            sb.append(e.getMessage());
        }
        return sb.toString();
    }

    /**
     * @return the errors gathered in this one; empty if it is a single error
     */
    public List<StreamBaseException> getErrors() {
        return errors;
    }
}
