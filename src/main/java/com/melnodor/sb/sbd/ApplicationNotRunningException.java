/*
 * Signals a request that arrived while the container was not running; it carries only a message.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;

/**
 * A request reached a container that is not running.
 */
public class ApplicationNotRunningException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ApplicationNotRunningException(String message) {
        super(message);
    }
}
