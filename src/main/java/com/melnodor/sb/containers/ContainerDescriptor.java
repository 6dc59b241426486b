package com.melnodor.sb.containers;

/**
 * TODO
 */
public interface ContainerDescriptor  {
}
