/*
 * Names the three kinds of table change; getName returns the constant's own name, so DELETE gives
 * "DELETE".
 */
package com.melnodor.sb.qt.runtime;

/**
 * The kind of change that a table reports to its {@link TableDeltaListener}s.
 */
public enum DeltaStreamOperation {
    INSERT,
    UPDATE,
    DELETE;

    /**
     * @return the name put in the operation field of a delta stream tuple
     */
    public String getName() {
        return name();
    }
}
