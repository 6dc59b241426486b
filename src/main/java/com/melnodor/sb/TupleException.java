/*
 * Checked StreamBaseException for tuple misuse; each constructor hands its message, cause or both
 * straight to the superclass.
 */
package com.melnodor.sb;

/**
 * An error in the use of a tuple: a field that is not in its schema, a value of the wrong type,
 * a malformed value.
 */
public class TupleException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TupleException(String message) {
        super(message);
    }

    public TupleException(Throwable cause) {
        super(cause);
    }

    public TupleException(String message, Throwable cause) {
        super(message, cause);
    }
}
