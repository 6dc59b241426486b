/*
 * Abstract base for the managed wrappers; it adds nothing to DataClassWrapperBase and only
 * forwards path and partition to it.
 */
package com.melnodor.sb.dataclass;

/**
 * Base class of the generated wrappers of data classes kept in transactional memory; they are
 * always made for a path and partition.
 */
public abstract class ManagedDataClassWrapperBase extends DataClassWrapperBase {
    protected ManagedDataClassWrapperBase(String path, String partition) {
        super(path, partition);
    }
}
