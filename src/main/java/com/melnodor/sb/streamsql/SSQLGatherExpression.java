package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.runtime.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT over GATHER streams ON key [TIMEOUT t] (one tuple from each stream with the same key): its targets, bound while the statement is walked, give the output schema.
 * The gather operator it needs has no typecheck in this build, so adding it to an application fails
 * with an error at the expression.
 */
public class SSQLGatherExpression extends SSQLExpression {

    private final List<TargetedSimpleExpr> targets = new ArrayList<TargetedSimpleExpr>();
    private final Schema outputSchema;

    public SSQLGatherExpression(ExprContext ctxt, TargetList target, List streams, AST key, AST timeout, AST timeoutVar) throws SSQLException {
        outputSchema = bindTargets(target, ctxt, targets);
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        throw noOperator("gather");
    }
}
