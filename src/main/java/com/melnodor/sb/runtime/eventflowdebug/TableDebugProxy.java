/*
 * Wraps one of a module's tables, looked up by name with the NEST capture strategy, so a debugger
 * can read its row count, visible schema and rows. The whole-table and single-row reads both go
 * through the range read.
 */
package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.exceptions.EvalException;

// Debugger runtime helper class.
public class TableDebugProxy {
    private final RuntimeTable fRuntimeTable;

    /**
     * A failed lookup is rethrown unchecked, so a constructed proxy is always bound to a table.
     */
    public TableDebugProxy(com.melnodor.sb.runtime.Module module, String tableName) {
        try {
            fRuntimeTable = module.getTable(tableName, CaptureTransformStrategy.NEST);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        }
    }

    public int getSize() {
        return fRuntimeTable.size(true);
    }

    public Schema getSchema() {
        return fRuntimeTable.getVisibleSchema();
    }

    public Tuple[] getRangeOfRows(int start, int length) throws EvalException {
        return fRuntimeTable.unsafeGetRows(start, length);
    }

    public Tuple[] getRows() throws EvalException {
        return getRangeOfRows(0, getSize());
    }

    public Tuple getRow(int offset) throws EvalException {
        // Reads a one-row range and returns its only element.
        return getRangeOfRows(offset, 1)[0];
    }

}
