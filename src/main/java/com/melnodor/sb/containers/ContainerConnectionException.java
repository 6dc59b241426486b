package com.melnodor.sb.containers;

/**
 * TODO
 */
public class ContainerConnectionException extends ContainerException {
}
