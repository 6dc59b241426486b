/*
 * Builds one query operator for a DELETE statement. The WHERE condition, the LIMIT and any
 * returned targets were bound by the walker against the USING stream's tuple; they are rewritten
 * to the operator's input port once that port exists.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import java.util.List;

/**
 * DELETE FROM table USING stream WHERE condition [ORDER BY ...] [LIMIT n]: a query operator that
 * deletes the rows that meet the condition for each tuple of the stream (at most n of them, in the
 * order given), and outputs the targets for each row deleted when the statement returns some.
 */
public class SSQLDeleteStatement extends SSQLTableModifyStatement {

    private final CExpr where;
    private final OrderDefinition order;
    private final CExpr limit;

    public SSQLDeleteStatement(SSQLTable table, SSQLStream stream, ExprContext ctxt, CExpr where,
            OrderDefinition order, CExpr limit) {
        super(table, stream, ctxt);
        this.where = where;
        this.order = order;
        this.limit = limit;
    }

    @Override
    protected void addQueryOperator(SSQLApplication app, Stream input, Stream output, List<TargetedExpr> outputs)
            throws StreamBaseException {
        // A null schema means the statement returns nothing, and the null outputs list then
        // rewrites to null as well.
        Schema schema = outputs == null ? null : TypecheckInfo.createValidatedSchema(this, outputs, false);
        final TupleHandle from = stream.getTupleHandle();
        // The ORDER BY is resolved against the table's columns before the operator exists, so an
        // ordering error is reported at this statement.
        final OrderDefinition resolved = table.resolveOrder(order, this);
        createOperator(app, "query", op -> {
            // The port handle is only known inside this callback, after createOperator has added
            // the input stream.
            TupleHandle to = inputHandle(op, 0);
            TableQueryTypecheckInfo info = new TableQueryTypecheckInfo(schema,
                    table.getTable(), rewrite(where, from, to), resolved, true, false, rewrite(outputs, from, to), false,
                    null);
            // A missing LIMIT stays null through rewrite, which leaves the deletion unlimited.
            info.setLimit(rewrite(limit, from, to));
            return info;
        }, input, output);
    }

    @Override
    protected String describe() {
        return "DELETE";
    }
}
