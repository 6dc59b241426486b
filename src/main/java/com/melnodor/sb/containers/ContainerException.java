package com.melnodor.sb.containers;

/**
 * TODO
 */
public class ContainerException extends com.melnodor.sb.StreamBaseException {
}
