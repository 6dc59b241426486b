package com.melnodor.sb.containers;

/**
 * TODO
 */
public class SynchronousContainerConnection extends RuntimeContainerConnection {
}
