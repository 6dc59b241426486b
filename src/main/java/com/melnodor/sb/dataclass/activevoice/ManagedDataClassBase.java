package com.melnodor.sb.dataclass.activevoice;

/**
 * Base class of the generated data classes kept in transactional memory: an instance belongs to
 * the store named by its path and partition.
 */
public abstract class ManagedDataClassBase extends DataClassBase {
    private static final long serialVersionUID = 1L;

    protected ManagedDataClassBase(String path, String partition) {
        super(path, partition);
    }
}
