package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.IndexStore;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.runtime.IndexType;

import java.util.Iterator;
import java.util.List;

/**
 * An index of a {@link ShadowingRuntimeTable}. Readers read the version published in the table's
 * {@link ImmutableQueryTable}; the writer changes a copy of it between {@link #beginModify()} and
 * {@link #endModify()}, which hands the copy over to be published.
 */
public abstract class ShadowingIndex extends MemoryRuntimeIndex {

    private final IndexStore emptyStore;
    /** The copy being changed by the writer; null outside a modification. */
    private volatile IndexStore working;

    protected ShadowingIndex(ShadowingRuntimeTable table, IndexType type, Schema keySchema, int indexNum,
                             List<String> indexFields, IndexStore emptyStore) {
        super(table, type, keySchema, indexNum, indexFields);
        this.emptyStore = emptyStore;
    }

    private ShadowingRuntimeTable table() {
        return (ShadowingRuntimeTable) getTable();
    }

    private IndexStore published() {
        return table().deref().getIndex(getIndexNumber());
    }

    /**
     * @return an empty version of this index
     */
    public Object empty() {
        return emptyStore.copy();
    }

    public void beginRead() {
        // readers hold their version through their read transaction
    }

    public void endRead() {
    }

    public void beginModify() {
        working = published().copy();
    }

    /**
     * @return the changed version, to be published
     */
    public Object endModify() {
        IndexStore ret = working;
        working = null;
        return ret;
    }

    private IndexStore writable() {
        IndexStore w = working;
        if (w == null) {
            throw new IllegalStateException("Table " + getTable().getPath() + " is changed outside a modify cursor");
        }
        return w;
    }

    private IndexStore readable() {
        IndexStore w = working;
        return w != null ? w : published();
    }

    @Override
    protected IndexStore getStore(RuntimeCursor cursor) {
        ReadTransaction rtxn = cursor.getReadTransaction();
        if (rtxn instanceof ImmutableQueryTable) {
            return ((ImmutableQueryTable) rtxn).getIndex(getIndexNumber());
        }
        return readable();
    }

    @Override
    public void add(DataClassBase row) {
        DataClassBase replaced = writable().add(row);
        if (replaced != null) {
            deleteOtherIndexes(replaced);
        }
    }

    @Override
    public void removeThis(DataClassBase row) {
        writable().removeThis(row);
    }

    @Override
    public void clear() {
        writable().clear();
    }

    @Override
    public int size() {
        return readable().size();
    }

    @Override
    public Iterator<DataClassBase> iterator() {
        return readable().all(Direction.NONE);
    }

    /** For the unique subclasses. */
    public DataClassBase getByKey(DataClassBase key) {
        return readable().get(key);
    }

    /** For the unique subclasses. */
    public DataClassBase removeByKey(DataClassBase key) {
        return writable().removeByKey(key);
    }
}
