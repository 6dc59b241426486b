package com.melnodor.sb.containers;

/**
 * TODO
 */
public class StreamConnections  {
}
