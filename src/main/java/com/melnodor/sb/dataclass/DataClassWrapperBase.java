/*
 * Abstract base for named wrappers that each give access to one shared data class instance,
 * together with the path and partition passed in at construction.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

/**
 * Base class of the generated wrappers (see {@link DataClassWrapperGen}): a named class that
 * holds one instance of a shared data class, with the place (path and partition) it belongs to.
 */
public abstract class DataClassWrapperBase {
    /**
     * Path and partition are fixed at construction and returned unchanged by their getters.
     */
    private final String path;
    private final String partition;

    protected DataClassWrapperBase(String path, String partition) {
        this.path = path;
        this.partition = partition;
    }

    public String getPath() {
        return path;
    }

    public String getPartition() {
        return partition;
    }

    /**
     * @return the wrapped data class
     */
    public abstract DataClassBase getDataClass();
}
