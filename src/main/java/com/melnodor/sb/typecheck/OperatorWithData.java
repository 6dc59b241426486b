package com.melnodor.sb.typecheck;

import com.melnodor.sb.client.internal.StorageMethod;

/**
 * An operator that keeps data between tuples, in heap or transactional memory.
 */
public interface OperatorWithData {
    /**
     * @return where the operator keeps its data
     */
    StorageMethod getDataStorageMethod();
}
