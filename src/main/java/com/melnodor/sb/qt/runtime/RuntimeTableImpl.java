/*
 * Base for tables that own their indexes and a materialization manager, and that pass each row
 * operation to abstract *Impl methods supplied by subclasses. The public mutators (insert, update,
 * delete, deleteAll) assert the table is locked, call the subclass implementation, then send a
 * delta to each registered TableDeltaListener. Cursor registration goes through the
 * materialization manager before the subclass hooks run. Read cursors are bound to a read
 * transaction, while modify cursors raise the modify count. Initial CSV, TSV or JSON data becomes
 * tuples, which are copied into rows through a tuple adapter and inserted while a lock cursor is
 * held. Shutdown takes the same kind of lock around manager shutdown and subclass cleanup.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadFormat;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadHeaderHandling;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSV.FormatInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class for PEG data structures that implement
 * {@link RuntimeTable}.
 */
public abstract class RuntimeTableImpl<IndexT extends RuntimeIndex>
        implements RuntimeTable {

    /** Module in which this table is instantiated. */
    private final Module containingModule;

    /** Path at which this table is instantiated. */
    private final Path path;

    /** The schema of the tuples that we're actually storing. */
    private final Schema hiddenSchema;

    /** The schema that applications will see. */
    private final Schema visibleSchema;

    /**
     * Handle labelled "RuntimeTable:" plus the path; the handle below uses the same label with
     * ":old" appended and is returned by getOldTupleHandle.
     */
    private final TupleHandle tupleHandle;

    private final TupleHandle oldTupleHandle;

    /**
     * Fixed at construction and reported by isReadOnly.
     */
    private final boolean readOnly;

    /** The MaterializationManager that keeps track of cursors over this
     * table. */
    private final MaterializationManager matMan;

    /**
     * Built from the visible and hidden schemas. It supplies both the row objects from createRow
     * and the adapters from createTupleAdapter, and the schema of its adapter becomes
     * visibleSchema.
     */
    private final DataClassTupleFactory rowFactory;

    private final StorageMethod storageMethod;

    /**
     * These configuration values are stored by the constructor and returned unchanged by their
     * getters.
     */
    private final boolean truncateOnStartUp;
    private final String description;
    private final boolean isShared;
    private final String dataLocation;
    private final boolean isDataDistributed;
    private final String dataDistributionPolicy;

    private final String dataMapperType;

    /**
     * Raised by one each time a modify cursor is registered, including the lock cursors used by
     * readData and shutdown; subclasses may also overwrite it through setTableModifyCount.
     */
    private long modifyCount;

    /**
     * True iff the listeners list is non-empty.  We need this separate flag 
     * because
     * {@link #sendTableDelta(DeltaStreamOperation, DataClassBase, DataClassBase)}
     * is called many times but the contents of the list change rarely.  This
     * field enables it to return 
     * immediately without consulting a {@link List} if
     * no listeners are registered.
     */
    private volatile boolean anyListeners = false;

    /**
     * A copy-on-write list lets sendTableDelta iterate over a snapshot while listeners are being
     * added or removed; add and remove are synchronized together with the anyListeners flag.
     */
    private final List<TableDeltaListener> listeners =
            new CopyOnWriteArrayList<TableDeltaListener>();

    /**
     * Filled by subclasses; the list position is the indexNum used by getIndex and the cursor
     * factories, and position 0 is treated as the unique primary index.
     */
    protected ArrayList<IndexT> indexes = new ArrayList<IndexT>();

    /**
     * Asserts non-null arguments only when assertions are enabled, and throws
     * IllegalArgumentException when the visible schema is not a subset of the hidden one.
     * containingModule must be assigned before the row factory is built, because getCaptureManager
     * reads it through getContainingModule.
     */
    public RuntimeTableImpl(Module containingModule, Path path,
                            StorageMethod storageMethod, Schema hiddenSchema,
                            Schema visibleSchema, boolean truncateOnStartUp,
                            String description, boolean isShared, String dataLocation,
                            boolean isDataDistributed,
                            String dataDistributionPolicy, String dataMapperType,
                            boolean readOnly) {
        assert containingModule != null;
        assert path != null;
        assert description != null;
        assert dataLocation != null;
        assert dataDistributionPolicy != null;
        assert dataMapperType != null;

        this.containingModule = containingModule;
        this.path = path;
        this.storageMethod = storageMethod;
        this.truncateOnStartUp = truncateOnStartUp;
        this.description = description;
        this.isShared = isShared;
        this.dataLocation = dataLocation;
        this.isDataDistributed = isDataDistributed;
        this.dataDistributionPolicy = dataDistributionPolicy;
        this.dataMapperType = dataMapperType;

        this.hiddenSchema = hiddenSchema;
        this.tupleHandle = new TupleHandle("RuntimeTable:"+path.toString());
        this.oldTupleHandle = new TupleHandle("RuntimeTable:"+path.toString()+":old");
        if (!visibleSchema.isSubsetOf(hiddenSchema)) {
            throw new IllegalArgumentException(Msg.format("Visible Schema {0} "
                    + "must be a subset of hidden schema {1}",
                    visibleSchema.toHumanString(), hiddenSchema.toHumanString()));
        }
        this.readOnly = readOnly;
        this.modifyCount = 0;

        // The factory also receives the module's environment, and getCaptureManager depends on
        // containingModule, which is already assigned above.
        this.rowFactory =
                DataClassFactories.getTupleFactory(visibleSchema, hiddenSchema,
                        containingModule.getEnv(), getCaptureManager());

        // Get the schema that matches the DataClass created by the factory
        // above - this schema may have fields with different types
        // than the schema passed in
        this.visibleSchema = rowFactory.newDataClassTuple().getSchema();

        // matManImpl is called from this base constructor, so any subclass fields that the
        // subclass constructor sets are still unset when it runs.
        this.matMan = matManImpl();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isShared() {
        return isShared;
    }

    /**
     * True from the first listener registration until unregistration empties the list.
     */
    @Override
	public boolean isDeltaStreamEnabled() {
		return anyListeners;
	}

    @Override
    public String getDataLocation() {
        return dataLocation;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    @Override
    public boolean truncateOnStartup() {
        return truncateOnStartUp;
    }

    @Override
    public boolean isDataDistributed() {
        return isDataDistributed;
    }

    @Override
    public String getDataDistributionPolicy() {
        return dataDistributionPolicy;
    }

    @Override
    public String getDataMapperType() {
        return dataMapperType;
    }

    // Override in subclasses to return the correct materialization
    // manager implementation
    protected abstract MaterializationManager matManImpl();

    /**
     * indexNum is a position in the indexes list; ArrayList.get throws IndexOutOfBoundsException
     * when it is out of range.
     */
    @Override
    public RuntimeIndex getIndex(int indexNum) {
        return indexes.get(indexNum);
    }

    /**
     * The cast throws ClassCastException if the index at position 0 is not a UniqueRuntimeIndex.
     */
    protected UniqueRuntimeIndex getPrimaryIndex(){
        return (UniqueRuntimeIndex) getIndex(0);
    }

    @Override
    public List<? extends RuntimeIndex> getIndexes() {
        // Returns the live list rather than a copy.
        return indexes;
    }

    @Override
    public PlannableTable getPlannableTable() {
        // Builds a new wrapper on each call.
        return new RuntimePlannableTable(this);
    }

    @Override
    public final boolean isValid() {
        return matMan.isValid();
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
    public final Module getContainingModule() {
        return containingModule;
    }

    @Override
    public CaptureManager getCaptureManager(){
        return getContainingModule().getCaptureManager();
    }

    @Override
    public final Path getPath() {
        return path;
    }

    @Override
    public boolean isConcrete() {
        return true;
    }

    @Override
    public final boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public final Schema getHiddenSchema() {
        return hiddenSchema;
    }

    @Override
    public final Schema getVisibleSchema() {
        return visibleSchema;
    }

    /**
     * The cursor is reset first, then registered with the materialization manager, then passed to
     * the subclass hook, and finally bound to the transaction that openReadTransaction returns.
     */
    @Override
    public final void registerReadCursor(RuntimeCursor rc)
            throws EvalException {
        rc.reset();
        matMan.registerReadCursor(rc);
        registerReadCursorImpl(rc);
        rc.register(openReadTransaction());
    }

    protected void registerReadCursorImpl(RuntimeCursor rc){
        // Default implementation: do nothing.
    }

    /**
     * Runs in the reverse order of registration: the subclass hook first, then the materialization
     * manager.
     */
    @Override
    public final void unregisterReadCursor(RuntimeCursor rc)
                     throws EvalException{
        unregisterReadCursorImpl(rc);
        matMan.unregisterReadCursor(rc);
    }

    protected void unregisterReadCursorImpl(RuntimeCursor rc){
        // Default implementation: do nothing.
    }

    /**
     * The modify count rises before the cursor is registered, so it also rises when registration
     * later throws. Modify cursors are bound to a null transaction, unlike read cursors.
     */
    @Override
    public final void registerModifyCursor(RuntimeCursor rc)
            throws EvalException {
    	incrementTableModifyCount();
        rc.reset();
        matMan.registerModifyCursor(rc);
        registerModifyCursorImpl(rc);
        rc.register(null);
    }

    protected void registerModifyCursorImpl(RuntimeCursor rc){
        // Default implementation: do nothing.
    }

    /**
     * Uses the DeadlockNode of the calling thread.
     */
    @Override
    public final void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        unregisterModifyCursor(rc, DeadlockNode.getCurrentNode());
    }

    @Override
    public final void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn)
            throws EvalException {
        unregisterModifyCursorImpl(rc, dn);
        matMan.unregisterModifyCursor(rc);
    }

    protected void unregisterModifyCursorImpl(RuntimeCursor rc, DeadlockNode dn){
        // Default implementation: do nothing.
    }

    @Override
    public final long getTableModifyCount() {
        return modifyCount;
    }
    
    protected final void setTableModifyCount(long modCount) {
    	this.modifyCount = modCount;
    }
    
    protected final void incrementTableModifyCount() {
    	++modifyCount;
    }
    
    public abstract DataClassBase getPrimaryImpl(DataClassBase pkey, QueryScope queryScope)
        throws EvalException;

    public abstract void insertImpl(DataClassBase newValue) throws EvalException;

    public abstract DataClassBase deleteImpl(DataClassBase pkey, QueryScope queryScope) throws EvalException;

    public abstract void deleteAllImpl(QueryScope queryScope) throws EvalException;

    /**
     * The flag check skips the loop when nothing is registered. An EvalException thrown by a
     * listener propagates out of the loop, so the listeners after it get no notification for this
     * change.
     */
    protected void sendTableDelta(DeltaStreamOperation operation, DataClassBase oldValue,
            DataClassBase newValue) throws EvalException {
        if(anyListeners){
            for(TableDeltaListener listener : listeners){
                listener.notifyTableDelta(this, operation, oldValue, newValue);
            }
        }
    }

    /**
     * CopyOnWriteArrayList.add keeps duplicates, so a listener registered twice is notified twice
     * per change until it is unregistered twice.
     */
    @Override
	public synchronized void registerTableDeltaListener(TableDeltaListener listener) {
		anyListeners = true;
		listeners.add(listener);
	}

    /**
     * remove drops one occurrence; the flag is cleared only when the list ends up empty.
     */
    @Override
	public synchronized void unregisterTableDeltaListener(TableDeltaListener listener) {
		listeners.remove(listener);
		if (listeners.size() == 0) {
			anyListeners = false;
		}
	}

    @Override
    public final DataClassBase createRow () {
        return rowFactory.newDataClass();
    }

    public abstract void fillHiddenFields(DataClassBase row) throws EvalException;

    @Override
    public void recycleRow(DataClassBase row){
        // Default implementation: do nothing;
    }

    @Override
    public final DataClassTupleBase createTupleAdapter() {
        return rowFactory.newDataClassTuple();
    }

    /**
     * A DELETE delta is sent only when deleteImpl returns a row; a null result means nothing was
     * removed, so no delta is sent and null is returned.
     */
    @Override
    public final DataClassBase delete(DataClassBase pkey, QueryScope queryScope) throws EvalException {
        assert isLocked() : this;
        final DataClassBase row = deleteImpl(pkey, queryScope);
        if (row != null) {
            notifyDelete(row);
        }
        return row;
    }

    @Override
    public final void notifyDelete(DataClassBase oldValue) throws EvalException {
        sendTableDelta(DeltaStreamOperation.DELETE, oldValue, null);
    }

    private void notifyInsert(DataClassBase newValue) throws EvalException {
        sendTableDelta(DeltaStreamOperation.INSERT, null, newValue);
    }

    protected void notifyUpdate(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
		sendTableDelta(DeltaStreamOperation.UPDATE, oldValue, newValue);
	}

    /**
     * A non-null oldValue turns this into update(oldValue, newValue); otherwise the row is
     * inserted and one INSERT delta is sent.
     */
    @Override
    public final void insert(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        assert isLocked() : this;
        if (oldValue != null) {
            update(oldValue, newValue);
            return;
        }
        insertImpl(newValue);
        notifyInsert(newValue);
    }

    /**
     * The old row is removed with scope LOCAL_NODE whatever the caller's scope, then the new row
     * is inserted. Listeners get one UPDATE delta rather than a DELETE followed by an INSERT.
     */
    @Override
    public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        assert isLocked() : this;
        deleteImpl(oldValue, QueryScope.LOCAL_NODE);
        insertImpl(newValue);
        notifyUpdate(oldValue, newValue);
    }

    @Override
    public abstract void flushLogs() throws EvalException;

    /**
     * Listeners receive one DELETE delta with a null old value, and they receive it before the
     * rows are removed rather than one delta per row.
     */
    @Override
    public final void deleteAll(QueryScope queryScope) throws EvalException {
        assert isLocked() : this;
        notifyDelete(null);
        deleteAllImpl(queryScope);
    }

    @Override
    public final DataClassBase getPrimary(DataClassBase pkey, QueryScope queryScope) throws EvalException {
        return getPrimaryImpl(pkey, queryScope);
    }

    @Override
    public String toString() {
        return Msg.format("{0}({1})", path, matMan);
    }

    /**
     * The lock cursor is registered as a modify cursor, which also raises the modify count.
     * Failures to lock, to unregister or to clean up are logged, not rethrown. matMan.shutdown
     * runs even if locking failed, and the finally block unregisters the lock in every case.
     */
    @Override
    public final void shutdown() {
        RuntimeCursor lock = SynchronizedMaterializationManager.createLockCursor();
        try {
            try {
                this.registerModifyCursor(lock);
            } catch (EvalException e){
                _LOGGER.warn("Exception on shutdown lock for table {}: {}",
                             this.path, e);
            }
            matMan.shutdown();
            try {
                shutdownCleanup();
            } catch (EvalException e){
                _LOGGER.warn("Exception during shutdown cleanup for table {}: {}",
                             this.path, e);
            }
        } finally {
            try {
                unregisterModifyCursor(lock);
            } catch (EvalException e) {
                _LOGGER.warn("Exception on shutdown lock for table {}: {}",
                             this.path, e);
            }
        }
    }

    /**
     * Subclass hook run by shutdown while the lock cursor is held and after the materialization
     * manager has shut down.
     */
    public abstract void shutdownCleanup() throws EvalException;

    /**
     * Loads initial data into this table.  Handles CSV, TSV and JSON,
     * according to preloadFormat.
     */
    @Override
    public void loadInitialData(Reader reader, PreloadFormat preloadFormat,
                                PreloadHeaderHandling preloadHeaderHandling) throws StreamBaseException {
        // The switch has no default case, so any other format value loads nothing and raises no
        // error.
        switch (preloadFormat){
            case CSV:
                readDelimitedInitialData(reader, CSV.DEFAULT_FORMAT, preloadHeaderHandling);
                break;
            case TSV:
                readDelimitedInitialData(reader, CSV.TAB_FORMAT_INFO, preloadHeaderHandling);
                break;
            case JSON:
                readJsonInitialData(reader);
                break;
        }
    }

    /**
     * True when the storage method uses transactional memory, when the current thread holds the
     * lock of the module's parallel root, or when the materialization manager has a write cursor.
     * It is checked only in assert statements.
     */
    protected boolean isLocked() {
    	return matMan.table.getStorageMethod().isTransactionalMemory() // locked by transaction manager
                || containingModule.getParallelRoot().getLock().isHeldByCurrentThread() // module locked
                || (matMan.getWriteCursor() != null); // We have a write cursor.
    }

    private static final Logger _LOGGER =
        LoggerFactory.getLogger(RuntimeTableImpl.class);

    /**
     * Pull interface that lets readData consume either delimited lines or parsed JSON one tuple at
     * a time; a null result ends loading.
     */
    private interface ReadTuple {
        /**
         * Gets next tuple to load into table.  May throw IOException
         * if the problem is in reading from the source, and StreamBaseException
         * if the problem is in creating the tuple.
         * @return The next StreamBase tuple to load, or null if end of stream.
         */
        Tuple getNextTuple() throws IOException, StreamBaseException;
    }

    /**
     * With IGNORE the first line is read and discarded; with any other header handling the first
     * line is parsed as data. An IOException during that skip is wrapped in StreamBaseException.
     */
    private void readDelimitedInitialData(Reader reader, FormatInfo formatInfo,
                                          PreloadHeaderHandling preloadHeaderHandling)
            throws StreamBaseException {
        final BufferedReader r = new BufferedReader(reader);

        if (PreloadHeaderHandling.IGNORE == preloadHeaderHandling){
            try {
                r.readLine();
            } catch (IOException e){
                throw new StreamBaseException(e);
            }
        }

        ReadTuple readTuple = new ReadTuple(){
            public Tuple getNextTuple() throws IOException, StreamBaseException {
                Tuple ret = null;
                String line;
                // Lines for which readCSVLine returns no tokens are skipped, and reading goes on
                // until a tuple is built or the input ends.
                while ((ret == null) && ((line = r.readLine()) != null)) {
                    String[] tok = CSV.readCSVLine(line, formatInfo);
                    if (tok.length > 0) {
                        // Every token is handed to the visible schema, which turns the strings
                        // into field values using the same format info.
                        ret = getVisibleSchema().createTuple(tok, 0, tok.length, formatInfo);
                    }
                }
                return ret;
            }
        };

        readData(readTuple);
    }

    /**
     * The whole reader is read into memory, adjusted by fixupInitJson and parsed against the
     * visible schema before any row is inserted; the iterator then serves the parsed tuples in
     * order.
     */
    private void readJsonInitialData(Reader reader)
            throws StreamBaseException {
        try {
            StringBuilder sb = Util.readStream(reader);
            String json = ConcreteQueryTable.fixupInitJson(sb.toString());
            List<?> tuples = TupleJSONUtil.getTuplesFromJSON(getVisibleSchema(), json);
            final Iterator<?> tupleIter = tuples.iterator();

            ReadTuple readTuple = new ReadTuple(){
                public Tuple getNextTuple() {
                    if (tupleIter.hasNext()) {
                        return (Tuple) tupleIter.next();
                    } else {
                        return null;
                    }
                }
            };

            readData(readTuple);
        } catch (IOException e){
            throw new StreamBaseException(e);
        }
    }

    /**
     * Each visible-schema tuple is copied into a fresh row through one reused adapter, then
     * inserted with insert(null, row), so every row sends an INSERT delta to listeners. Rows
     * inserted before a failure stay in the table, and the lock cursor is unregistered in the
     * finally block.
     */
    private void readData(ReadTuple readTuple) throws StreamBaseException {

        DataClassTupleBase rowAdapter = createTupleAdapter();
        TupleCopier tc = new TupleCopier(getVisibleSchema(),
                rowAdapter.getSchema(), true);

        final RuntimeCursor lockCursor = SynchronizedMaterializationManager.createLockCursor();
        // Registered before the try, so if registration throws there is nothing to unregister.
        registerModifyCursor(lockCursor);
        try {
            Tuple tuple;
            while ((tuple = readTuple.getNextTuple()) != null) {
                DataClassBase row = createRow();
                rowAdapter.setDataClass(row);
                tc.copyTuple(tuple, rowAdapter);
                insert(null, row);
                // Detaches the adapter from the row just inserted before the next row is attached.
                rowAdapter.reset();
            }
        } catch (IOException e) {
            throw new StreamBaseException(e);
        } finally {
            unregisterModifyCursor(lockCursor);
        }
    }

    protected RuntimeEnv getEnv(){
        return containingModule.getEnv();
    }

    /**
     * These four cursor factories pass the scope, and the direction where one applies, to the
     * index at position indexNum.
     */
    @Override
    public RuntimeCursor createEqualityCursor(int indexNum, QueryScope queryScope) {
        return getIndex(indexNum).createEqualityCursor(queryScope);
    }

    @Override
    public RuntimeCursor createInCursor(int indexNum, QueryScope queryScope){
        return getIndex(indexNum).createInCursor(queryScope);
    }

    @Override
    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryScope queryScope) {
        return getIndex(indexNum).createRangeCursor(dir, queryScope);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryScope queryScope) {
        return getIndex(indexNum).createAllRowsCursor(dir, queryScope);
    }

}
