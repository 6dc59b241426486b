package com.melnodor.sb.typecheck;

import com.melnodor.sb.client.internal.StorageMethod;

/**
 * An operator that queues tuples, in heap or transactional memory.
 */
public interface OperatorWithQueue {
    /**
     * @return where the operator keeps its queue
     */
    StorageMethod getQueueStorageMethod();
}
