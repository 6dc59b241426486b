/*
 * Signals a lookup by a container name that no container has; it only passes its message to
 * ContainerException.
 */
package com.melnodor.sb.containers;

/**
 * Thrown when a container is looked up by a name that no container has.
 */
public class NonExistentContainerException extends ContainerException {
    private static final long serialVersionUID = 1L;

    public NonExistentContainerException(String message) {
        super(message);
    }
}
