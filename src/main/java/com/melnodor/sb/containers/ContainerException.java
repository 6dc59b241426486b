/*
 * The base of these container exceptions; as a StreamBaseException, it is caught by handlers of
 * that type, and it carries a message, a cause or both.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;

/**
 * An error in adding, configuring, starting, stopping or removing a container.
 */
public class ContainerException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ContainerException(String message) {
        super(message);
    }

    public ContainerException(Throwable cause) {
        super(cause);
    }

    public ContainerException(String message, Throwable cause) {
        super(message, cause);
    }
}
