/*
 * Wraps an immutable list of index stores, one per index number, and serves as the read
 * transaction given to readers of a shadowing table. ShadowingIndex.getStore recognises this type
 * and takes the store at its own index number from it, so a reader keeps reading the version it
 * was given. typeEquals compares two versions by store count and by whether each store is ordered.
 */
package com.melnodor.sb.qt.memory.shadowing.runtime;

import com.google.common.collect.ImmutableList;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.IndexStore;
import com.melnodor.sb.qt.runtime.ReadTransaction;

/**
 * One published version of the indexes of a {@link ShadowingRuntimeTable}, in index order. It
 * never changes, so readers given it see the table as it was when they were registered.
 */
public final class ImmutableQueryTable implements ReadTransaction {
    /**
     * Element i is the IndexStore of index number i; the list is typed as a wildcard and cast back
     * on each access.
     */
    private final ImmutableList<?> indexes;

    public ImmutableQueryTable(ImmutableList<?> indexes) {
        this.indexes = indexes;
    }

    /**
     * @return the version of index indexNum
     */
    IndexStore<DataClassBase> getIndex(int indexNum) {
        return (IndexStore<DataClassBase>) indexes.get(indexNum);
    }

    /**
     * @return true if that holds versions of the same kinds of index, in the same order
     */
    public boolean typeEquals(ImmutableQueryTable that) {
        // Different counts give false at once; otherwise only isOrdered is compared position by
        // position, never keys or contents.
        if (that.indexes.size() != indexes.size()) {
            return false;
        }
        for (int i = 0; i < indexes.size(); ++i) {
            if (((IndexStore<DataClassBase>) indexes.get(i)).isOrdered() != ((IndexStore<DataClassBase>) that.indexes.get(i)).isOrdered()) {
                return false;
            }
        }
        return true;
    }
}
