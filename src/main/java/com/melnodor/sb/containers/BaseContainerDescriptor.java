package com.melnodor.sb.containers;

/**
 * TODO
 */
public abstract class BaseContainerDescriptor implements ContainerDescriptor {
}
