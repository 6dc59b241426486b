/*
 * Holds what cursor code generation needs for one operator: the environment, query metadata, input
 * tuple item, containing class, operator method, query scope, DTM flag, table expression and the
 * object reference used to reach the instance. Every constructor delegates to the last one. The
 * shorter ones take the operator's first input and the item context's containing module, and
 * default the object reference to a new This(), the DTM flag to false, the table to null and the
 * scope to LOCAL_NODE. actualRuntimeTable is the only field that can change after construction,
 * through setRuntimeTable.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

import java.util.List;

/**
 * A context of information for a cursor, loosely encapsulating a data tuple's details, its operator,
 * and other metadata.
 */
public final class CursorContext {

    private final GenerationContext env;
    private final List<QueryMetaData.Entry> metaData;
    private final TupleItem inputItem;
    private final ClassDecl containingClass;
    private final CMethodDecl opMethod;
    private final QueryScope queryScope;

    private final boolean isDTMTable;
    private final Expr runtimeTable;
    /**
     * Null until setRuntimeTable is called; it is never set by a constructor.
     */
    private RuntimeTable actualRuntimeTable;
    /**
     * CounterGen.reset checks whether this is a This instance and, if so, uses the counter's own
     * thisExpr in place of it.
     */
    private final Expr objRef;

    public CursorContext(ItemGenerationContext itemGenCtxt, GenerationContext env, List<QueryMetaData.Entry> metaData,
            Operator operator, CMethodDecl opMethod, boolean isDTM, Expr table, QueryScope queryScope)
    {
        // Only input 0 of the operator is used as the cursor's input tuple.
        this(env, metaData, operator.getInput(0), itemGenCtxt.getContainingModule(), opMethod, new This(), isDTM, table, queryScope);
    }

    // The IS_DTM and table here are set to defaults
    public CursorContext(ItemGenerationContext itemGenCtxt, GenerationContext env, List<QueryMetaData.Entry> metaData, Operator operator, CMethodDecl opMethod)
    {
        // Unlike the first constructor, this one passes no table expression, so getRuntimeTable
        // returns null for contexts built here.
        this(env, metaData, operator.getInput(0), itemGenCtxt.getContainingModule(),
                opMethod, new This(), false, null, QueryScope.LOCAL_NODE);
    }

    public CursorContext(ItemGenerationContext itemGenCtxt, GenerationContext env, List<QueryMetaData.Entry> metaData, Operator operator, CMethodDecl opMethod, Expr containingObjRef)
    {
        // Same defaults as above, but with a caller-chosen object reference, for example when the
        // counters live in an object other than the current one.
        this(env, metaData, operator.getInput(0),itemGenCtxt.getContainingModule(), opMethod, containingObjRef, false, null, QueryScope.LOCAL_NODE);
    }

    public CursorContext(GenerationContext env, List<QueryMetaData.Entry> metaData, TupleItem inputItem, ClassDecl containingClass, CMethodDecl opMethod, 
                Expr containingObjRef, boolean isDTMTable, Expr table, QueryScope queryScope)
    {
        this.env = env;
        this.metaData = metaData;
        this.inputItem = inputItem;
        this.containingClass = containingClass;
        this.opMethod = opMethod;

        this.queryScope = queryScope;
        this.isDTMTable = isDTMTable;
        this.runtimeTable = table;

        // containingObjRef is an expr which will resolve to the accessor into the instance that this context is aiding
        this.objRef = containingObjRef;
    }

    public void setRuntimeTable(RuntimeTable tb) {
        this.actualRuntimeTable = tb;
    }

    public RuntimeTable getActualRuntimeTable() {
        return this.actualRuntimeTable;
    }
    
    public Expr getRuntimeTable() {
        return this.runtimeTable;
    }
    
    public boolean isDTMTable() {
        return this.isDTMTable;
    }
    
    public QueryScope getQueryScope() {
        return this.queryScope;
    }
    
    public Expr getRefreshRowStmt(Expr cursorDecl, Expr row) {
        // The assert applies only when assertions are enabled; otherwise the refreshRow call is
        // built for non-DTM contexts too.
        assert (this.isDTMTable);
        return cursorDecl.call("refreshRow", row);
    }

    public Expr getObjectRef() {
        return this.objRef;
    }
    
    public GenerationContext getEnvironment() {
        return this.env;
    }
    
    public ClassDecl getContainingClass() {
        return this.containingClass;
    }

    public List<QueryMetaData.Entry> getMetaData() {
        return this.metaData;
    }

    public CMethodArguments getMethodArguments() {
        // Reads the operator method on each call; the constructors do not check opMethod for null.
        return this.opMethod.getInputArgs();
    }

    public TupleItem getInputTupleItem() {
        return this.inputItem;
    }

    @Override
    public String toString() {
        return "CursorContext ["
                + "env=" + env + ", metaData=" + metaData 
                + ", inputItem=" + inputItem + ", containingClass="
                + containingClass + ", opMethod=" + opMethod 
                + ", isDTMTable=" + isDTMTable + ", queryScope=" + queryScope 
                + ", runtimeTable=" + runtimeTable 
                + ", actualRuntimeTable=" + actualRuntimeTable + ", objRef=" + objRef + "]";
    }

}
