/*
 * Heap-backed table base that keeps a list of indexes, with index 0 as the primary. Subclasses
 * register indexes in order through registerIndex. Inserts go to every index. Deletes remove by
 * key from the primary and then remove the found row from the others. Clearing empties every
 * index. Row paging, size and primary-key lookups all read index 0.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MemoryRuntimeTable<T extends MemoryRuntimeIndex> extends RuntimeTableImpl<T> {

    public MemoryRuntimeTable(com.melnodor.sb.runtime.Module containingModule, Path path, Schema hiddenSchema, Schema visibleSchema, boolean truncateOnStartUp, String description, boolean isShared, String dataLocation, boolean readOnly) {
        // Storage is fixed to HEAP for every in-memory table.
        super(containingModule, path, StorageMethod.HEAP, hiddenSchema, visibleSchema, truncateOnStartUp, description, isShared, dataLocation, false, "", "", readOnly);
    }

    /**
     * Indexes must be registered in ascending order with no gaps, because the assert checks that
     * indexNum equals the current count. For example, registering 0, 1, 2 works, but registering 2
     * into an empty list trips the assert.
     */
    protected final void registerIndex(int indexNum, T index) {
        assert getIndexes().size() == indexNum;
        indexes.add(index);
    }

    @Override
    public List<? extends RuntimeIndex> getIndexes() {
        return indexes;
    }

    /** @return up to arraySize tuples of the primary index, starting at startIndex */
    @Override
    public final Tuple[] unsafeGetRows(int startIndex, int arraySize) {

        // The iterator has no random access, so the method walks the primary index from its start
        // and skips startIndex rows first; the cost grows with startIndex.
        MemoryRuntimeIndex primaryIndex = (MemoryRuntimeIndex) getIndex(0);
        Iterator<DataClassBase> it = primaryIndex.iterator();
        int i = 0;
        while( it.hasNext() && i < startIndex) {
            it.next();
            i += 1;
        }
        // If skipping used up the iterator, for example startIndex 10 on 4 rows, an empty array is
        // returned.
        if( !it.hasNext() ) {
            return new Tuple[0];
        }
        ArrayList<Tuple> tuples = new ArrayList<Tuple>(arraySize);
        // i carries on from startIndex, so the loop stops after arraySize rows or at the end. For
        // example, with 7 rows, startIndex 5 and arraySize 4, rows 5 and 6 are returned.
        while( it.hasNext() && i < startIndex + arraySize ) {
            // Each row gets a fresh adapter from createTupleAdapter, pointed at the stored row
            // through setDataClass.
            DataClassTupleBase t = createTupleAdapter();
            t.setDataClass(it.next());
            tuples.add(t);
            i += 1;
        }
        return tuples.toArray( new Tuple[tuples.size()]);
    }

    @Override
    public final void flushLogs() {}

    @Override
    public int size(boolean slowAndAccurate) {
        // The row count comes from the primary index; slowAndAccurate is ignored.
        return indexes.get(0).size();
    }

    @Override
    public final DataClassBase getPrimaryImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) {
    	// The key must be the same generated row class that createRow produces.
    	assert pkey.getClass().equals(this.createRow().getClass());
    	return this.getPrimaryIndex().getByKey(pkey);
    }

    @Override
    public final void insertImpl(DataClassBase insertValue) throws EvalException {
    	// Hidden fields are filled before any index sees the row, so every index stores the same
    	// completed object.
    	fillHiddenFields(insertValue);
    	for (T index : indexes) {
    	    index.add(insertValue);
    	}
    }

    @Override
    public final DataClassBase deleteImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) {
    	// A missing key yields null and leaves the other indexes untouched. Otherwise the removed
    	// row is passed on so that the secondary indexes drop that exact object.
    	DataClassBase row = this.getPrimaryIndex().removeByKey(pkey);
    	if (row == null) {
    		return row;
    	}

    	// Index 0 is skipped because the primary removal has already happened.
    	deleteOtherIndexes(0, row);
        return row;
    }

    @Override
    public final void deleteAllImpl(QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
    	for (T index : indexes) {
    		index.clear();
    	}
	}

	/** Removes row from every index except the one at indexToSkip */
	public final void deleteOtherIndexes(final int indexToSkip, DataClassBase row) {
		int numIndexes = indexes.size();
		for (int i = 0; i < numIndexes; ++i) {
			if (i != indexToSkip) {
				indexes.get(i).removeThis(row);
			}
		}
	}

    @Override
    public void shutdownCleanup() throws EvalException {
    	// Shutdown empties every index, using cluster-wide scope.
    	this.deleteAllImpl(QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);
	}
}
