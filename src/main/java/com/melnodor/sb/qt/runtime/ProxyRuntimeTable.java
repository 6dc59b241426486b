/*
 * Stands in for a table kept at another path. It looks up the source path through the containing
 * module, checks the found table's schemas and storage method, and forwards reads, writes, cursors
 * and deltas to it. Lookup happens on demand and follows chains of other proxies, with a set of
 * visited proxies so that a chain leading back to itself shuts the proxy down and throws. Schemas,
 * storage method, row factory and tuple handles are fixed at construction, while target, isValid
 * and the forwarding listener change through installTarget, shutdown and cursor registration. Data
 * calls such as insert and delete only assert a resolved target, so a resolving call must come
 * first.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProxyRuntimeTable implements RuntimeTable {
    private final Path path;
    private final Path sourcePath;
    private final Schema hiddenSchema;
    private final Schema visibleSchema;
    private final com.melnodor.sb.runtime.Module containingModule;
    /**
     * Builds both rows and tuple adapters from the visible and hidden schemas, so the proxy can
     * create rows before any target exists.
     */
    private final DataClassTupleFactory rowFactory;
    private final TupleHandle tupleHandle;
    private final TupleHandle oldTupleHandle;
    private final StorageMethod storageMethod;
    /**
     * Null until resolution installs a table, and set back to null on a reference loop or when
     * cursor registration meets an invalid table.
     */
    private RuntimeTable target = null;
    /**
     * Set true only by installTarget and set false by shutdown or a failed safe resolution; it is
     * always read together with a non-null target.
     */
    private boolean isValid;
    /**
     * Copy-on-write, so the forwarding loop iterates a snapshot while listeners are added or
     * removed.
     */
    private final List<TableDeltaListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The single listener this proxy registers on its target; it is created once there is a target
     * and at least one local listener, and dropped when the target changes, the last local
     * listener leaves, or the proxy shuts down.
     */
    private TableDeltaListener myListener = null;

    public ProxyRuntimeTable(Path path, Schema hiddenSchema, Schema visibleSchema, StorageMethod storageMethod, com.melnodor.sb.runtime.Module containingModule, Path sourcePath) {
        // The module is used immediately below for its environment and capture manager, so it
        // cannot be null.
        assert containingModule != null;

        this.path = path;
        this.hiddenSchema = hiddenSchema;
        this.storageMethod = storageMethod;
        this.containingModule = containingModule;
        this.rowFactory = DataClassFactories.getTupleFactory(visibleSchema, hiddenSchema, containingModule.getEnv(), getCaptureManager());
        // The visible schema comes from a tuple built by the factory rather than from the
        // parameter, so getVisibleSchema reports the schema that this proxy's rows actually carry.
        this.visibleSchema = rowFactory.newDataClassTuple().getSchema();
        // Handle names embed both the proxy path and the source path, and the old-row handle adds
        // ":old" so the two stay distinct.
        this.tupleHandle = new TupleHandle("ProxyRuntimeTable:" + path + "->" + sourcePath);
        this.oldTupleHandle = new TupleHandle("ProxyRuntimeTable:" + path + "->" + sourcePath + ":old");
        this.sourcePath = sourcePath;
    }
    
    protected List<TableDeltaListener> getListeners() {
        return this.listeners;
    }
    
    @Override
    public String getDescription() {
        // Descriptive getters do not resolve; without a target they report neutral defaults such
        // as an empty string or false.
        if (target == null)
            return "";
        return target.getDescription();
    }

    @Override
    public boolean isShared() {
        if (target == null)
            return false;
        return target.isShared();
    }

    @Override
    public boolean isDeltaStreamEnabled() {
        if (target == null)
            return false;
        return target.isDeltaStreamEnabled();
    }

    /**
     * @return the data location of the target table, or an empty string without a target
     */
    @Override
    public String getDataLocation() {
        if (target == null)
            return "";
        return target.getDataLocation();
    }                    
    

    @Override
    public StorageMethod getStorageMethod() {
        // This is the proxy's own configured storage method, not the target's, because
        // checkValidTarget compares the two.
        return storageMethod;
    }

    @Override
    public boolean truncateOnStartup() {
        if (target == null)
            return false;
        return target.truncateOnStartup();
    }

    @Override
    public boolean isDataDistributed() {
        if (target == null)
            return false;
        return target.isDataDistributed();
    }

    @Override
    public String getDataDistributionPolicy() {
        if (target == null)
            return "";
        return target.getDataDistributionPolicy();
    }

    @Override
    public String getDataMapperType() {
        if (target == null)
            return "";
        return target.getDataMapperType();
    }

    /**
     * Rejects a candidate that is this proxy itself, whose visible or hidden field lists differ,
     * or that breaks the storage rule.
     */
    void checkValidTarget(RuntimeTable t) throws EvalException {
        if (t == this)
            referenceLoopDetected();

        if (!t.getVisibleSchema().sameFieldsAs(getVisibleSchema()))
            throw new EvalException(Msg.format("Placeholder table {0} with visible schema {1} could not connect to table {2} with schema {3} because of a schema mismatch.", path, getVisibleSchema().toHumanString(), t.getPath(), t.getVisibleSchema().toHumanString()));

        if (!t.getHiddenSchema().sameFieldsAs(getHiddenSchema()))
            throw new EvalException(Msg.format("Placeholder table {0} with hidden schema {1} could not connect to table {2} with schema {3} because of a schema mismatch.", path, getHiddenSchema().toHumanString(), t.getPath(), t.getHiddenSchema().toHumanString()));

        // The rule applies in one direction only: a TRANSACTIONAL_MEMORY proxy needs a
        // TRANSACTIONAL_MEMORY target, but a proxy with any other method may point at a table of
        // any storage method.
        if(getStorageMethod() == StorageMethod.TRANSACTIONAL_MEMORY && t.getStorageMethod() != StorageMethod.TRANSACTIONAL_MEMORY)
            throw new EvalException(Msg.format("Placeholder table {0} with storage type {1} could not connect to table {2} with storage type {3} because of a storage type mismatch.",
                    path,
                    getStorageMethod(),
                    t.getPath(),
                    t.getStorageMethod()));
    }

    private void checkAndResolveTable() throws EvalException {
        // Resolution is skipped when the whole chain already checks out, and each resolution
        // starts with a fresh visited set.
        if (!isTargetValid()) {
            safelyResolveTable(new HashSet<ProxyRuntimeTable>());
        }
    }

    /**
     * For callers that cannot throw: a failure only clears isValid and leaves target as it was,
     * possibly null.
     */
    private void safeCheckAndResolve() {
        try {
            checkAndResolveTable();
        } catch (EvalException e) {
            isValid = false;
        }
    }

    /**
     * Checks for cycles and populates the target cache
     * @param chain The encountered proxy tables.  This is only used for loop
     *          detection, so one could be re-encountered from different paths.
     */
    private synchronized void safelyResolveTable(Set<ProxyRuntimeTable> chain) throws EvalException {
        // A failed add means this proxy was already visited in the current resolution, which is a
        // loop.
        if (!chain.add(this)) referenceLoopDetected();
        
        // resolveAndInstall returns early when the link is already valid, so an existing target is
        // kept and only walked through.
        resolveAndInstall();
        
        // Recursing resolves every proxy down the chain. For A pointing to B and B pointing to A,
        // A installs B, B installs A, then A is reached again, its add fails and the loop is
        // reported.
        if (target instanceof ProxyRuntimeTable)
            ((ProxyRuntimeTable)target).safelyResolveTable(chain);
    }
    
    private void checkTable() throws EvalException {
        // Only an assertion, so callers must already have resolved the target; nothing here looks
        // it up.
        assert isTargetValid() : "Target is " + target;
    }
    
    /**
     * Looks up the table at the source path and installs it as the target.
     */
    private synchronized void resolveAndInstall() throws EvalException {
        // Rechecked while holding this object's lock, so a target that another caller has already
        // installed is kept.
        if (isTargetValid())
            return;

        if (sourcePath == null)
            throw new EvalException(Msg.format("Placeholder table at {0} is not configured with concrete table path.", path));

        RuntimeTable t;
        try {
            t = containingModule.getTableByFullPath(sourcePath);
        } catch (StreamBaseException e) {
            // A lookup failure is rethrown as an EvalException naming both paths, with the
            // original exception as its cause.
            throw new EvalException(Msg.format("Placeholder table {0} points to {1} which cannot be found", path, sourcePath), e);
        }
        // Validation comes before installation, so a mismatched table never becomes the target.
        checkValidTarget(t);

        installTarget(t);
    }

    @Override
    public DataClassBase getPrimary(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        checkTable();
        return target.getPrimary(pkey, queryScope);
    }

    @Override
    public void deleteAll(QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        checkTable();

        target.deleteAll(queryScope);
    }

    @Override
    public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        checkTable();
        target.update(oldValue, newValue);
    }

    @Override
    public void insert(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        checkTable();
        target.insert(oldValue, newValue);
    }

    @Override
    public void notifyDelete(DataClassBase oldValue) throws EvalException {
        checkTable();
        target.notifyDelete(oldValue);
    }

    @Override
    public DataClassBase delete(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        checkTable();
        return target.delete(pkey, queryScope);
    }

    @Override
    public DataClassTupleBase createTupleAdapter() {
        return rowFactory.newDataClassTuple();
    }

    @Override
    public long getTableModifyCount() throws EvalException {
        // Unlike the data calls, these reads resolve the target themselves before forwarding.
        checkAndResolveTable();
        return target.getTableModifyCount();
    }

    @Override
    public Tuple[] unsafeGetRows(int startIndex, int count) {
        try {
            checkAndResolveTable();
        } catch (EvalException e) {
            // function interface doesn't throw EvalException..
            throw new RuntimeException(e);
        }
        return target.unsafeGetRows(startIndex, count);
    }

    @Override
    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        // Unregistering never resolves; without a valid chain it only logs a warning and returns.
        if (isTargetValid())
            target.unregisterModifyCursor(rc);
        else
            Msg.warn("Table {0} unregistered a modify cursor without a valid target", this);
    }

    @Override
    public void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn) throws EvalException {
        if (isTargetValid())
            target.unregisterModifyCursor(rc, dn);
        else
            Msg.warn("Table {0} unregistered a modify cursor without a valid target", this);
        
    }
        
    /**
     * Resolves and registers the cursor, and retries once when registration reports an
     * InvalidTableException; any other EvalException propagates at once.
     */
    private void resolveAndRegister(RuntimeCursor rc, boolean write) throws EvalException {
        InvalidTableException toThrow = null;
        for (int times = 0; times < 2; ++times) {
            try {
                checkAndResolveTable();
                if (write) {
                    target.registerModifyCursor(rc);
                } else {
                    target.registerReadCursor(rc);
                }
            } catch (InvalidTableException e) {
                // Detaches the forwarding listener from the failing table before forgetting it, so
                // that table stops sending deltas into this proxy.
                if (myListener != null && target != null) {
                    target.unregisterTableDeltaListener(myListener);
                    myListener = null;
                }
                // Clearing the target makes isTargetValid false, so the next attempt looks the
                // source path up again.
                target = null;
                toThrow = e;
                continue;
            }
            // Success clears any failure from the first attempt.
            toThrow = null;
            break;
        }
        
        // Reached only when both attempts failed; the last exception is rethrown and target is
        // left null.
        if (toThrow != null) {
            assert target == null;
            throw toThrow;
        }        
    }
    
    @Override
    public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
        resolveAndRegister(rc, true);
    }

    @Override
    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        if (isTargetValid())
            target.unregisterReadCursor(rc);
        else
            Msg.warn("Table {0} unregistered a read cursor without a valid target", this);
    }

    @Override
    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
        resolveAndRegister(rc, false);
    }

    @Override
    public Schema getVisibleSchema() {
        return visibleSchema;
    }

    @Override
    public Schema getHiddenSchema() {
        return hiddenSchema;
    }

    @Override
    public boolean isConcrete() {
        return false;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public com.melnodor.sb.runtime.Module getContainingModule() {
        return containingModule;
    }

    @Override
    public CaptureManager getCaptureManager() {
        return getContainingModule().getCaptureManager();
    }

    @Override
    public boolean isReadOnly() {
        // Resolution is attempted first so that the answer reflects the real table whenever it can
        // be found.
        safeCheckAndResolve();
        if (target == null)
            return true;  // Returning true is safer
            
        return target.isReadOnly();
    }

    @Override
    public RuntimeIndex getIndex(int indexNum) throws EvalException {
        checkAndResolveTable();
        return target.getIndex(indexNum);
    }

    @Override
    public List<? extends RuntimeIndex> getIndexes() {
        safeCheckAndResolve();
        // Callers must handle a null result when no target could be resolved.
        if (target == null)
            return null;  // Can't figure out any better :(

        return target.getIndexes();
    }

    @Override
    public DataClassBase createRow() {
        return rowFactory.newDataClass();
    }

    @Override
    public int size(boolean slowAndAccurate) {
        // A fast count does not resolve, so a proxy that has never been resolved reports 0 even if
        // the source table holds rows.
        if (slowAndAccurate)
            safeCheckAndResolve();

        // The target's own validity is also required, so a shut-down target also yields 0.
        if ((target != null) && (target.isValid())) {
            return target.size(slowAndAccurate);
        }
        
        return 0;
    }

    @Override
    public void flushLogs() throws EvalException {
        safeCheckAndResolve();
        if (target != null)
            target.flushLogs();
    }

    @Override
    public void recycleRow(DataClassBase row) {
        safeCheckAndResolve();
        if (target != null)
            target.recycleRow(row);
    }

    @Override
    public void shutdown() {
        // Clearing isValid makes isValid() return false even though the target reference is kept.
        this.isValid = false;

        if (myListener != null) {
            target.unregisterTableDeltaListener(myListener);
            myListener = null;
        }
    }

    @Override
    public synchronized void registerTableDeltaListener(TableDeltaListener listener) {
        // Resolves first so that the forwarding listener can attach at once; if resolution fails,
        // the listener is still stored and attached later by installTarget.
        safeCheckAndResolve();
        this.listeners.add(listener);
        updateTableDeltaListener();
    }

    private void updateTableDeltaListener() {
        // Creates at most one forwarding listener per target, whatever the number of local
        // listeners.
        if (myListener == null && this.listeners.size() > 0 && this.target != null) {
            myListener = createTableDeltaListener();
            target.registerTableDeltaListener(myListener);
        }
    }

    protected TableDeltaListener createTableDeltaListener() {
        return new TableDeltaListener() {

            @Override
            public void notifyTableDelta(RuntimeTable table, DeltaStreamOperation operation, DataClassBase oldValue, DataClassBase newValue) throws EvalException {
                // Each delta from the target goes to every local listener in list order; an
                // EvalException from one propagates and skips those after it.
                for (TableDeltaListener l : listeners)
                    l.notifyTableDelta(table, operation, oldValue, newValue);
            }
        };
    }

    @Override
    public synchronized void unregisterTableDeltaListener(TableDeltaListener listener) {
        listeners.remove(listener);
        // The target is detached only when the last local listener is removed.
        if (listeners.size() == 0 && myListener != null) {
            target.unregisterTableDeltaListener(myListener);
            myListener = null;
        }
    }

    @Override
    public String toString() {
        return Msg.format("proxy: {0} to {1}", getPath(), Util.toString(target));
    }
    
    protected synchronized void installTarget(RuntimeTable target) throws EvalException {
        assert target != null;

        Msg.debug("installing {0} in {1}", target.getPath(), getPath());

        // Moves the forwarding listener: it is detached from the old target here and reattached to
        // the new one by updateTableDeltaListener.
        if (myListener != null) {
            if (this.target != null) {
                this.target.unregisterTableDeltaListener(myListener);
            }
            myListener = null;
        }

        // An assertion of exact schema equality, stricter than the field comparison in
        // checkValidTarget.
        assertCompatibleSchemas(target);
        this.target = target;
        this.isValid = true;

        updateTableDeltaListener();
    }

    public void assertCompatibleSchemas(RuntimeTable target) {
        assert this.getVisibleSchema().equals(target.getVisibleSchema());
    }

    public RuntimeTable getTarget() {
        return target;
    }

    @Override
    public PlannableTable getPlannableTable() throws StreamBaseException {
        safeCheckAndResolve();
        // isValid() also walks the chain, so a loop or an invalid link anywhere makes planning
        // fail.
        if (isValid()) {
            // Wraps the proxy itself rather than the target, so planned queries keep going through
            // this proxy.
            return new RuntimePlannableTable(this);
        } else {
            throw new StreamBaseException(Msg.format("Table {0} is not connected to a concrete table and cannot plan queries.", getPath()));
        }
    }
    
    @Override
    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }
    
    @Override
    public TupleHandle getOldTupleHandle() {
        return oldTupleHandle;
    }
    
    @Override
    public void loadInitialData(Reader reader, QueryTypecheckInfo.PreloadFormat format, QueryTypecheckInfo.PreloadHeaderHandling headerHandling) throws StreamBaseException {
        // Always throws.
        throw new UnsupportedOperationException("Initial data loading not supported by proxy tables");
    }
 
    private boolean isTargetValid() throws EvalException {
        if (target == null) 
            return false;
        
        // Unlike isValid(), this lets a loop EvalException propagate to the caller.
        return loopDetectingIsValid(new HashSet<ProxyRuntimeTable>());
    }
    
    @Override
    public boolean isValid() { 
        // Same walk, but a detected loop becomes false; its side effects of shutting down and
        // clearing the target still happen.
        if (!isValid || target == null)
            return false;
        
        try {
            return loopDetectingIsValid(new HashSet<ProxyRuntimeTable>());
        } catch (EvalException e) {
            return false;
        }
    }
    
    /**
     * Walks the chain: every proxy on it must be valid with a target, and the answer at the end
     * comes from the last, non-proxy table's isValid.
     */
    private boolean loopDetectingIsValid(HashSet<ProxyRuntimeTable> set) throws EvalException {
        if (!set.add(this)) 
            referenceLoopDetected();

        if (!isValid || target == null)
            return false;
        
        if (target instanceof ProxyRuntimeTable)
            return ((ProxyRuntimeTable)target).loopDetectingIsValid(set);
        else
            return target.isValid();
    }
    
    private void referenceLoopDetected() throws EvalException {
        // shutdown runs while target is still set so that it can detach the forwarding listener;
        // only then is target cleared.
        shutdown();
        target = null;
        throw new EvalException(Msg.format("ProxyTable {0} attempting to create a reference loop.", getPath()));
    }

    @Override
    public ReadTransaction openReadTransaction() {
        // Only an assertion; the caller must ensure the chain is valid.
        assert isValid();
        return target.openReadTransaction();
    }

    @Override
    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        // Cursor creation resolves through getIndex and delegates to the target's index.
        return getIndex(indexNum).createEqualityCursor(queryScope);
    }

    @Override
    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return getIndex(indexNum).createInCursor(queryScope);
    }

    @Override
    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return getIndex(indexNum).createRangeCursor(dir, queryScope);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return getIndex(indexNum).createAllRowsCursor(dir, queryScope);
    }
}
