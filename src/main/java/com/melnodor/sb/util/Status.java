package com.melnodor.sb.util;

/**
 * How a connection or subscription ended up: still fine, closed normally, or
 * closed because the server shuts down.
 */
public enum Status {
    OK,
    CLOSED,
    SHUTDOWN
}
