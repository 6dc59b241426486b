/*
 * Buffers and sorts the whole output of a child cursor. load drains the child once and sorts with
 * Collections.sort, which is stable, and next then walks the list with pos. materializeImpl forces
 * that load, after which the remaining rows no longer depend on the table. reset drops the buffer
 * so the next read loads again, and clearCursor puts an empty list in its place.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads all the rows of its child on the first call to next and returns them sorted by the
 * comparator; rows that compare equal keep the child's order.
 */
public class SortCursor extends ChainingCursor {
    private final Comparator<Object> comparator;
    private List<DataClassBase> rows;
    private int pos;

    @SuppressWarnings("unchecked")
    public SortCursor(RuntimeCursor rc, Comparator<?> comparator) {
        super(rc);
        this.comparator = (Comparator<Object>) comparator;
    }

    private void load() throws EvalException {
        if (rows == null) {
            List<DataClassBase> all = new ArrayList<DataClassBase>();
            DataClassBase row;
            while ((row = getChild().next()) != null) {
                all.add(row);
            }
            // The comparator must accept the rows the child returns; because of the unchecked cast
            // in the constructor, a mismatch shows up only here as a ClassCastException.
            Collections.sort(all, comparator);
            rows = all;
            pos = 0;
        }
    }

    @Override
    public DataClassBase next() throws EvalException {
        load();
        // After the last row pos stays at the list size, so later calls keep returning null until
        // reset.
        return pos < rows.size() ? rows.get(pos++) : null;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        return next();
    }

    @Override
    public void deleteCurrent() throws EvalException {
        // pos - 1 is the row returned last. Before the first next, or after clearCursor, there is
        // no such row and nothing happens. The delete goes by key through the table because the
        // child's own position is already past its last row.
        if (rows != null && pos > 0) {
            deleteByKeyFromTable(rows.get(pos - 1), QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }
    }

    @Override
    public boolean materializeImpl() {
        try {
            load();
        } catch (EvalException e) {
            // materializeImpl may not throw a checked exception, so a failure while draining the
            // child is rethrown unchecked.
            throw new StreamBaseRuntimeException(e);
        }
        return true;
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        // With the buffer gone, the next call to next or materializeImpl drains the child again.
        rows = null;
    }

    @Override
    public void clearCursor() throws EvalException {
        super.clearCursor();
        // An empty list rather than null, so load does not run again and next returns null until
        // reset.
        rows = Collections.emptyList();
    }
}
