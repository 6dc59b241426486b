/*
 * Supplies the iterator for a cursor over every row of a DTM table; DTMCursor asks for it on the
 * first next call and copies each object out. The requested direction and the index type together
 * choose between an ordered key scan and a plain extent scan.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DTMAllRowsCursor extends DTMCursor {

    private static final Logger _LOGGER = LoggerFactory.getLogger(DTMAllRowsCursor.class);
    private final Direction m_direction;

    public DTMAllRowsCursor(DTMTable table, DTMIndex index, Direction dir, QueryScope queryScope) {
        super(table ,index, queryScope);
        m_direction = dir;
    }

    @Override
    public Iterator<ManagedObject> createManagedObjectIterator() {
        _LOGGER.debug("Direction = {}", m_direction);
        // With no requested direction a B-tree index still gives ascending key order, while other
        // index types walk the type's extent with no key order.
        if (m_direction == Direction.NONE) {
            if (getIndex().getType() == IndexType.BTREE) {
                return getIndex().orderedExtentIterator(Direction.ASCENDING, getQueryScope());
            }
            else {
                return getIndex().extentIterator(getTable().getTypeName(), getQueryScope());
            }
        }
        else {
            if (getIndex().getType() == IndexType.BTREE) {
                return getIndex().orderedExtentIterator(m_direction, getQueryScope());
            }
            else {
                // An explicit ascending or descending order needs a B-tree index; any other index
                // type fails here.
                throw new UnsupportedOperationException("Order cursor only supported for btree indexes.");
            }
        }
    }

}
