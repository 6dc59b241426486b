/*
 * Cursor over the rows matching one index key: setup stores the key, and each iterator created
 * afterwards is an equality lookup on the cursor's index within its query scope.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.Iterator;

/**
 * The rows of a shared-memory table whose key in one index equals a given key.
 */
public class DTMEqualityCursor extends DTMCursor {
    private DataClassBase key;

    public DTMEqualityCursor(DTMTable table, DTMIndex index, QueryScope queryScope) {
        super(table, index, queryScope);
    }

    /**
     * Only records the key; the lookup happens when an iterator is created, so a later setup
     * changes what the next iteration returns.
     */
    @Override
    public void setup(DataClassBase key) {
        this.key = key;
    }

    @Override
    protected Iterator<ManagedObject> createManagedObjectIterator() {
        return getIndex().equalityIterator(key, getQueryScope());
    }
}
