/*
 * Lists the storage choices, including one deprecated alias that callers normalize through
 * getNonDeprecated before comparing.
 */
package com.melnodor.sb.client.internal;

/**
 * Where an operator, table or queue keeps its data: nowhere in particular (NONE, the owner's
 * default applies), on the Java heap, on disk, or in the platform's transactional memory.
 */
public enum StorageMethod {
    NONE,
    HEAP,
    DISK,
    TRANSACTIONAL_MEMORY,
    /** Former name of {@link #HEAP}. */
    @Deprecated
    MEMORY;

    /**
     * @return true for data kept in the platform's transactional memory
     */
    public boolean isTransactionalMemory() {
        // Going through getNonDeprecated first means an alias is judged by the constant it stands
        // for.
        return getNonDeprecated() == TRANSACTIONAL_MEMORY;
    }

    /**
     * @return the current constant for a deprecated one, else this constant
     */
    @SuppressWarnings("deprecation")
    public StorageMethod getNonDeprecated() {
        // Only MEMORY is remapped, to HEAP; every other constant returns itself.
        return this == MEMORY ? HEAP : this;
    }
}
