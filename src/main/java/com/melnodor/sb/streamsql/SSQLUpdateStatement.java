package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;

import java.util.List;

/**
 * UPDATE table USING stream SET assignments WHERE condition: changes the rows that meet the
 * condition for each tuple of the stream.
 */
public class SSQLUpdateStatement extends SSQLTableModifyStatement {

    private final List<TargetedSimpleExpr> assignments;
    private final CExpr where;

    public SSQLUpdateStatement(SSQLTable table, SSQLStream stream, ExprContext ctxt,
            List<TargetedSimpleExpr> assignments, CExpr where) {
        super(table, stream, ctxt);
        this.assignments = assignments;
        this.where = where;
    }

    @Override
    protected String describe() {
        return "UPDATE";
    }
}
