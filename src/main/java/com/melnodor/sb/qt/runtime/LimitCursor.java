/*
 * Counts the rows it has returned and stops asking the child once the count reaches limit; reset
 * sets the count back to zero. With limit 2 and a child of five rows, two rows come back and the
 * third call returns null without reading the child.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Returns at most limit rows of its child (none for a limit of 0 or less).
 */
public class LimitCursor extends ChainingCursor {
    private final int limit;
    private int returned;

    public LimitCursor(RuntimeCursor rc, int limit) {
        super(rc);
        this.limit = limit;
    }

    @Override
    public DataClassBase next() throws EvalException {
        // Checked before the child is read, so no row past the limit is fetched; for a limit of 0
        // or less the child is never read.
        if (returned >= limit) {
            return null;
        }
        DataClassBase row = super.next();
        // Only real rows count; the null at the end does not.
        if (row != null) {
            ++returned;
        }
        return row;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        if (returned >= limit) {
            return null;
        }
        DataClassBase row = super.next(slotIndices);
        if (row != null) {
            ++returned;
        }
        return row;
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        returned = 0;
    }
}
