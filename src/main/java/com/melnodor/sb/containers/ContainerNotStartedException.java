/*
 * Builds its message from the name, e.g. "Container c1 has not been started", so a thrower passes
 * only the name.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.util.Msg;

/**
 * Thrown when an operation needs a running container and the named one has not been started.
 */
public class ContainerNotStartedException extends ContainerException {
    private static final long serialVersionUID = 1L;

    /**
     * @param containerName the container that is not started
     */
    public ContainerNotStartedException(String containerName) {
        super(Msg.format("Container {0} has not been started", containerName));
    }
}
