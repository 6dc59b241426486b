/*
 * Abstract base for cursor generators that holds a table, an index number and a query scope, and
 * in newInstance hands them to a subclass's newInstanceImpl to get the expression that creates the
 * cursor. Cursor rows and key objects are of the table's row data class type. callSetupMethod
 * emits nothing here, and subclasses override it to emit a setup call on the cursor expression.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public abstract class FactoriedCursorGen implements TableCursorGen {
    protected final TableConsumerGen table;
    protected final int index;
    private final QueryTypecheckInfo.QueryScope queryScope;

    public FactoriedCursorGen(TableConsumerGen table, int index, QueryTypecheckInfo.QueryScope queryScope) {
        this.table = table;
        this.index = index;
        this.queryScope = queryScope;
    }

    public final Type getReturnType() {
        return table.getRowDataClass().getType();
    }
    
    /**
     * Final, so every cursor is built from the values fixed at construction rather than from
     * caller-supplied ones.
     */
    public final Expr newInstance(IStmtContainer block) {
        return newInstanceImpl(table, block, index, queryScope);
    }
    
    protected abstract Expr newInstanceImpl(TableConsumerGen table, IStmtContainer block, int index,
            QueryTypecheckInfo.QueryScope queryScope);

    public void callSetupMethod(GenerationContext genCtxt, Expr cursor) {
        // derived class should override to provide cursors which need this
    }
}
