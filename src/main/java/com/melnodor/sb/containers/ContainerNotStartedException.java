package com.melnodor.sb.containers;

/**
 * TODO
 */
public class ContainerNotStartedException extends ContainerException {
}
