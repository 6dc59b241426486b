/*
 * Carries only the caller's message; nothing is formatted here.
 */
package com.melnodor.sb.containers;

/**
 * Thrown when a container is added under a name that is already taken.
 */
public class ContainerExistsException extends ContainerException {
    private static final long serialVersionUID = 1L;

    public ContainerExistsException(String message) {
        super(message);
    }
}
