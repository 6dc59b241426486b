/*
 * Works in two modes: until materializeImpl runs, next and deleteCurrent go straight to the child;
 * after it, the child's remaining rows sit in a deque and are served from there. current keeps the
 * last row returned, so that deleteCurrent can still find it in copy mode. reset returns the
 * cursor to pass-through mode.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.ArrayDeque;

/**
 * Passes the rows of its child through until it is materialized; then it copies the child's
 * remaining rows and returns them from the copy, so the table may change meanwhile.
 */
public class MaterializableCursor extends ChainingCursor {

    /** The rows still to return once materialized; null before. */
    private ArrayDeque<DataClassBase> rows;
    /**
     * The last row next returned; null after the end, after clearCursor or reset.
     */
    private DataClassBase current;

    public MaterializableCursor(RuntimeCursor rc) {
        super(rc);
    }

    @Override
    public DataClassBase next() throws EvalException {
        // Once the deque is empty poll returns null, which ends the rows as the child itself
        // would.
        current = rows != null ? rows.poll() : super.next();
        return current;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        current = rows != null ? rows.poll() : super.next(slotIndices);
        return current;
    }

    @Override
    public boolean materializeImpl() {
        // Only the first call copies; later calls return true without reading the child.
        if (rows == null) {
            ArrayDeque<DataClassBase> copy = new ArrayDeque<DataClassBase>();
            try {
                DataClassBase row;
                while ((row = getChild().next()) != null) {
                    copy.add(row);
                }
            } catch (EvalException e) {
                // materializeImpl cannot throw EvalException, so it is wrapped; rows stays null,
                // so the cursor stays in pass-through mode.
                throw new StreamBaseRuntimeException(e);
            }
            rows = copy;
        }
        return true;
    }

    @Override
    public void deleteCurrent() throws EvalException {
        if (rows == null) {
            super.deleteCurrent();
        } else if (current != null) {
            deleteByKeyFromTable(current, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        rows = null;
        current = null;
    }

    @Override
    public void clearCursor() throws EvalException {
        super.clearCursor();
        // Emptying the copy keeps copy mode on, so later calls to next return null instead of
        // reading the child.
        if (rows != null) {
            rows.clear();
        }
        current = null;
    }
}
