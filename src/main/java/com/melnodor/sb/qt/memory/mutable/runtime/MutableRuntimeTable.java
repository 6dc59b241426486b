/*
 * Runtime base class for mutable heap tables. It inherits index storage, inserts and deletes from
 * MemoryRuntimeTable, supplies a SynchronizedMaterializationManager for materialization and offers
 * no read transaction.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;
import com.melnodor.sb.util.Path;

public abstract class MutableRuntimeTable extends MemoryRuntimeTable<MemoryRuntimeIndex> {

    public MutableRuntimeTable(com.melnodor.sb.runtime.Module containingModule, Path path, Schema hiddenSchema, Schema visibleSchema, boolean truncateOnStartUp, String description, boolean isShared, String dataLocation, boolean readOnly) {
        super(containingModule, path, hiddenSchema, visibleSchema, truncateOnStartUp, description, isShared, dataLocation, readOnly);
    }

    @Override
    protected MaterializationManager matManImpl() {
    	// A new manager bound to this table is built on each call.
    	return new SynchronizedMaterializationManager(this);
    }
    
    /**
     * Unlike ShadowingRuntimeTable, this returns null rather than a store, so callers must handle
     * a null transaction.
     */
    @Override
	public ReadTransaction openReadTransaction() {
		// mutable tables provide no read transaction
		return null;
	}	
}
