package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeIndex;

/**
 * An index that holds at most one row per key, such as a table's primary index.
 */
public interface UniqueRuntimeIndex extends RuntimeIndex {

    /**
     * @return the row whose key fields equal those of key, or null
     */
    DataClassBase getByKey(DataClassBase key);

    /**
     * Removes the row whose key fields equal those of key from this index only.
     *
     * @return the row removed, or null
     */
    DataClassBase removeByKey(DataClassBase key);
}
