/*
 * Adds no state or behaviour of its own: the constructor passes path and partition straight up, so
 * managed instances cache hash codes, compare and clone exactly as DataClassBase does.
 */
package com.melnodor.sb.dataclass.activevoice;

/**
 * Base class of the generated data classes kept in transactional memory: an instance belongs to
 * the store named by its path and partition. It names IDataClassBase itself: code generation
 * overrides its methods by name, looking only at the direct interfaces of the base class.
 */
public abstract class ManagedDataClassBase extends DataClassBase implements IDataClassBase {
    private static final long serialVersionUID = 1L;

    protected ManagedDataClassBase(String path, String partition) {
        super(path, partition);
    }
}
