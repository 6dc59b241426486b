package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TableWriteTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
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

    /**
     * Adds a query operator updating the row whose primary key the condition gives ({@code key =
     * value} for each key field; the rest of the condition is checked on the row found).
     */
    @Override
    protected void addQueryOperator(SSQLApplication app, Stream input, Stream output, List<TargetedExpr> outputs)
            throws StreamBaseException {
        final Schema schema = outputs == null ? null : TypecheckInfo.createValidatedSchema(this, outputs, false);
        AppQueryTable qt = table.getTable();
        TableIndex primary = qt.getIndexes().get(0);
        Schema keySchema = primary.getKeySchema();
        String[] keyFields = new String[keySchema.getFieldCount()];
        for (int i = 0; i < keyFields.length; ++i) {
            keyFields[i] = keySchema.getField(i).getName();
        }
        final PredicateInspector.EqSplit split;
        try {
            split = new PredicateInspector(where).splitEquality(primary, qt.getTupleHandle(), keyFields);
        } catch (QueryPlanner.PlanFailedException e) {
            throw new SSQLException(Msg.format(
                    "UPDATE of table {0} needs a WHERE clause giving each primary key field with =: {1}",
                    table.getName(), e.getMessage()), this);
        }
        final List<TargetedSimpleExpr> key = new ArrayList<TargetedSimpleExpr>();
        for (int i = 0; i < keyFields.length; ++i) {
            key.add(split.getFieldValues()[i].createNamedSimpleExpr(keyFields[i]));
        }
        final TupleHandle from = stream.getTupleHandle();
        createOperator(app, "query", op -> {
            TupleHandle to = inputHandle(op, 0);
            return new TableWriteTypecheckInfo(schema, qt, QueryTypecheckInfo.WriteType.UPDATE,
                    QueryTypecheckInfo.WriteFailMode.IGNORE, null, rewrite(assignments, from, to),
                    rewrite(key, from, to), rewrite(split.getRemainingPredicate(), from, to),
                    rewrite(outputs, from, to), this);
        }, input, output);
    }

    @Override
    protected String describe() {
        return "UPDATE";
    }
}
