package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT over a join of two streams on a field of the right being between fields of the left: its targets, bound while the statement is walked, give the output schema.
 * The join operator it needs has no typecheck in this build, so adding it to an application fails
 * with an error at the expression.
 */
public class SSQLVjoinExpression extends SSQLExpression {

    private final List<TargetedSimpleExpr> targets = new ArrayList<TargetedSimpleExpr>();
    private final Schema outputSchema;

    public SSQLVjoinExpression(ExprContext ctxt, SSQLStream left, SSQLStream right, AST rightField, AST leftField1, AST leftField2, AST lowMark, AST highMark, CExpr predicate, AST size, TargetList target, TupleHandle rightStandIn) throws StreamBaseException {
        outputSchema = bindTargets(target, ctxt, targets);
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        throw noOperator("join");
    }
}
