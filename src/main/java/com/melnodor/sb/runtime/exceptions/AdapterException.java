/*
 * Error type that operators throw for their own failures; being an EvalException, it carries the
 * same tuple, operator and port details.
 */
package com.melnodor.sb.runtime.exceptions;

/**
 * An error reported by an operator (adapter) of its own, rather than by generated code.
 */
public class AdapterException extends EvalException {
    /**
     * All three constructors pass straight through to EvalException.
     */
    private static final long serialVersionUID = 1L;

    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(Throwable cause) {
        super(cause);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
