/*
 * Btree index on a mutable table that keeps one row per key. The ordered store is unique, so
 * adding a row with an existing full key replaces the old row, and MutableIndex removes that old
 * row from the table's other indexes.
 */
package com.melnodor.sb.qt.memory.mutable.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.runtime.IndexStore;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.runtime.IndexType;

import java.util.Comparator;
import java.util.List;

/**
 * Ordered (btree) index of a mutable table holding at most one row per key (a primary index).
 * comparators[i] compares rows by their first i key fields.
 */
public class RangeTreeSetIndex extends MutableIndex implements UniqueRuntimeIndex {

    public RangeTreeSetIndex(MutableRuntimeTable table, Schema keySchema, int indexNum,
                            Comparator<DataClassBase>[] comparators, List<String> indexFields) {
        super(table, IndexType.BTREE, keySchema, indexNum, indexFields, IndexStore.ordered(comparators, true));
    }
}
