/*
 * Exception for an application that fails validation as a whole. Each constructor passes its
 * message, cause or LocatedItem straight to the matching StreamBaseException constructor, so the
 * item-taking forms keep the item with the error.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * An application that fails validation as a whole.
 */
public class ApplicationValidationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ApplicationValidationException(String message) {
        super(message);
    }

    public ApplicationValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationValidationException(Throwable cause) {
        super(cause);
    }

    public ApplicationValidationException(LocatedItem item, String message) {
        super(item, message);
    }

    public ApplicationValidationException(LocatedItem item, String message, Throwable cause) {
        super(item, message, cause);
    }
}
