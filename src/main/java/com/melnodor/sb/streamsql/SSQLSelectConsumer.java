/*
 * Turns a SELECT that consumes an upstream stream into a map operator, preceded by a filter when
 * there is a WHERE. The constructor binds the targets and validates the output schema once.
 * modifyApp is then called with the producing stream and its tuple handle to wire up the
 * operators.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code => SELECT targets [WHERE condition]}: a map of the input, after a filter if there is a
 * condition.
 */
public class SSQLSelectConsumer extends SSQLStreamConsumer {

    private final List<TargetedSimpleExpr> targets;
    private final Schema outputSchema;
    private final CExpr predicate;

    public SSQLSelectConsumer(ExprContext ctxt, TargetList target, CExpr predicate) throws SSQLException {
        this.predicate = requireBoolean(predicate);
        try {
            targets = target.bindSimpleExprs(ctxt);
            outputSchema = TypecheckInfo.createValidatedSchema(target, new ArrayList<TargetedExpr>(targets), false);
        } catch (SSQLException e) {
            // Rethrown unchanged, so it is never wrapped again by the branch below.
            throw e;
        } catch (TypecheckException e) {
            throw new SSQLException(e, e.hasLocation() ? e : target); // at the expression in error
        }
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, final TupleHandle from, Stream input, Stream output)
            throws StreamBaseException {
        Stream in = input;
        // Without a predicate, the map reads the input directly; with one, the filter writes to a
        // fresh anonymous stream, and the map reads that instead.
        if (predicate != null) {
            in = app.createAnonymousStream("filtered", this);
            createOperator(app, "filter", op -> new FilterTypecheckInfo(new Schema[] { input.getSchema() },
                    new CExprList(rewrite(predicate, from, inputHandle(op, 0))), StorageMethod.HEAP), input, in);
        }
        // Both operators rewrite expressions bound to from onto their own first input, so the same
        // bound targets serve whichever stream the map reads.
        createOperator(app, "map", op -> new MapTypecheckInfo(outputSchema,
                new CExprList(rewrite(targets, from, inputHandle(op, 0))), StorageMethod.HEAP), in, output);
    }
}
