/*
 * Base for cursors that read rows of a DTM table from shared memory. A subclass only supplies the
 * managed-object iterator; this class builds it on the first next call, copies each object into a
 * fresh data-class row and remembers that row so deleteCurrent can remove it. reset drops the
 * iterator and the row, so the next call after reset builds a new iterator and scans from the
 * start, while clearCursor drops only the remembered row.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.Iterator;
import java.util.Set;

public abstract class DTMCursor extends RuntimeCursor
{
    /**
     * Null until the first next call and again after reset; a null iterator, including one a
     * subclass returned for an empty index, yields no rows.
     */
    private Iterator<ManagedObject> m_iter;
    private final QueryScope m_queryScope;
    /**
     * The last row returned, which is a copy rather than the shared-memory object; deleteCurrent
     * deletes through the table using its values.
     */
    private DataClassBase m_row;
    private final DTMTable m_table;
    private final DTMIndex m_index;

    protected abstract Iterator<ManagedObject> createManagedObjectIterator();

    public DTMCursor(DTMTable table, DTMIndex index, QueryScope queryScope)
    {
        super();
        m_table = table;
        m_index = index;
        m_iter = null;
        m_row = null;
        m_queryScope = queryScope;
    }

    protected DTMIndex getIndex() {
        return m_index;
    }

    protected DTMTable getTable() {
        return m_table;
    }

    protected QueryScope getQueryScope() {
        return m_queryScope;
    }

    @Override
    public RuntimeTableImpl<?> getConcreteRuntimeTable() {
        return m_table;
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        m_iter = null;
        m_row = null;
    }

    @Override
    public int[] translateToIndices(Set<String> requiredFields) {
        return m_table.computeIndices(requiredFields);
    }

    @Override
    public DataClassBase next() throws EvalException {
        // Building the iterator here rather than in the constructor lets setup calls made after
        // construction, such as setting a key, take effect before the scan starts.
        if (m_iter == null) {
            m_iter = createManagedObjectIterator();
        }
        m_row = getObject(ALL_INDICES);
        return m_row;
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException {
        if (m_iter == null) {
            m_iter = createManagedObjectIterator();
        }
        // slotIndices limits which fields copyFromSharedMemory fills; translateToIndices builds
        // such an array from field names.
        m_row = getObject(slotIndices);
        return m_row;
    }

    @Override
    public void deleteCurrent() throws EvalException {
        // Deletes only on the local node; when no row has been read, or the last next call found
        // the iterator exhausted, nothing happens.
        if (m_row != null) {
            m_table.deleteImpl(m_row, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }
    }

    @Override
    public void clearCursor() throws EvalException {
        m_row = null;
        super.clearCursor();
    }

    @Override
    public boolean hasTransientResults() {
        return false;
    }

    @Override
    public void refreshRow(DataClassBase row) {
        m_table.refreshRow(row);
    }

    private DataClassBase getObject(int[] slotIndices) {
        DataClassBase row = null;
        // Returns null both when the iterator was never built and when it is exhausted, which ends
        // the scan for the caller.
        if (m_iter != null && m_iter.hasNext()) {
            row = m_table.createDataClass();
            ManagedObject obj = m_iter.next();
            m_table.copyFromSharedMemory(ManagedObject.getObjectReference(obj), row, slotIndices);
        }
        return row;
    }

    @Override
    public void register(ReadTransaction rtxn) {
        // These cursors take no read transaction; anything but null trips the assertion when
        // assertions are enabled.
        assert(rtxn == null);
    }

    @Override
    public String toString() {
        return "DTMCursor [m_iter=" + m_iter + ", m_queryScope=" + m_queryScope + ", m_row=" + m_row
            + ", m_table=" + m_table.getPath() + ", m_index=" + m_index + "] ->"
            + super.toString();
    }
}
