/*
 * Restricts a targeted expression to ones with no aggregate function. The constructor rejects an
 * aggregate child with an ExprException naming its text, so isSimpleExpr can answer true without
 * checking again.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

/**
 * A targeted expression without aggregate functions: generated code computes it from the input
 * alone.
 */
public class TargetedSimpleExpr extends TargetedExpr {

    public TargetedSimpleExpr(LocatedItem loc, AggregateExpr expr, AsTarget target) throws ExprException {
        super(loc, expr, target);
        // The parent constructor has already run; the check only decides whether construction
        // completes.
        if (expr.containsAggregate()) {
            throw new ExprException(loc, Msg.format("Expected a simple expression; \"{0}\" is an aggregate expression",
                    expr.getStringRep()));
        }
    }

    @Override
    public boolean isSimpleExpr() {
        return true;
    }
}
