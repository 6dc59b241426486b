package com.melnodor.sb.qt.runtime;

/**
 * A consistent view of a table that a read cursor is given when it is registered. Tables whose
 * readers see the live rows give none (null).
 */
public interface ReadTransaction {
}
