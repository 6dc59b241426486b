/*
 * Unchecked exception, through StreamBaseRuntimeException, for a function called in a query
 * projection where it is not allowed.
 */
package com.melnodor.sb;

/**
 * A function that may not be called in a query projection is called there.
 */
public class IllegalFunctionInProjectionException extends StreamBaseRuntimeException {
    private static final long serialVersionUID = 1L;

    public IllegalFunctionInProjectionException(String message) {
        super(message);
    }
}
