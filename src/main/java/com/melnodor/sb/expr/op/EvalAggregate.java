/*
 * Provides _evalaggregate, whose single argument must be a string known when the expression is
 * built. instantiate evaluates that argument statically, parses the text in the caller's
 * expression context and returns the parsed expression in place of the call, so no node for the
 * call itself stays in the tree.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * _evalaggregate(text): the aggregate expression written in the constant string text, bound in
 * the context of the call, as if it stood there itself; so _evalaggregate("sum(price)") is
 * sum(price).
 */
public final class EvalAggregate {

    public static final String NAME = "_evalaggregate";

    private EvalAggregate() {
    }

    public static class EvalAggreagateOp extends CFunctionOp {

        public EvalAggreagateOp() {
            super(NAME);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Only a single string-typed argument matches, with score 0; no coercion is offered.
            return args.length == 1 && CType.STRING.equals(args[0].getType()) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            Object text = null;
            // A non-constant argument leaves text null, so the check below rejects it with the
            // same message as a constant of another type.
            if (args[0].isStaticallyEvaluatable()) {
                try {
                    text = args[0].getStaticValue();
                } catch (EvalException e) {
                    // An evaluation failure is rethrown at the call's location.
                    throw new ExprException(loc, e);
                }
            }
            if (!(text instanceof String)) {
                throw new ExprException(loc, Msg.format("The argument of {0} must be a constant string", NAME));
            }
            // The text is parsed with ctxt, so the names in it resolve as they would at the call
            // site.
            return ctxt.parse((String) text);
        }
    }
}
