/*
 * Specializes MaterializationManager for tables whose readers go through SynchronizedCursor.
 * Materializing a reader only takes the table's monitor and calls materialize, so the base class
 * hooks for module locks, upstream tables and waiting readers are left empty. A lock cursor that
 * returns no rows can be registered to take part in this scheme without reading anything.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Materialization manager of tables whose rows are changed in place: a modify cursor makes every
 * open read cursor copy the rows it has yet to return. The readers' row access is serialized on
 * the table (see {@link SynchronizedCursor}), so materializing never has to wait.
 */
public class SynchronizedMaterializationManager extends MaterializationManager {

    public SynchronizedMaterializationManager(RuntimeTableImpl<?> table) {
        super(table);
    }

    /**
     * @return a cursor that returns no rows, registered only to hold the table (as a reader or as
     *         the writer) around a direct table operation
     */
    public static RuntimeCursor createLockCursor() {
        // Both next and getConcreteRuntimeTable of this cursor return null, so it is useful only
        // for the registration itself.
        return new LockCursor();
    }

    @Override
    protected void checkModuleLockSynchronized() {
        // Access is serialized by the cursors themselves.
    }

    @Override
    protected void checkUpstreamMaterialization() {
        // No table feeds this one.
    }

    @Override
    protected void notifyWaitersOfMaterialization() {
        // Nobody waits: readers are materialized at once.
    }

    @Override
    protected boolean materializeOrBlock(RuntimeCursor rc) throws EvalException {
        // Takes the same monitor that SynchronizedCursor takes, so the reader is between rows
        // while it copies the rows it has yet to return.
        synchronized (table) {
            rc.materialize();
        }
        // Reports true whatever the cursor's materializeImpl returned; this manager never blocks.
        return true;
    }

    /**
     * The cursor of {@link #createLockCursor()}.
     */
    private static final class LockCursor extends RuntimeCursor {
        @Override
        public DataClassBase next() {
            return null;
        }

        @Override
        public RuntimeTableImpl<?> getConcreteRuntimeTable() {
            return null;
        }

        @Override
        public boolean materializeImpl() {
            // holds no rows
            return true;
        }

        @Override
        public String toString() {
            return "LockCursor";
        }
    }
}
