/*
 * Sets the fail mode and update values of an INSERT statement whose building is done by
 * SSQLAbstractInsertStatement. Without ON DUPLICATE KEY UPDATE, a row whose key already exists is
 * ignored; with it, the set list updates that row.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.List;

/**
 * INSERT INTO table ... [ON DUPLICATE KEY UPDATE set list]: a row whose primary key is in the
 * table already is left alone, or updated by the set list if there is one.
 */
public class SSQLInsertStatement extends SSQLAbstractInsertStatement {

    /**
     * Null until onDuplicateUpdate is called, and null means no ON DUPLICATE KEY clause.
     */
    private List<TargetedSimpleExpr> onDuplicate;

    public SSQLInsertStatement(AST location, SSQLTable table, List<String> columns, SSQLAbstractSelect input,
            List<TargetedExpr> target, ExprContext returningCtxt) throws SSQLException {
        super(location, table, columns, input, target, returningCtxt);
    }

    /**
     * Updates the row of the same primary key with the assignments instead of failing.
     */
    public void onDuplicateUpdate(List<TargetedSimpleExpr> setList) {
        // Passing null turns the statement back to the IGNORE mode.
        this.onDuplicate = setList;
    }

    @Override
    protected QueryTypecheckInfo.WriteFailMode getWriteFailMode() {
        // The mode follows onDuplicate alone, so the mode and the update values always agree.
        return onDuplicate == null ? QueryTypecheckInfo.WriteFailMode.IGNORE : QueryTypecheckInfo.WriteFailMode.UPDATE;
    }

    @Override
    protected List<TargetedSimpleExpr> getUpdateValues() {
        return onDuplicate;
    }

    @Override
    protected String describe() {
        return "INSERT";
    }
}
