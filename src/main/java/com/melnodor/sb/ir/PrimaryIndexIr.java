/*
 * A primary index: an IndexIr whose type defaults to BTREE, handed to the base class that holds
 * it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.util.LocatedItem;

/**
 * The primary index of a table schema; a B-tree unless it says otherwise.
 */
@ElementDescriptor(name = "primary-index")
public class PrimaryIndexIr extends IndexIr {

    public PrimaryIndexIr(LocatedItem location) {
        super(IndexType.BTREE, location);
    }
}
