package com.melnodor.sb.containers;

/**
 * TODO
 */
public class NonExistentContainerException extends ContainerException {
}
