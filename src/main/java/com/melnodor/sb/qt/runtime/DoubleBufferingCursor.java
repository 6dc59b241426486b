/*
 * A single callback for cursors that fetch a row ahead of the one they returned.
 */
package com.melnodor.sb.qt.runtime;

/**
 * A cursor that reads ahead of the row it returns and is told when the row it returned last has
 * been made visible to the caller.
 */
public interface DoubleBufferingCursor {
    void notifyRowMadeVisible();
}
