/*
 * Heap table whose indexes are published as an immutable store. Readers get the current
 * ImmutableQueryTable through openReadTransaction. A single writer registers a modify cursor,
 * which puts every index into modify mode. When that writer unregisters, each index's endModify
 * result goes into a new store that replaces the old one. The store is built lazily from empty
 * copies of every index.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import clojure.lang.UnsafeClojureUtil;

import com.melnodor.sb.Schema;
import com.google.common.collect.ImmutableList;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeTable;
import com.melnodor.sb.qt.runtime.MaterializationManager;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.util.Path;

public abstract class ShadowingRuntimeTable extends MemoryRuntimeTable<ShadowingIndex> {

	static {
		// Runs UnsafeClojureUtil.forceLoad once, when this class is initialized.
		UnsafeClojureUtil.forceLoad();
	}

	/**
	 * The current published store. It is volatile so that threads see a newly set store without
	 * locking, and it is null until deref first builds it.
	 */
	private volatile ImmutableQueryTable indexStore = null;
	/**
	 * DeadlockNode of the active writer, or null when no modify cursor is registered.
	 */
	private volatile DeadlockNode writer = null;

    public ShadowingRuntimeTable(com.melnodor.sb.runtime.Module containingModule, Path path, Schema hiddenSchema, Schema visibleSchema, boolean truncateOnStartUp, String description, boolean isShared, String dataLocation, boolean readOnly) {
        super(containingModule, path, hiddenSchema, visibleSchema, truncateOnStartUp, description, isShared, dataLocation, readOnly);
    }

    @Override
    protected MaterializationManager matManImpl() {
    	return new ShadowMaterializationManager(this);
    }

	public final ImmutableQueryTable deref() {

		// Double-checked locking: reading the volatile field handles the common case without a
		// lock, and the recheck under the lock lets only one thread build the empty store.
		ImmutableQueryTable store = indexStore;
		if (store == null) {
			synchronized (this) {
				if (indexStore == null) {
					// lazily build the store from an empty version of every index
					ImmutableList.Builder indexes = ImmutableList.builder();
					for (ShadowingIndex index: this.indexes) {
						indexes.add(index.empty());
					}
					indexStore = new ImmutableQueryTable(indexes.build());
				}
				store = indexStore;
			}
		}
		assert store != null;
		return store;

	}

	/**
	 * Requires that a store already exists and that the new store has matching index types.
	 */
	public final void set(ImmutableQueryTable newIndexStore) {
		assert newIndexStore != null;
		assert this.indexStore != null;
		assert newIndexStore.typeEquals(indexStore);
		indexStore = newIndexStore;
	}

	@Override
	protected void registerReadCursorImpl(RuntimeCursor rc) {
		// Every index is told a reader has started; unregisterReadCursorImpl mirrors this with
		// endRead.
		for (ShadowingIndex index: this.indexes) {
			index.beginRead();
		}
	}
	@Override
	protected void unregisterReadCursorImpl(RuntimeCursor rc) {
		for (ShadowingIndex index: this.indexes) {
			index.endRead();
		}
	}

	/**
	 * Records the current node as the single writer and puts every index
	 * into modify mode.
	 */
	@Override
	protected void registerModifyCursorImpl(RuntimeCursor rc) {
		synchronized (this) {
			// Only one writer may be registered at a time; with assertions on, a second
			// registration before unregistering trips this.
			assert writer == null;
			writer = DeadlockNode.getCurrentNode();
		}
		for (ShadowingIndex index: this.indexes) {
			index.beginModify();
		}
	}

	/**
	 * If dn is the current writer, publishes the modified indexes as the new
	 * store and clears the writer.
	 */
	@Override
	protected void unregisterModifyCursorImpl(RuntimeCursor rc, DeadlockNode dn) {
		// Only the registered writer publishes changes; a call with any other node changes nothing
		// here.
		if (writer == dn) {
			ImmutableList.Builder indexes = ImmutableList.builder();
			for (ShadowingIndex index: this.indexes) {
				// Index order is kept, so position 0 of the new store is still the primary index.
				Object mutatedIndex = index.endModify();
				assert mutatedIndex != null;
				indexes.add(mutatedIndex);
			}
			set(new ImmutableQueryTable(indexes.build()));
			// The writer is cleared only after the new store is visible.
			writer = null;
		}
	}

	/**
	 * @return size of primary index
	 */
	@Override
	public int size(boolean slowAndAccurate) {
		// Counts rows in the live primary index, not in the published store.
		return indexes.get(0).size();
	}

	@Override
	public ReadTransaction openReadTransaction() {
		DeadlockNode dn = DeadlockNode.getCurrentNode();
		// The registered writer must not open a read transaction; it reads through
		// currentWriteTransaction instead.
		assert this.writer != dn;
		return this.deref();
	}

	/**
	 * Only the registered writer may call this. It gets the published store that readers see,
	 * because its own changes are published only when it unregisters.
	 */
	public ImmutableQueryTable currentWriteTransaction() {
		DeadlockNode dn = DeadlockNode.getCurrentNode();
		assert this.writer == dn;
		return this.deref();
	}
}
