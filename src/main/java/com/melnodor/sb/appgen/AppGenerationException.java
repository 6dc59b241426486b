/*
 * A checked error raised when code generation fails; its three constructors pass a message, a
 * cause or both straight to StreamBaseException.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.StreamBaseException;

/**
 * Thrown when the code of an application cannot be generated.
 */
public class AppGenerationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public AppGenerationException(String message) {
        super(message);
    }

    public AppGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppGenerationException(Throwable cause) {
        super(cause);
    }
}
