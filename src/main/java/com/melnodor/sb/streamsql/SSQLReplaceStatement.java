/*
 * Marks an insert as a REPLACE: it reuses the whole insert construction and changes only the write
 * fail mode and the statement's name.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.List;

/**
 * REPLACE INTO table ...: a row whose primary key is in the table already replaces that row.
 */
public class SSQLReplaceStatement extends SSQLAbstractInsertStatement {

    public SSQLReplaceStatement(AST location, SSQLTable table, List<String> columns, SSQLAbstractSelect input,
            List<TargetedExpr> target, ExprContext returningCtxt) throws SSQLException {
        super(location, table, columns, input, target, returningCtxt);
    }

    @Override
    protected QueryTypecheckInfo.WriteFailMode getWriteFailMode() {
        // FORCE is the mode under which a row whose primary key already exists replaces that row.
        return QueryTypecheckInfo.WriteFailMode.FORCE;
    }

    @Override
    protected String describe() {
        return "REPLACE";
    }
}
