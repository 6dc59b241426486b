package com.melnodor.sb.containers;

/**
 * TODO
 */
public class ContainerExistsException extends ContainerException {
}
