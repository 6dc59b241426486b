package com.melnodor.sb.containers;

/**
 * Finds containers by name.
 */
public interface ContainerResolver {

    /**
     * @return the container with the name
     * @throws NonExistentContainerException if there is none
     */
    Container getContainer(String name) throws NonExistentContainerException;

    /**
     * @return the system container
     * @throws NonExistentContainerException if there is none (yet)
     */
    Container getSystemContainer() throws NonExistentContainerException;

    /**
     * @return the containers
     */
    java.util.Collection<Container> containers();

    /**
     * @return the number of containers
     */
    int getContainerCount();
}
