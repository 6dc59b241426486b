/*
 * Reports an interval error at a located item, with or without a cause; the location goes first to
 * ExprException, the reverse of these constructors' order.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;

/**
 * A value that cannot be an interval (of a window, a metronome, a heartbeat ...).
 */
public class IntervalFormatException extends ExprException {

    private static final long serialVersionUID = 1L;

    public IntervalFormatException(String message, LocatedItem where) {
        super(where, message);
    }

    public IntervalFormatException(String message, LocatedItem where, Throwable cause) {
        super(where, message, cause);
    }
}
