/*
 * Keeps one index copy-on-write: readers get their store from the ImmutableQueryTable in their
 * read transaction, while the writer's changes go to a private copy of the published store that
 * endModify hands back to be published. Calls must come as beginModify, then changes, then
 * endModify; any change outside that pair throws IllegalStateException. When adding a row
 * displaces another, the displaced row is passed to deleteOtherIndexes.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.exceptions.EvalException;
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
 * {@link ImmutableQueryTable}; the writer changes a copy of it (made on its first change) between
 * {@link #beginModify()} and {@link #endModify()}, which hands the copy over to be published.
 */
public abstract class ShadowingIndex extends MemoryRuntimeIndex {

    /**
     * Never changed itself; empty() returns a copy of it each time, so each new version starts
     * from its own empty store.
     */
    private final IndexStore<DataClassBase> emptyStore;
    /** True between beginModify and endModify. */
    private volatile boolean modifying;
    /** The copy being changed by the writer, made on the first change; null before. */
    private volatile IndexStore<DataClassBase> working;

    protected ShadowingIndex(ShadowingRuntimeTable table, IndexType type, Schema keySchema, int indexNum,
                             List<String> indexFields, IndexStore<DataClassBase> emptyStore) {
        super(table, type, keySchema, indexNum, indexFields);
        this.emptyStore = emptyStore;
    }

    private ShadowingRuntimeTable table() {
        return (ShadowingRuntimeTable) getTable();
    }

    private IndexStore<DataClassBase> published() {
        // Looks the store up again on each call, at this index's number in whatever
        // ImmutableQueryTable the table's deref returns.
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
        // Clearing working first makes the first change after this call copy the version published
        // now, not one left from an earlier modify span.
        working = null;
        modifying = true;
    }

    /**
     * @return the changed version, to be published (the current one if nothing changed)
     */
    public Object endModify() {
        // With no change in the span, working is still null and the published store itself comes
        // back, so for example a modify cursor that deletes nothing causes no copy.
        IndexStore<DataClassBase> ret = working != null ? working : published();
        working = null;
        modifying = false;
        return ret;
    }

    private IndexStore<DataClassBase> writable() {
        // A change outside beginModify/endModify is refused here, before any copy is made.
        if (!modifying) {
            throw new IllegalStateException("Table " + getTable().getPath() + " is changed outside a modify cursor");
        }
        IndexStore<DataClassBase> w = working;
        // The copy is made once per modify span: ten inserts in one span copy the store once and
        // then change that copy.
        if (w == null) {
            w = published().copy();
            working = w;
        }
        return w;
    }

    private IndexStore<DataClassBase> readable() {
        // Inside a modify span, once the copy exists, reads see the writer's own changes;
        // otherwise they see the published version.
        IndexStore<DataClassBase> w = working;
        return w != null ? w : published();
    }

    @Override
    protected IndexStore<DataClassBase> getStore(RuntimeCursor cursor) {
        ReadTransaction rtxn = cursor.getReadTransaction();
        // A reader registered with a published version reads that version even while a writer
        // works, so its view never changes under it.
        if (rtxn instanceof ImmutableQueryTable) {
            return ((ImmutableQueryTable) rtxn).getIndex(getIndexNumber());
        }
        // the writer's cursors may delete: they work on the copy
        return modifying ? writable() : published();
    }

    @Override
    public void add(DataClassBase row) throws EvalException {
        // A non-null result is the row the new one displaced in this store; it is handed to
        // deleteOtherIndexes.
        DataClassBase replaced = writable().add(row);
        if (replaced != null) {
            deleteOtherIndexes(replaced);
        }
    }

    @Override
    public void removeThis(DataClassBase row) {
        // Changes this index's copy only, and throws outside a modify span like every change.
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
        // Direction.NONE lets the store pick the order.
        return readable().all(Direction.NONE);
    }

    /** For the unique subclasses. */
    public DataClassBase getByKey(DataClassBase key) {
        // Allowed outside a modify span, since it only reads.
        return readable().get(key);
    }

    /** For the unique subclasses. */
    public DataClassBase removeByKey(DataClassBase key) {
        // Needs a modify span like every change, and removes from this index's copy only.
        return writable().removeByKey(key);
    }
}
