/*
 * An unchecked exception for failures callers are not expected to handle, wrapping a message and
 * an optional cause.
 */
package com.melnodor.sb;

/**
 * An unchecked error of the system, for failures that callers are not expected to handle.
 */
public class StreamBaseRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StreamBaseRuntimeException(String message) {
        super(message);
    }

    public StreamBaseRuntimeException(Throwable cause) {
        // When only a cause is given, its message becomes this exception's message; a null cause
        // leaves both null.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public StreamBaseRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
