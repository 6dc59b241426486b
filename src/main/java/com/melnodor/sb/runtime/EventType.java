/*
 * Names the two kinds of change to an implemented interface: it was added or it was removed.
 */
package com.melnodor.sb.runtime;

/**
 * What happened to an implemented interface.
 */
public enum EventType {
    ADDED,
    REMOVED
}
