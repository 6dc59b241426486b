/*
 * Generates the statements of a query cursor over an object-based table. A base cursor is wrapped
 * in a chain of chaining cursors, rows are read in a loop with one-row lookahead, and the cursor
 * is unregistered in the finally block. The constructor takes the row type from the consumer, and
 * setAggregateCursor replaces it with the aggregate result data class, so that call has to come
 * before finishSetup. finishSetup generates the chain, then the loop, then the close code, and
 * finally defers to the superclass.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.runtime.DeleteCursor;
import com.melnodor.sb.qt.runtime.DeleteNotificationCursor;
import com.melnodor.sb.qt.runtime.LimitCursor;
import com.melnodor.sb.qt.runtime.MaterializableCursor;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.SynchronizedCursor;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A RuntimeCursor that performs the selection for an object-based
 * table.
 *
 */
public final class ObjectQueryCursor extends QueryCursor {

    /**
     * Builds and sets up the innermost cursor that every wrapper in genCursorChain stacks on.
     */
    private final TableCursorGen baseCursorGen;
    /**
     * When null, no predicate wrapper is added to the chain.
     */
    private final CExpr predicate;

    /**
     * The type each row from next() is cast to. It starts as the consumer's row type and becomes
     * the aggregate result type after setAggregateCursor.
     */
    private Type resultType;
    /**
     * Rebuilt whenever resultType changes so the "value" variable's declared type stays in step
     * with the cast.
     */
    private VarDecl rowVar;

    public ObjectQueryCursor(TableConsumerGen tc, CursorContext ctxt,
                      TableCursorGen baseCursor, CExpr predicate) {
        super (tc, ctxt);
        this.baseCursorGen = baseCursor;
        this.predicate = predicate;
        this.resultType = tc.getRowType();
        this.rowVar = resultType.VarDecl("value");
    }

    /*
     * Called after any modifications to the cursor are set (e.g. calling setAggregateCursor) 
     */
    @Override
    public void finishSetup(CursorContext ctxt) {
        Expr cursorDecl = genCursorChain(ctxt);
        genCursorLoop(cursorDecl, ctxt);
        // Placing the close code in the finally block covers exceptional exits; the loop also
        // emits it once lookahead finds no next row.
        genCloseCursor(finallyBlock(), cursorDecl);
        super.finishSetup(ctxt);
    }
    
    @Override
	public String toString() {
		return "ObjectQueryCursor [baseCursorGen=" + baseCursorGen
				+ ", predicate=" + predicate + ", resultType=" + resultType
				+ ", rowVar=" + rowVar + "]->" + super.toString();
	}

	private void genCloseCursor(IStmtContainer block, Expr cursorDecl) {
        // Unregister the cursor only if it was actually opened.
        If cursorNotNull = new If();
        Block notNullBlock = cursorNotNull.addCondition(cursorDecl.isNotNull());
        // The delete flag is passed so the unregister call matches the register call at the end of
        // genCursorChain.
        notNullBlock.add(tc.callUnregisterCursor(isDeleteCursor(), cursorDecl));
        block.add(cursorNotNull);
    }

    /**
     * The filter applies only to reads, so delete cursors and tables without a read filter get no
     * extra wrapper.
     */
    private void maybeReadFilter(CursorContext ctxt, GenerationContext genCtxt, VarDecl cursorDecl) {
        PlannableTable pt = tc.getPlannableTable();

        String readFilter = pt.getReadFilter();
        if (readFilter == null || isDeleteCursor()) {
            return;
        }
        CExpr rfExpr = parseReadFilter(pt, readFilter);
        PredicateCursorGen pcg = new PredicateCursorGen (tc, ctxt, rfExpr);
        pcg.wrapCursor (ctxt, genCtxt, cursorDecl);
    }

    /**
     * Parses the filter with the builtin typecheck environment, exposing the window's fields, a
     * firstTime variable and "__time" references to NOW_TUPLE_ITEM. The cast assumes the
     * delegate's original item is an AppMaterializedWindow, and a parse failure becomes a
     * RuntimeException.
     */
    private static CExpr parseReadFilter(PlannableTable pt, String readFilter) {
        try {
            ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());


            AppMaterializedWindow win = (AppMaterializedWindow) pt.getDelegateAppQueryTable().getOriginalItem();
            QueryMetaData.addFieldReferences(win, ctxt, 4);
            ctxt.addVariable("firstTime", win.getFirstTimeField().selectThis());
            ctxt.addFieldReferences("__time", AppMaterializedWindow.NOW_TUPLE_ITEM);

            return ctxt.parse(readFilter, "internal error while parsing materialized window time filter");
        } catch (ExprException e) {
            throw new RuntimeException("Failed to parse read filter at generation time", e);
        }
    }

    /**
     * Emits the context's refresh statement for a non-null row, and does so only for DTM tables;
     * otherwise nothing is generated.
     */
    private static void addRefreshRow (IStmtContainer block, Expr cursorDecl, CursorContext ctxt, Expr row) {
        if(ctxt.isDTMTable ()) {
            If ifNotNull = new If();
            ifNotNull.addCondition(Op.NOT(row.isNull ())).add(ctxt.getRefreshRowStmt (cursorDecl, row));
            block.add (ifNotNull);
        }
    }

    /**
     * Reading one row ahead lets the cursor be closed before the last row's match block runs. With
     * rows A and B, the first pass has value A and nextRow B, and matches A. The second pass has
     * nextRow null, closes the cursor, matches B and then ends. noMatchBlock runs only if the loop
     * body never ran.
     */
    private void genCursorLoop (Expr cursorDecl, CursorContext curCtxt) {
        getRowNumber ().reset (tryBlock (), curCtxt);
        tryBlock ().add (rowVar.assign (cursorDecl.call ("next").cast (resultType)));
        addRefreshRow (tryBlock (), cursorDecl, this.ctxt, rowVar);

        VarDecl noResults = new VarDecl (boolean.class, "noResults", CG.literal(true));
        tryBlock ().add (noResults);

        // Look ahead one row
        While w = new While (rowVar.ref ().isNotNull ());
        tryBlock ().add (w);

        VarDecl nextRow = rowVar.getType ().VarDecl ("nextRow").addTo (w);
        w.add (nextRow.assign (cursorDecl.call ("next").cast (resultType)));

        If ifDone = new If ().addTo (w);
        genCloseCursor (ifDone.addCondition (nextRow.isNull ()), cursorDecl);

        w.add (matchBlock ());
        w.add (noResults.assign (CG.literal(false)));

        if(isDeleteCursor ()) {
            // The delete row is returned to the pool after matchBlock has used it and before
            // rowVar is overwritten with the next row.
            tc.returnRowToPool (w, rowVar);
        }

        addRefreshRow (w, cursorDecl, this.ctxt, nextRow);
        w.add (rowVar.assign (nextRow));

        If ifNoMatch = new If ().addTo (tryBlock ());
        ifNoMatch.addCondition (noResults.ref ()).add (noMatchBlock ());
        AppGenUtil.debugMessage(noMatchBlock(), "No matches");
    }

    /** 
     * Wrap the base cursor in a number of different wrappers depending on
     * the query. Each wrapper is a ChainingCursor which gives results from
     * the output of the previous cursor _chained_ to this cursor. Hence the name.
     *  
     */
    private VarDecl genCursorChain(CursorContext ctxt) {
        // The cursor is declared as null first in the declaration block, so the finally block's
        // null test works even if building the base cursor throws.
        VarDecl cursor = new VarDecl(RuntimeCursor.class, "cursor", CG.Null);
        declBlock().insertFirst(cursor);
        tryBlock().add(cursor.assign(baseCursorGen.newInstance(tryBlock())));
        tryBlock().add (rowVar);

        GenerationContext genCtxt = ctxt.getEnvironment ().push (tryBlock());
        genCtxt.setModule (tc.getRuntimeTable ().call ("getContainingModule"));
        // Arguments and metadata are defined before any wrapper is added, so the predicate, read
        // filter and limit expressions can refer to them.
        maybeDefineArgs(genCtxt);
        defineMetaData(genCtxt, 4, rowValue());

        baseCursorGen.callSetupMethod (genCtxt, cursor);
        // The synchronized wrapper sits directly around the base cursor, beneath every other
        // wrapper.
        ChainingCursorGen.wrapCursor (SynchronizedCursor.class, genCtxt, cursor); 

        // have to do select before any aggregation
        if(predicate != null) {
            PredicateCursorGen pcg = new PredicateCursorGen (tc, ctxt, predicate);
            pcg.wrapCursor(ctxt, genCtxt, cursor);
        }
        maybeReadFilter(ctxt, genCtxt, cursor);

        // Must sort after predicate
        if(sortOrder != null) {
            SortCursorGen scg = new SortCursorGen(tc, ctxt, sortOrder);
            scg.wrapCursor(ctxt, genCtxt, cursor);
        }

        // Limit after sort and predicate
        if (limit != null) {
            // The limit is evaluated once in the try block, and a null value throws EvalException
            // at runtime before the LimitCursor is built.
            GenerationContext limitCtxt = genCtxt;
            CValue limitv = limit.calculate(limitCtxt);
            If ifNull = new If ();
            limitCtxt.add(ifNull);
            ifNull.addCondition(limitv.nullExpr())
                .add(new Throw(EvalException.class, CG.literal("Null value for limit expression")));
            assert limit.getType().equals(CType.INT);
            ChainingCursorGen.wrapCursor(LimitCursor.class, tryBlock(), cursor, CType.INT.value(limitv));
        }

        if(isDeleteCursor()) {
            // Delete cursors never aggregate, and their DeleteCursor wrapper goes outside the
            // limit.
            assert aggExprs == null;
            ChainingCursorGen.wrapCursor(DeleteCursor.class, genCtxt, cursor);
        }

        if(aggExprs != null) {
            AggregateCursorGen acg = new AggregateCursorGen (tc, ctxt, aggExprs, groupBy,
                                                             resultSchema, args, argsTupleItem);
            acg.wrapCursor(ctxt, genCtxt, cursor);
        }

        // The materializable wrapper goes outside any aggregation; for delete cursors, the
        // notification wrapper that follows is the outermost layer.
        ChainingCursorGen.wrapCursor (MaterializableCursor.class, tryBlock(), cursor);

        if(isDeleteCursor()) {
            ChainingCursorGen.wrapCursor(DeleteNotificationCursor.class, genCtxt, cursor, tc.getRuntimeTable ());
        }
        
        // Registration comes last, so the outermost wrapper is the object that gets registered and
        // later unregistered.
        tryBlock().add (tc.callRegisterCursor (isDeleteCursor(), cursor));

        return cursor;
    }
    
    /**
     * Binds each field of the argument tuple to the CValue at the same position, which relies on
     * getCValues following the schema's field order.
     */
    private void maybeDefineArgs (GenerationContext genCtxt) {
        if(args == null) return;
        CValue [] vals = args.getCValues ();
        int i = 0;
        for (Schema.Field f : argsTupleItem.getSchema ()) {
            genCtxt.defineField (argsTupleItem.getTupleHandle(), f.getName(), vals [i++]);
        }
    }

    @Override
    public Expr rowValue () {
        return rowVar.ref ();
    }

    // Called to setup the AggregateCursor chain link
    @Override
    public void setAggregateCursor (AggregateExpr[] aggExprs, CExpr[] groupBy,
            Schema resultSchema) {
        super.setAggregateCursor(aggExprs, groupBy, resultSchema);
        this.resultType = DataClassCache.createSharedDataClass(resultSchema).getType();
        this.rowVar = resultType.VarDecl("value");
    }

    @Override
    public void refactorStatement (RefactorContext context, Type type, Expr ins, boolean isStatic) {
        super.refactorStatement (context, type, ins, isStatic);
    }

}
