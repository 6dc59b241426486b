/*
 * Keeps the fixed place of a data class instance and a lazily cached hash code. Generated
 * subclasses supply hashCodeImpl and compareTo, and must call changed() after each field write:
 * hashCode returns the cached value until then, and equals compares hash codes before comparing
 * fields.
 */
package com.melnodor.sb.dataclass.activevoice;

/**
 * Base class of the generated data classes, which hold the fields of a tuple as Java fields. It
 * keeps the place of the instance (path and partition), caches the hash code until the instance
 * changes, holds one temporary object for its users, and compares and clones instances through the
 * generated {@link #compareTo(Object)} and {@link #hashCodeImpl()}.
 */
public abstract class DataClassBase implements IDataClassBase {
    private static final long serialVersionUID = 1L;

    private final String path;
    private final String partition;
    /**
     * Starts at NEEDS_RESET, so the first hashCode call computes it; being transient, it is not
     * written out with the instance.
     */
    private transient int hash = NEEDS_RESET;
    private transient Object tempObj;

    protected DataClassBase(String path, String partition) {
        this.path = path;
        this.partition = partition;
    }

    public String getPath() {
        return path;
    }

    public String getPartition() {
        return partition;
    }

    /** Called by generated code after any field changes: the cached hash code is dropped. */
    @Override
    public void changed() {
        hash = NEEDS_RESET;
    }

    @Override
    public final int hashCode() {
        // Read once into a local, so the check, the store and the return all use the same value.
        int h = hash;
        if (h == NEEDS_RESET) {
            h = hashCodeImpl();
            // NEEDS_RESET marks "not computed", so a real hash of that value is stored as another.
            if (h == NEEDS_RESET) {
                h = RESET_HASH_COLLISION_VALUE;
            }
            hash = h;
        }
        return h;
    }

    /** Equal when of the same class with equal fields. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        // Comparing the cached hash codes first rejects most unequal instances without calling the
        // generated compareTo; both tests must pass for equality.
        return hashCode() == other.hashCode() && compareTo(other) == 0;
    }

    /** A copy of this instance; the copy has no temporary object. */
    @Override
    public DataClassBase clone() throws CloneNotSupportedException {
        DataClassBase ret = (DataClassBase) super.clone();
        // super.clone copies fields shallowly, so without this the copy would share the temporary
        // object; the cached hash is kept, which stays right because the copied fields are the
        // same.
        ret.tempObj = null;
        return ret;
    }

    /** Nothing to release for instances on the heap; managed ones override. */
    @Override
    public void delete() {
    }

    @Override
    public Object getTempObj() {
        return tempObj;
    }

    @Override
    public void clearTempObject() {
        tempObj = null;
    }

    @Override
    public void setTempObject(Object obj) {
        tempObj = obj;
    }
}
