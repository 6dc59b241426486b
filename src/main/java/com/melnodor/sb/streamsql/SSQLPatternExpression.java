package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT over a pattern of stream tuples matched within a time: its targets, bound while the statement is walked, give the output schema.
 * The pattern operator it needs has no typecheck in this build, so adding it to an application fails
 * with an error at the expression.
 */
public class SSQLPatternExpression extends SSQLExpression {

    private final List<TargetedSimpleExpr> targets = new ArrayList<TargetedSimpleExpr>();
    private final Schema outputSchema;

    public SSQLPatternExpression(ExprContext ctxt, Template template, AST size, AST with, AST withName, TargetList target, CExpr where) throws StreamBaseException {
        outputSchema = bindTargets(target, ctxt, targets);
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        throw noOperator("pattern");
    }
}
