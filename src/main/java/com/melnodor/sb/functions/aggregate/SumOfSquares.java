/*
 * Running sum of squares with add, subtract and merge templates. The result type and the zero
 * starting state both come from the argument's type.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class SumOfSquares extends BasicAgg {

    public static final String NAME = "sum_of_squares";

    public SumOfSquares(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), false);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return args[0].getType().zero();
    }

    @Override
    protected String getIncrExprImpl() {
        // A null argument leaves the state unchanged; otherwise the square is added, e.g. state 5
        // with argument 3 gives 14.
        return MessageFormat.format("if isnull({0}) then {1}" + " else {1} + {0}*{0}",
                "_arg", "_state");
    }

    @Override
    protected String getDecrExprImpl() {
        // This mirrors the increment, so removing a value exactly undoes adding it.
        return MessageFormat.format("if isnull({0}) then {1}" + " else {1} - {0}*{0}",
                "_arg", "_state");
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        return "sum_of_squares(_arg)";
    }

    @Override
    protected String getMergeExprImpl() {
        // A null partial result on either side yields the other side.
        return MessageFormat.format("if isnull({0}" + ") then {1}"
                + " else if isnull({1}) then {0}" + " else {0} + {1}", "_state1", "_state2");
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        return new SumOfSquares(getLocation(), children.get(0));
    }
}
