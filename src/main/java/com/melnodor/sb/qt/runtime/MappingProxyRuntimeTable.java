/*
 * Proxy table that sits in front of a target table whose row layout differs from its own and
 * converts rows in both directions. installTarget compares the two capture managers to decide
 * whether the target is inner, outer, or below a top-level proxy. From that case it picks two
 * field transformers: toTarget converts rows into the target's hidden schema and toThis converts
 * them back. Lookups, writes and deletes convert their argument, call the target, and convert any
 * result back. Cursors are wrapped in MappingCursor, and delta notifications are converted before
 * they reach this table's listeners. The transformers and scratch rows stay null until
 * installTarget runs, so row operations need an installed target first.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.EnumSet;
import java.util.Set;

/**
 * The special proxy table defers to target's capture manager, if present. And
 * if not, is top-level. Capture is always flat.
 */
public class MappingProxyRuntimeTable extends ProxyRuntimeTable {
    /**
     * Used for target-to-this conversion when the target is outer and its schema already contains
     * this table's flattened external schema. RELEASE_AND_SUPERSET is used for the reverse
     * direction.
     */
    private static final Set<SchemaUtil.CoercionOptions> CAPTURE_AND_SUPERSET =
            EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW, SchemaUtil.CoercionOptions.SUPERSET);
    private static final Set<SchemaUtil.CoercionOptions> RELEASE_AND_SUPERSET =
            EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT, SchemaUtil.CoercionOptions.SUPERSET);
    
    /**
     * toThis turns target-shaped rows into this table's hidden layout, and toTarget does the
     * opposite.
     */
    private FieldTransformer toThis;
    private FieldTransformer toTarget = null;
    /**
     * Reused by every call that converts a row and shared by all callers of this table. A row
     * returned from getPrimary or delete is this scratch row, so the next such call overwrites it.
     */
    private DataClassBase targetScratchTuple;
    private DataClassBase thisScratchTuple;
    
    public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible, StorageMethod storageMethod,
                                    com.melnodor.sb.runtime.Module containingModule, Path sourcePath)
    {
        super(path, hidden, visible, storageMethod, containingModule, sourcePath);
        /* if the proxy is also a source, then the scope of this table should be global, and it's okay to
         * have initialized these fields to null.
         * Otherwise, they are initialized in the installTarget since the ProxyRuntimeTable will not create
         * the target implementations
         */
        toThis = null;
    }

    public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible, StorageMethod storageMethod,
                                    com.melnodor.sb.runtime.Module containingModule, Path sourcePath,
                                    CaptureTransformStrategy cts)
    {
        // The capture strategy argument is ignored; the transformers are chosen in installTarget.
        this(path, hidden, visible, storageMethod, containingModule, sourcePath);
    }

    @Override
    protected void checkValidTarget(RuntimeTable t) throws EvalException {
        // todo: fix up the source checks in the compiler and restore this method.
    }

    @Override
    protected synchronized void installTarget(RuntimeTable target) throws EvalException {
        super.installTarget(target);
        
        // The capture managers are read only after super.installTarget has run.
        CaptureManager thisCM = getCaptureManager();
        CaptureManager targetCM = target.getCaptureManager();
        Schema targetHidden = target.getHiddenSchema();
        Schema thisHidden = getHiddenSchema();

        // Case 1: the target's capture manager is a child of this one. One-step transformers from
        // the target's manager convert between its internal layout and the flattened layout seen
        // here.
        if (thisCM == targetCM.getParent()) {
            Msg.debug("target {0} is inner to mapping table {1}. Target schema {2} proxy table schema {3}", 
                      new Object[] { target.getPath(), getPath(), targetHidden.toHumanString(),
                                     getHiddenSchema().toHumanString() });
            try {
                this.toThis = targetCM.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
                this.toTarget = targetCM.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
            } catch (SemanticValidationException e) {
                String msg = Msg.format("Unable to create mapping to target {0} from {1}", 
                                        target.getPath(), getPath());
                throw new EvalException(msg, e);
            }
        } else if (targetCM == thisCM.getParent()) {
            Msg.debug("target {0} is outer to mapping table {1}. Target schema {2} proxy table schema {3}", 
                      new Object[] { target.getPath(), getPath(), targetHidden.toHumanString(),
                                     getHiddenSchema().toHumanString() });
            try {
                Schema impliedExternalSchema = thisCM.findExternalSchema(CaptureTransformStrategy.FLATTEN, thisHidden);
                // If the flattened external schema implied by this table fits inside the target's
                // schema, a direct field mapping with superset coercion is used. Otherwise the
                // step transformers are used.
                if (impliedExternalSchema.isSubsetOf(targetHidden)) {
                    this.toThis = DataClassFactories.getFieldTransformer(targetHidden, thisHidden,
                                                                         CAPTURE_AND_SUPERSET,
                                                                         thisCM.getCapturedSchemas());
                    this.toTarget = DataClassFactories.getFieldTransformer(thisHidden, targetHidden,
                                                                           RELEASE_AND_SUPERSET,
                                                                           thisCM.getCapturedSchemas());
                } else {
                    this.toThis = thisCM.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, thisHidden);
                    this.toTarget = thisCM.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN, thisHidden);
                }
            } catch (SemanticValidationException e) {
                String msg = Msg.format("Unable to create mapping to target {0} from {1}", 
                                        target.getPath(), getPath());
                throw new EvalException(msg, e);
            }
        } else if (thisCM.getParent() == null) {
            // I am at the outer most level
            Msg.debug("target {0} is inner, this is top level {1}. Target schema {2} proxy table schema {3}", 
                      new Object[] { target.getPath(), getPath(), targetHidden.toHumanString(),
                                     getHiddenSchema().toHumanString() });
            try {
                String fieldName = getPath().getLastComponent();
                this.toThis = targetCM.getFullTransformerFromInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
                this.toTarget = targetCM.getFullTransformerToInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
            } catch (SemanticValidationException e) {
                String msg = Msg.format("Unable to create mapping to target {0} from {1}", 
                                        target.getPath(), getPath());
                throw new EvalException(msg, e);
            }
        } else {
            // the capture managers are not directly related; not supported
            throw new EvalException(Msg.format("Cannot determine relationships between capture managers {0} and {1} or it is too complicated",
                                               thisCM, targetCM));
        }
        // The scratch rows are created after the transformers, one in each layout, because the
        // transform calls write into them.
        this.thisScratchTuple = createRow();
        this.targetScratchTuple = target.createRow();
        
        // These asserts check that transform returns the destination it was given, which
        // getPrimary and delete rely on when they return the scratch row.
        assert(this.toThis.transform(targetScratchTuple, thisScratchTuple) == thisScratchTuple);
        assert(this.toTarget.transform(thisScratchTuple, targetScratchTuple) == targetScratchTuple);
    }

    @Override
    public void assertCompatibleSchemas(RuntimeTable target) {
        // Do nothing--this table could be a mapping table and external schemas
        // differ from the these of the source you are being linked to.
    }

    @Override
    public DataClassBase getPrimary(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope)
	throws EvalException
    {
        // target primary may itself move components around.
        this.toTarget.transform(pkey, targetScratchTuple);
        // The target primary may itself move components around. The key is converted into the
        // target's shape, looked up through the proxy chain, and the result is converted into this
        // table's scratch row.
        DataClassBase ret = super.getPrimary(targetScratchTuple, queryScope);
        return this.toThis.transform(ret, thisScratchTuple);
    }

    @Override
    public void update(DataClassBase oldValue, DataClassBase newValue)
	throws EvalException
    {
        DataClassBase toInsert = this.getTarget().createRow();
        DataClassBase oldRowInTable = null;
        // oldValue is reassigned to the converted scratch row, so the target receives the
        // converted old row.
        oldValue = this.toTarget.transform(oldValue, targetScratchTuple);
        if (oldValue != null) {
            // The old row is looked up by the converted key so that this method can recycle the
            // target's copy after the update.
            oldRowInTable = this.getTarget().getPrimary(targetScratchTuple, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }
        // newValue goes into a freshly allocated target row and not into targetScratchTuple,
        // because the scratch row already holds the converted old value passed in the same call.
        this.toTarget.transform(newValue, toInsert);
        // todo: this should be in a transaction
        this.getTarget().update(oldValue, toInsert);
        
        if (oldRowInTable != null) {
            this.getTarget().recycleRow(oldRowInTable);
        }
    }

    @Override
    public void insert(DataClassBase oldValue, DataClassBase newValue)
	throws EvalException
    {
        DataClassBase toInsert = this.getTarget().createRow();
        DataClassBase oldRowInTable = null;

        // With a null oldValue, conversion and lookup are skipped and null is passed to the target
        // as the old row.
        if (oldValue != null) {
            oldValue = this.toTarget.transform(oldValue, targetScratchTuple);
            // this is a bit of a code spill. Used to be this works with AV and it can't with dataTable, 
            // which does not let you look into the row not owned. So need to copy the row into this table's pool.
            oldRowInTable = this.getTarget().getPrimary(targetScratchTuple, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }
        this.toTarget.transform(newValue, toInsert);
        // todo: this should be in a transaction
        this.getTarget().insert(oldValue, toInsert);

        if (oldRowInTable != null) {
            this.getTarget().recycleRow(oldRowInTable);
        }
    }

    @Override
    public void notifyDelete(DataClassBase oldValue)
	throws EvalException
    {
        this.toTarget.transform(oldValue, targetScratchTuple);     // todo: watch for dependents...
        getTarget().notifyDelete(targetScratchTuple);
    }

    @Override
    public DataClassBase delete(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope)
	throws EvalException
    {
        this.toTarget.transform(pkey, targetScratchTuple);
        // The row deleted from the target is converted into thisScratchTuple, so the caller gets
        // this table's shape.
        return this.toThis.transform(getTarget().delete(targetScratchTuple, queryScope), thisScratchTuple);
    }

    @Override
    public void recycleRow(DataClassBase row)
    {
        // recycle does nothing on mapping table.
    }

    @Override
    protected TableDeltaListener createTableDeltaListener() {
        // The listener converts the target's old and new rows with the one-argument transform, so
        // it does not touch the scratch rows. The old row is converted once, while the new row is
        // converted again for each listener.
        return new TableDeltaListener() {
            @Override
            public void notifyTableDelta(RuntimeTable table,
                                         DeltaStreamOperation operation,
                                         DataClassBase oldValue,
                                         DataClassBase newValue) throws EvalException
            {
                DataClassBase oldValueTransformed = MappingProxyRuntimeTable.this.toThis.transform(oldValue);
                for (TableDeltaListener listener : MappingProxyRuntimeTable.this.getListeners()) {
                    listener.notifyTableDelta(table, operation, 
                                              oldValueTransformed,
                                              MappingProxyRuntimeTable.this.toThis.transform(newValue));
                }
            }            
        };
    }

    @Override
    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope)
	throws EvalException
    {
        // Every cursor factory wraps the target cursor with both transformers, so keys are
        // converted into the target's shape and rows come back in this table's shape.
        return new MappingCursor(super.createEqualityCursor(indexNum, queryScope), toThis, toTarget);
    }

    @Override
    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope)
	throws EvalException
    {
        return new MappingCursor(super.createInCursor(indexNum, queryScope), toThis, toTarget);
    }

    @Override
    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope)
	throws EvalException
    {
        return new MappingCursor(super.createRangeCursor(indexNum, dir, queryScope), toThis, toTarget);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope)
	throws EvalException
    {
        return new MappingCursor(super.createAllRowsCursor(indexNum, dir, queryScope), toThis, toTarget);
   }

    @Override
    public void unregisterTableDeltaListener(TableDeltaListener listener) {
        // Removes the listener from this table's own listener collection, which is the one the
        // delta listener above fans out to.
        getListeners().remove(listener);
    }
}
