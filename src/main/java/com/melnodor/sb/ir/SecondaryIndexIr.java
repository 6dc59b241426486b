/*
 * Builds a secondary index element of a table schema. The list constructor sets the key fields and
 * the index type on an object with no source location.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A secondary index of a table schema; a B-tree unless it says otherwise.
 */
@ElementDescriptor(name = "index")
public class SecondaryIndexIr extends IndexIr {

    public SecondaryIndexIr(LocatedItem location) {
        super(IndexType.BTREE, location);
    }

    /** An index of the given type on the given fields. */
    public SecondaryIndexIr(List<String> fields, IndexType type) {
        this(Location.NOWHERE);
        setKey(fields, Location.NOWHERE);
        // This runs after this(...), so the given type replaces the B-tree set by the first
        // constructor.
        indexType().set(type);
    }
}
