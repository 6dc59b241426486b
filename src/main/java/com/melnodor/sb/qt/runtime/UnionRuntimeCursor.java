/*
 * Concatenates child cursors over one table: next drains them in array order, moving currentCursor
 * on when a child returns null and asking the subclass's isDuplicate about each row. The
 * life-cycle calls reset, register, clearCursor and collectNeededFields go to every child, while
 * table-level calls go to the first child only.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Returns the rows of several cursors over one table, one cursor after the other, leaving out
 * the rows that {@link #isDuplicate} rejects.
 */
public abstract class UnionRuntimeCursor extends RuntimeCursor {
    private final RuntimeCursor[] cursors;
    /**
     * Index of the child being read; it equals cursors.length once every child is exhausted or
     * after clearCursor.
     */
    private int currentCursor;

    protected UnionRuntimeCursor(RuntimeCursor[] cursors) {
        assert cursors.length > 0;
        this.cursors = cursors;
    }

    public RuntimeCursor getCursor(int i) {
        return cursors[i];
    }

    /**
     * Called once for each row found, in order.
     *
     * @return true if the row was returned already
     */
    protected abstract boolean isDuplicate(DataClassBase candidate);

    @Override
    public DataClassBase next() throws EvalException {
        while (currentCursor < cursors.length) {
            DataClassBase row = cursors[currentCursor].next();
            if (row == null) {
                // An exhausted child is not called again until reset sets the index back to 0.
                ++currentCursor;
            } else if (!isDuplicate(row)) {
                return row;
            }
        }
        return null;
    }

    @Override
    public void deleteCurrent() throws EvalException {
        // While a row is current, currentCursor still points at the child that returned it; once
        // every child is exhausted, Math.min clamps the index to the last child.
        cursors[Math.min(currentCursor, cursors.length - 1)].deleteCurrent();
    }

    @Override
    public RuntimeTableImpl<?> getConcreteRuntimeTable() {
        // All children read one table, so the first speaks for it; the constructor's assertion
        // that the array is not empty is what makes cursors[0] exist.
        return cursors[0].getConcreteRuntimeTable();
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        for (RuntimeCursor c : cursors) {
            c.reset();
        }
        currentCursor = 0;
    }

    @Override
    public void register(ReadTransaction rtxn) {
        super.register(rtxn);
        for (RuntimeCursor c : cursors) {
            c.register(rtxn);
        }
    }

    @Override
    public void clearCursor() throws EvalException {
        for (RuntimeCursor c : cursors) {
            c.clearCursor();
        }
        currentCursor = cursors.length;
    }

    @Override
    public void refreshRow(DataClassBase row) {
        cursors[0].refreshRow(row);
    }

    @Override
    public void collectNeededFields(java.util.Set<Integer> retVal) {
        for (RuntimeCursor c : cursors) {
            c.collectNeededFields(retVal);
        }
    }
}
