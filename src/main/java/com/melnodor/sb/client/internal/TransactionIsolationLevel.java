/*
 * Names the two transaction isolation modes a module can ask for, and which one applies when none
 * is set.
 */
package com.melnodor.sb.client.internal;

/**
 * Isolation level of the transactions a module runs in.
 */
public enum TransactionIsolationLevel {
    /** Reads and writes are locked to the end of the transaction. */
    SERIALIZABLE,
    /** Reads see the last committed value and take no read lock. */
    READ_COMMITTED_SNAPSHOT;

    /**
     * @return the level used when a module or application sets none
     */
    public static TransactionIsolationLevel getDefaultValue() {
        return SERIALIZABLE;
    }
}
