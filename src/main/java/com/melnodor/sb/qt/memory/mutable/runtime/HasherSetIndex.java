/*
 * Hash index on a mutable table that keeps one row per key. Its store is hashed and unique, so
 * adding a row whose key is already present replaces the old row, and MutableIndex then removes
 * that old row from the table's other indexes.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.IndexStore;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.runtime.IndexType;

import java.util.List;

/**
 * Hash index of a mutable table holding at most one row per key (a primary index); the hasher covers the key fields.
 */
public class HasherSetIndex extends MutableIndex implements UniqueRuntimeIndex {

    public HasherSetIndex(MutableRuntimeTable table, Schema keySchema, int indexNum,
                           Hasher<DataClassBase> hasher, List<String> indexFields) {
        super(table, IndexType.HASH, keySchema, indexNum, indexFields, IndexStore.hashed(hasher, true));
    }
}
