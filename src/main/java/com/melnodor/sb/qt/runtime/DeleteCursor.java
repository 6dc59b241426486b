/*
 * Wraps a child cursor and deletes each row through the chain's deleteCurrent right after fetching
 * it, so draining this cursor deletes every row it returns. Its own deleteCurrent does nothing, so
 * a caller that asks to delete the row it just got causes no second delete.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Deletes each row of its child from the table as it returns it.
 */
public class DeleteCursor extends ChainingCursor {

    public DeleteCursor(RuntimeCursor rc) {
        super(rc);
    }

    @Override
    public DataClassBase next() throws EvalException {
        DataClassBase row = super.next();
        // Null marks the end of the child's rows; there is nothing to delete then.
        if (row != null) {
            super.deleteCurrent();
        }
        return row;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        DataClassBase row = super.next(slotIndices);
        if (row != null) {
            super.deleteCurrent();
        }
        return row;
    }

    @Override
    public void deleteCurrent() {
        // each row is deleted already
    }
}
