/*
 * Builds code-generation expressions and statements that act on a runtime table. Each method
 * returns, or adds to a block, a call on the runtime table expression rt (cursor creation and
 * registration, insert, delete, lookups, row pooling) rather than doing the operation itself.
 * Construction either takes everything from a QueryTableGen or, without one, derives the row data
 * class from the plannable table's hidden schema. Both constructors then build two field mappers
 * between the hidden and visible schemas, and defineFieldValues uses them to bind a row's values
 * to a tuple item in a GenerationContext.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.SynchronizedMaterializationManager;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;

/* Internal class to provide generators for runtime access
 * of a table
 */
public class TableConsumerGen {
    // A handle to the runtime table
    private final Expr rt;
    /**
     * Same object as appTable when built from a PlannableTable; otherwise the query table's
     * relation.
     */
    private final Relation relation;
    private final PlannableTable appTable;
    /**
     * Rows passed to defineFieldValues and defineMetaData are read through this data class, so
     * they must be instances of it.
     */
    private final DataClassGen rowDataClass;
    /**
     * Converts hidden-schema values into visible-schema values.
     */
    private final FieldMapStrategy mapperToVisibleFields;
    /**
     * Converts visible-schema values into hidden-schema values.
     */
    private final FieldMapStrategy mapperFromVisibleFields;
    /**
     * Null when built by the two-argument constructor, in which case getQueryTableGen returns
     * null.
     */
    private final QueryTableGen qt;
    
    public TableConsumerGen(QueryTableGen qt)
    {
        this.rt = qt.getRuntimeTable();
        this.qt = qt;
        this.relation = qt.getRelation();
        // We'll often interact with the appTable vs relation, so cache it.
        this.appTable = relation.getDelegateAppQueryTable();
        this.rowDataClass = qt.getRowDataClass();
        // The mappers read appTable through getPlannableTable, so they must be built after
        // appTable is assigned; moving these lines earlier would hand the mapping call a null
        // table.
        this.mapperToVisibleFields = createMapperToVisibleFields();
        this.mapperFromVisibleFields = createMapperFromVisibleFields();
    }
    
    /* The query table is not available; only the runtime table expression
     * and the plannable table are given.
     */
    public TableConsumerGen(Expr runtimeTable, PlannableTable pt)
    {
        this.rt = runtimeTable;
        this.qt = null;
        this.relation = pt;
        this.appTable = pt;
        // Without a QueryTableGen, the row class is the shared data class for the hidden schema,
        // which lines up with the input side of mapperToVisibleFields.
        this.rowDataClass = DataClassCache.createSharedDataClass(appTable.getHiddenSchema());
        this.mapperToVisibleFields = createMapperToVisibleFields();
        this.mapperFromVisibleFields = createMapperFromVisibleFields();
    }
    
    /** Warning: this may be null when this was created from a PlannableTable without a QueryTableGen.
     */
    public QueryTableGen getQueryTableGen()
    {
        return this.qt;
    }
    
    private FieldMapStrategy createMapperToVisibleFields()
    {
        
        final Schema visible = appTable.getSchema();
        final Schema hidden = appTable.getHiddenSchema();
        try {
            // SUBSET and SUPERSET let either schema hold fields the other lacks. A
            // TypecheckException is rethrown unchecked, so a mismatch fails construction.
            return FieldMapUtil.map(getPlannableTable(), hidden, "hidden schema", visible, "visible schema",
                    EnumSet.of(SchemaUtil.CoercionOptions.SUBSET, SchemaUtil.CoercionOptions.SUPERSET), null);
        } catch (TypecheckException e) {
            throw new RuntimeException(e);
        }
    }
    
    private FieldMapStrategy createMapperFromVisibleFields()
    {
        
        final Schema visible = appTable.getSchema();
        final Schema hidden = appTable.getHiddenSchema();
        try {
            // Same mapping as above with source and target swapped.
            return FieldMapUtil.map(getPlannableTable(), visible, "visible schema", hidden, "hidden schema",
                    EnumSet.of(SchemaUtil.CoercionOptions.SUBSET, SchemaUtil.CoercionOptions.SUPERSET), null);
        } catch (TypecheckException e) {
            throw new RuntimeException(e);
        }
    }
    
    public Relation getRelation()
    {
        return this.relation;
    }
    
    public PlannableTable getPlannableTable()
    {
        return this.appTable;
    }
    
    public Schema getKeySchema()
    {
        // The key schema comes from the first index in the table's list.
        return this.appTable.getIndexes().get(0).getKeySchema();
    }
    
    
    public PrimaryKeyUpdater getPrimaryKeyUpdater(CursorContext ctxt, RowPopulator keyPop, CExpr predicate)
    {
        return new PrimaryKeyUpdater(this, ctxt, keyPop, predicate);
    }
    
    public RowPopulator createRowPopulator(final NamedSimpleExprBindings exprs)
    {
        // A null binding set yields no populator, so callers must handle a null result.
        if (exprs == null) {
            return null;
        }
        // The bindings are split by tuple handle: table fields and metadata fields become the two
        // expression lists of the RowPopulator.
        final TupleHandle metadataTupleHandle = appTable.getMetaDataTupleItem(1).getTupleHandle();
        final TupleHandle tableTupleHandle = appTable.getTupleHandle();
        return new RowPopulator(this, exprs.getExprs(tableTupleHandle), exprs.getExprs(metadataTupleHandle));
    }


    public final Stmt clear(final QueryTypecheckInfo.QueryScope queryScope)
    {
        // Hold a lock cursor registered as a modify cursor so that deleteAll is not
        // interleaved with other cursor operations on the table.
        final Block declBlock = new Block("Decl block");

        // Declared before the try and initialized to null so that the finally block can refer to
        // it.
        final VarDecl lock = new VarDecl(RuntimeCursor.class, null, CG.Null);
        declBlock.add(lock);
        final Try tryStmt = new Try();
        declBlock.add(tryStmt);
        tryStmt.getBlock().add(lock.assign(new StaticMethodCall(SynchronizedMaterializationManager.class,
                "createLockCursor")));
        tryStmt.getBlock().add(rt.call("registerModifyCursor", lock));
        tryStmt.getBlock().add(rt.call("deleteAll", new EnumRef(queryScope)));
        // Unregistering in finally releases the modify registration even when deleteAll throws.
        tryStmt.getFinallyBlock().add(rt.call("unregisterModifyCursor", lock));

        return declBlock;
    }


    // flush, commit. Probably drop logs too
    public final Stmt flushLogs()
    {
        return rt.call("flushLogs");
    }


    public Type getRowType()
    {
        return this.rowDataClass.getType();
    }
    
    public DataClassGen getRowDataClass()
    {
        return this.rowDataClass;
    }
    
    public void defineNullFields(final GenerationContext genCtxt, final int metaDataOperation)
    {
        genCtxt.defineNullFields(getPlannableTable());
        // Null fields are defined for the table's own tuple and also for the metadata tuple item
        // selected by metaDataOperation.
        genCtxt.defineNullFields(getPlannableTable().getMetaDataTupleItem(metaDataOperation));
    }

    public void defineMetaData(final GenerationContext genCtxt, final int metaDataOperations, final Expr row,
            final List<QueryMetaData.Entry> metaDataEntries)
    {
        // Row values are read through the row data class before being handed to QueryMetaData.
        QueryMetaData.defineMetaData(genCtxt, metaDataOperations, rowDataClass.getValues(row), this, metaDataEntries);
    }
    
    
    /** Define a tuple item's values using the dataclass from a dataclass expr.
     */
    public void defineFieldValues(final TupleItem ti, final Expr rowInstance, final GenerationContext genCtxt)
    {
        defineFieldValues(ti, rowDataClass.getValues(rowInstance), genCtxt);
    }
    
    /** Define a tuple item's values using the array-based CValues from a Dataclass.
     */
    public void defineFieldValues(final TupleItem ti, final CValue[] fieldValues, final GenerationContext genCtxt)
    {
        // Field values arrive in hidden-schema order and are converted to visible-schema values
        // before binding.
        final CValue[] values = mapperToVisibleFields.generateCValuesFromInput(fieldValues, genCtxt);
        final Schema s = ti.getSchema();
        final TupleHandle tupleHandle = ti.getTupleHandle();
        // Each mapped value must match one field of the tuple item's schema; for example, a
        // 4-field schema with 3 mapped values throws here.
        if (values != null && values.length != s.getFieldCount()) {
            throw new RuntimeException(Msg.format("defineFieldValues: values: {0} fieldCount: {1}", (values == null ? "null" : values.length), s.getFieldCount()));
        }

        // Values are bound by the name of the field at the same position, so value order must
        // follow schema order.
        for (int i = 0; i < values.length; i++) {
            final String name = s.getField(i).getName();
            final CValue value = values[i];
            genCtxt.defineField(tupleHandle, name, value);
        }
    }
    
    public Expr newRowFromPool()
    {
        // The new row is cast to the row data class type so generated code can use it as that
        // class.
        return rt.call("createRow").cast(rowDataClass.getType());
    }

    public void returnRowToPool(final IStmtContainer block, final Expr row)
    {
        // Unlike the other helpers, this appends the call to the given block instead of returning
        // it.
        block.add(rt.call("recycleRow", row));
    }

    Expr callGetPrimary(final Expr pkey, final QueryTypecheckInfo.QueryScope queryScope)
    {
        // Scope-aware calls pass the QueryScope to the generated code as an enum constant.
        return rt.call("getPrimary", pkey, new EnumRef(queryScope));
    }
    
    Stmt callInsert(final Expr oldRow, final Expr newRow)
    {
        return rt.call("insert", oldRow, newRow);
    }
    
    Stmt callDelete(final Expr key, final QueryTypecheckInfo.QueryScope queryScope)
    {
        return rt.call("delete", key, new EnumRef(queryScope));
    }
    public Stmt callUnregisterCursor(final boolean isModifyCursor, final Expr cursor)
    {
        // A cursor must be unregistered with the same flag it was registered with, because modify
        // and read cursors use separate runtime methods.
        if (isModifyCursor) {
            return rt.call("unregisterModifyCursor", cursor);
        }
        return rt.call("unregisterReadCursor", cursor);
    }
    
    public Stmt callRegisterCursor(final boolean isModifyCursor, final Expr cursor)
    {
        if (isModifyCursor) {
            return rt.call("registerModifyCursor", cursor);
        }
        return rt.call("registerReadCursor", cursor);
    }
    
    public Expr getSize()
    {
        return rt.call("size", CG.literal(false));
    }
    
    public FieldMapStrategy getMapperToVisibleFields()
    {
        return this.mapperToVisibleFields;
    }
    
    public FieldMapStrategy getMapperFromVisibleFields()
    {
        return this.mapperFromVisibleFields;
    }

    public Expr getTableModifyCount()
    {
        return rt.call("getTableModifyCount");
    }

    /* expression for the QueryTable instance for performing cursor operations
     *
     */
    public Expr getRuntimeTable()
    {
        return rt;
    }
    
    public Expr createEqualityCursor(final int indexNum, final QueryTypecheckInfo.QueryScope queryScope)
    {
        // The index number is emitted as a literal; the cursor factories differ only in the method
        // called and, for range and all-rows cursors, the direction.
        return rt.call("createEqualityCursor", CG.literal(indexNum), new EnumRef(queryScope));
    }
    
    public Expr createInCursor(final int indexNum, final QueryTypecheckInfo.QueryScope queryScope)
    {
        return rt.call("createInCursor", CG.literal(indexNum), new EnumRef(queryScope));
    }
    
    public Expr createRangeCursor(final int indexNum, final Direction dir, final QueryTypecheckInfo.QueryScope queryScope)
    {
        return rt.call("createRangeCursor", CG.literal(indexNum), new EnumRef(dir), new EnumRef(queryScope));
    }
    
    public Expr createAllRowsCursor(final int indexNum, final Direction dir, final QueryTypecheckInfo.QueryScope queryScope)
    {
        return rt.call("createAllRowsCursor", CG.literal(indexNum), new EnumRef(dir), new EnumRef(queryScope));
    }

    @Override
    public String toString()
    {
        return "TableConsumerGen [rt=" + rt + ", relation=" + relation + ", appTable=" + appTable
                + ", rowDataClass=" + rowDataClass + ", mapperToVisibleFields=" + mapperToVisibleFields
                + ", mapperFromVisibleFields=" + mapperFromVisibleFields + ", qt=" + qt + "]";
    }
}
