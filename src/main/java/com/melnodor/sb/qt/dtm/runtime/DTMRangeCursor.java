/*
 * Cursor over a key range of an ordered index: setup records the two bounds and their prefix
 * lengths, and each iterator created afterwards is a range lookup on the cursor's index in the
 * fixed direction and query scope.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.Direction;

import java.util.Iterator;

/**
 * The rows of a shared-memory table between two keys of an ordered index: the first lowerPrefix
 * key fields at or above the lower key's, the first upperPrefix at or below the upper key's.
 */
public class DTMRangeCursor extends DTMCursor {
    /**
     * The scan direction, fixed when the cursor is built; only the bounds change between setups.
     */
    private final Direction dir;
    private DataClassBase lower;
    private DataClassBase upper;
    private int lowerPrefix;
    private int upperPrefix;

    public DTMRangeCursor(DTMTable table, DTMIndex index, Direction dir, QueryScope queryScope) {
        super(table, index, queryScope);
        this.dir = dir;
    }

    @Override
    public void setup(DataClassBase lower, int lowerPrefix, DataClassBase upper, int upperPrefix) {
        this.lower = lower;
        this.lowerPrefix = lowerPrefix;
        this.upper = upper;
        this.upperPrefix = upperPrefix;
    }

    @Override
    protected Iterator<ManagedObject> createManagedObjectIterator() {
        return getIndex().rangeIterator(lower, lowerPrefix, upper, upperPrefix, dir, getQueryScope());
    }
}
