/*
 * Single callback through which a table reports each change, giving the table, the operation and
 * the old and new rows; an implementation may fail with EvalException.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Hears every change made to a table. INSERT has no old value, DELETE no new value; a DELETE with
 * no old value stands for the removal of every row.
 */
public interface TableDeltaListener {
    void notifyTableDelta(RuntimeTable table, DeltaStreamOperation operation,
                          DataClassBase oldValue, DataClassBase newValue) throws EvalException;
}
