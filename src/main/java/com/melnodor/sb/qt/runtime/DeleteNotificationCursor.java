/*
 * Passes its child's rows through unchanged and calls table.notifyDelete for each real row as it
 * returns it. Notification follows the child's next, so when the child deletes rows, as a
 * DeleteCursor does, each row is already deleted when the listeners hear of it.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Tells the table's delta listeners of each row that its child (which deletes them) returns.
 */
public class DeleteNotificationCursor extends ChainingCursor {
    private final RuntimeTable table;

    public DeleteNotificationCursor(RuntimeCursor rc, RuntimeTable table) {
        super(rc);
        this.table = table;
    }

    @Override
    public DataClassBase next() throws EvalException {
        DataClassBase row = super.next();
        // The null at the end of the rows is not reported.
        if (row != null) {
            table.notifyDelete(row);
        }
        return row;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        DataClassBase row = super.next(slotIndices);
        if (row != null) {
            table.notifyDelete(row);
        }
        return row;
    }
}
