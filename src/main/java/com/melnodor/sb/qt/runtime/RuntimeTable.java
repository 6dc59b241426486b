/*
 * Declares the runtime table contract: schemas, storage settings, indexes and cursors, row
 * creation, data changes, delta listeners and planning. ProxyRuntimeTable implements it by
 * forwarding to a resolved target, and RuntimePreparedQuery runs its loops against it.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.Reader;
import java.util.List;

/**
 * A table at runtime: its schemas, indexes, rows, cursors and delta listeners.
 */
public interface RuntimeTable {
    
    /**
     * ProxyRuntimeTable answers this by walking its chain of proxies down to a non-proxy table.
     */
    public boolean isValid();
    public TupleHandle getTupleHandle();
    public TupleHandle getOldTupleHandle();

    public Schema getVisibleSchema();

    public Schema getHiddenSchema();

    /**
     * ProxyRuntimeTable returns false here.
     */
    public boolean isConcrete();

    public Path getPath();

    public com.melnodor.sb.runtime.Module getContainingModule();

    public boolean isReadOnly();

    public String getDescription();

    public boolean isShared();

    public boolean isDeltaStreamEnabled();

    public String getDataLocation();
    
    /**
     * Compared by ProxyRuntimeTable when choosing a target, which rejects a
     * non-TRANSACTIONAL_MEMORY table for a TRANSACTIONAL_MEMORY proxy.
     */
    public StorageMethod getStorageMethod();

    public boolean truncateOnStartup();

    public boolean isDataDistributed();
    public String getDataDistributionPolicy();
    public String getDataMapperType();

    /**
     * ProxyRuntimeTable may return null when it has no target, so callers must check.
     */
    public List<? extends RuntimeIndex> getIndexes();

    public RuntimeIndex getIndex(int indexNum) throws EvalException;

    public DataClassBase createRow();

    public DataClassTupleBase createTupleAdapter();

    public void recycleRow(DataClassBase row);

    /**
     * With false, ProxyRuntimeTable does not resolve and returns 0 when it has no valid target.
     */
    public int size(boolean slowAndAccurate);

    /**
     * ProxyRuntimeTable resolves its target during registration and retries once on an
     * InvalidTableException.
     */
    public void registerReadCursor(RuntimeCursor cursor) throws EvalException;

    public void unregisterReadCursor(RuntimeCursor cursor) throws EvalException;

    public void registerModifyCursor(RuntimeCursor cursor) throws EvalException;

    public void unregisterModifyCursor(RuntimeCursor cursor) throws EvalException;

    public void unregisterModifyCursor(RuntimeCursor cursor, DeadlockNode dn) throws EvalException;

    public DataClassBase getPrimary(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;

    public DataClassBase delete(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;

    public void deleteAll(QueryTypecheckInfo.QueryScope queryScope) throws EvalException;

    public void update(DataClassBase oldRow, DataClassBase newRow) throws EvalException;

    /**
     * Takes both an old and a new row, like update.
     */
    public void insert(DataClassBase oldRow, DataClassBase newRow) throws EvalException;

    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;
    
    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;

    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;

    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;

    /**
     * ProxyRuntimeTable relays deltas to all local listeners through one listener of its own on
     * the target.
     */
    public void registerTableDeltaListener(TableDeltaListener listener);

    public void unregisterTableDeltaListener(TableDeltaListener listener);

    public void notifyDelete(DataClassBase row) throws EvalException;

    public CaptureManager getCaptureManager();

    public long getTableModifyCount() throws EvalException;

    public void flushLogs() throws EvalException;

    public void shutdown();

    /**
     * Declares no checked exception, so ProxyRuntimeTable wraps resolution failures in a
     * RuntimeException.
     */
    public Tuple[] unsafeGetRows(int startIndex, int count);

    /**
     * ProxyRuntimeTable always throws UnsupportedOperationException here.
     */
    public void loadInitialData(Reader reader, QueryTypecheckInfo.PreloadFormat format, QueryTypecheckInfo.PreloadHeaderHandling headerHandling) throws StreamBaseException;

    /**
     * Declares no checked exception; ProxyRuntimeTable only asserts validity before forwarding.
     */
    public ReadTransaction openReadTransaction();

    /**
     * An exception thrown when a table is not a valid target
     */
    public static class InvalidTableException extends EvalException {
        /**
         * Fixed serialization identifier for this exception class.
         */
        private static final long serialVersionUID = -3280851032474718493L;

        /**
         * The message names the path at which no valid table was found.
         */
        public InvalidTableException(Path path) {
            super(Msg.format("No valid table found at path {0}", path));
        }
    }

    /**
     * Turns this table into a PlannableTable that queries can be planned against.
     */
    public PlannableTable getPlannableTable() throws StreamBaseException;
    
}
