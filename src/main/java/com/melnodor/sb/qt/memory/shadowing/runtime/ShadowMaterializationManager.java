/*
 * Turns off the base class's checks, waiting and materializing, because every reader holds its own
 * unchanging ImmutableQueryTable. Since readersExcludeWriters returns false, read cursors register
 * without waiting while another thread holds the writer role.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.RuntimeCursor;

/**
 * Materialization manager of shadowing tables: readers read a published version of the indexes
 * that the writer never changes, so they need neither materializing nor waiting for.
 */
public class ShadowMaterializationManager extends MaterializationManager {

    public ShadowMaterializationManager(ShadowingRuntimeTable table) {
        super(table);
    }

    @Override
    protected void checkModuleLockSynchronized() {
    }

    @Override
    protected void checkUpstreamMaterialization() {
    }

    @Override
    protected void notifyWaitersOfMaterialization() {
    }

    @Override
    protected boolean readersExcludeWriters() {
        return false;
    }

    /**
     * Returning false leaves the reader in readCursors; it leaves the list only through
     * unregisterReadCursor.
     */
    @Override
    protected boolean materializeOrBlock(RuntimeCursor rc) {
        // the reader keeps its own version
        return false;
    }
}
