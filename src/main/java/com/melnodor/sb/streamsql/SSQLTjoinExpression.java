package com.melnodor.sb.streamsql;


import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT over a join of two windowed streams on a condition: its targets, bound while the statement is walked, give the output schema.
 * The join operator it needs has no typecheck in this build, so adding it to an application fails
 * with an error at the expression.
 */
public class SSQLTjoinExpression extends SSQLExpression {

    private final List<TargetedSimpleExpr> targets = new ArrayList<TargetedSimpleExpr>();
    private final Schema outputSchema;

    public SSQLTjoinExpression(SSQLApplication app, ExprContext ctxt, SSQLWinSourceDecl left, SSQLWinSourceDecl right, CExpr where, TargetList target, Location location) throws StreamBaseException {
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
