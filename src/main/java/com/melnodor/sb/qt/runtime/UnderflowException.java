/*
 * Unchecked exception that carries the tuple being processed at the time of the underflow along
 * with its message, so a handler can report which tuple caused it.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;

/**
 * Thrown by generated aggregate code when a value is removed from an aggregate that never held it.
 */
public class UnderflowException extends StreamBaseRuntimeException {
    private static final long serialVersionUID = 1L;

    /** The tuple being processed, or null. */
    private final Tuple tuple;

    public UnderflowException(Tuple tuple, String message) {
        super(message);
        this.tuple = tuple;
    }

    public Tuple getTuple() {
        return tuple;
    }
}
