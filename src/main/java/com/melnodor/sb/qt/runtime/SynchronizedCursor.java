/*
 * Wraps a child cursor so that reading, deleting and materializing each run while holding the
 * monitor of the child's concrete table. SynchronizedMaterializationManager materializes under
 * that same monitor, so a reader is never in the middle of fetching a row while it is being
 * materialized.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Serializes the access of its child to the table on the table itself, so that readers of
 * several threads and the materialization of a reader do not step on each other.
 */
public class SynchronizedCursor extends ChainingCursor {

    public SynchronizedCursor(RuntimeCursor rc) {
        super(rc);
    }

    private Object lock() {
        Object table = getConcreteRuntimeTable();
        // With no concrete table the cursor locks on itself, which orders only the calls made on
        // this one cursor.
        return table == null ? this : table;
    }

    @Override
    public DataClassBase next() throws EvalException {
        synchronized (lock()) {
            return super.next();
        }
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        synchronized (lock()) {
            return super.next(slotIndices);
        }
    }

    @Override
    public void deleteCurrent() throws EvalException {
        synchronized (lock()) {
            super.deleteCurrent();
        }
    }

    @Override
    public boolean materializeImpl() {
        synchronized (lock()) {
            return super.materializeImpl();
        }
    }
}
