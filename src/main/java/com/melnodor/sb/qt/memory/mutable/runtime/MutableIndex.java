/*
 * Runs every operation of a mutable-table index against one IndexStore, which the subclass
 * constructor creates and the index keeps for its whole lifetime. Every cursor gets that same
 * store from getStore, so deletes made through a cursor and writes made to the table change the
 * same rows. Adding to a unique store can push out an existing row, and add then deletes that row
 * from the other indexes so that all indexes keep holding the same rows.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.IndexStore;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;

import java.util.Iterator;
import java.util.List;

/**
 * An index of a {@link MutableRuntimeTable}: one store, changed in place, that readers and writers
 * share. Readers are protected from changes by materialization.
 */
public abstract class MutableIndex extends MemoryRuntimeIndex {

    private final IndexStore<DataClassBase> store;

    protected MutableIndex(MutableRuntimeTable table, IndexType type, Schema keySchema, int indexNum,
                           List<String> indexFields, IndexStore<DataClassBase> store) {
        super(table, type, keySchema, indexNum, indexFields);
        this.store = store;
    }

    @Override
    protected IndexStore<DataClassBase> getStore(RuntimeCursor cursor) {
        // The cursor argument is ignored, because all cursors share the live store.
        return store;
    }

    /**
     * Adds row. A unique index that already holds a row with the same key replaces it, and takes
     * the replaced row out of the other indexes as well.
     */
    @Override
    public void add(DataClassBase row) throws EvalException {
        DataClassBase replaced = store.add(row);
        if (replaced != null) {
            // Only unique stores return a replaced row, so non-unique indexes never reach this
            // line.
            deleteOtherIndexes(replaced);
        }
    }

    @Override
    public void removeThis(DataClassBase row) {
        store.removeThis(row);
    }

    @Override
    public void clear() {
        store.clear();
    }

    @Override
    public int size() {
        return store.size();
    }

    @Override
    public Iterator<DataClassBase> iterator() {
        // NONE gives the map's own order: key order for btree stores, and first-insertion order of
        // the keys for hashed stores.
        return store.all(com.melnodor.sb.qt.runtime.Direction.NONE);
    }

    /** For the unique subclasses. */
    public DataClassBase getByKey(DataClassBase key) {
        return store.get(key);
    }

    /** For the unique subclasses. */
    public DataClassBase removeByKey(DataClassBase key) {
        return store.removeByKey(key);
    }
}
