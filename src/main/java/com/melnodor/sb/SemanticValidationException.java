/*
 * A typechecking error for an application that is well-formed but not allowed, carrying an
 * optional source location and cause.
 */
package com.melnodor.sb;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

/**
 * An application that is well-formed but means something not allowed; found while
 * typechecking, so it is a {@link TypecheckException}.
 */
public class SemanticValidationException extends TypecheckException {
    private static final long serialVersionUID = 1L;

    public SemanticValidationException(String message) {
        super(message);
    }

    public SemanticValidationException(LocatedItem item, String message) {
        super(item, message);
    }

    public SemanticValidationException(LocatedItem item, String message, Throwable cause) {
        super(item, message, cause);
    }
}
