/*
 * A TupleException subtype carrying only a message, for reading a null field as a value.
 */
package com.melnodor.sb;

/**
 * Thrown when a null field is read as a value.
 */
public class NullValueException extends TupleException {
    private static final long serialVersionUID = 1L;

    public NullValueException(String message) {
        super(message);
    }
}
