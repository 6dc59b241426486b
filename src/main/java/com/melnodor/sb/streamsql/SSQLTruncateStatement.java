/*
 * TRUNCATE adds one query operator that empties the table for each input tuple. It has an output
 * schema only when RETURNING targets are given.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.TableQueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import java.util.List;

/**
 * TRUNCATE TABLE table USING stream: a query operator that deletes every row of the table for each
 * tuple of the stream.
 */
public class SSQLTruncateStatement extends SSQLTableModifyStatement {

    public SSQLTruncateStatement(SSQLTable table, SSQLStream stream, ExprContext ctxt) {
        super(table, stream, ctxt);
    }

    @Override
    protected void addQueryOperator(SSQLApplication app, Stream input, Stream output, List<TargetedExpr> outputs)
            throws StreamBaseException {
        // With no RETURNING, the schema stays null and output is null as well.
        Schema schema = outputs == null ? null : TypecheckInfo.createValidatedSchema(this, outputs, false);
        // The targets were bound to the stream's handle; the lambda rewrites them onto the
        // operator's input.
        final TupleHandle from = stream.getTupleHandle();
        // No condition and no order are passed, since every row is acted on.
        createOperator(app, "query", op -> new TableQueryTypecheckInfo(schema, table.getTable(), null,
                OrderDefinition.NONE, true, false, rewrite(outputs, from, inputHandle(op, 0)), false, null), input,
                output);
    }

    @Override
    protected String describe() {
        return "TRUNCATE";
    }
}
