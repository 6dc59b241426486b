/*
 * Pools items kept in transactional memory: the partition comes from the owning module, and
 * deleting an item frees it only when it is a ManagedObject.
 */
package com.melnodor.sb.runtime;

import com.kabira.platform.ManagedObject;

/**
 * A pool of objects kept in transactional memory: the objects are made in the module's
 * partition, and deleting the pool deletes them.
 */
public abstract class ManagedObjectPool extends HeapObjectPool {

    protected ManagedObjectPool(String name, Module module, Concurrent concurrency, Class<?> itemClass) {
        super(name, module, concurrency, itemClass);
    }

    @Override
    protected String getPartitionString() {
        Module m = getModule();
        // A pool with no module has a null partition.
        return m == null ? null : m.getPartitionString();
    }

    @Override
    protected void deleteItem(Object o) {
        // Items that are not ManagedObject instances, null included, are skipped rather than
        // deleted.
        if (o instanceof ManagedObject) {
            ManagedObject.delete((ManagedObject) o);
        }
    }
}
