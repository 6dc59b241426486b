/*
 * Running sum of x*y over two arguments, exposed as _arg and _arg1 in the templates. The result
 * type is DOUBLE, and the state starts at the zero of the first argument's type.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class SumOfProducts extends BasicAgg {

    public static final String NAME = "sum_of_products";

    public SumOfProducts(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
        super(NAME, loc, new AggregateExpr[] {arg1, arg2}, CType.DOUBLE, false);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return args[0].getType().zero();
    }

    @Override
    protected String getIncrExprImpl() {
        // A row counts only if both values are non-null; e.g. state 10 with 2 and 3 gives 16.
        return MessageFormat.format("if isnull({0}) or isnull({1}) then {2}"
                + " else {2} + {0}*{1}", "_arg", "_arg1", "_state");
    }

    @Override
    protected String getDecrExprImpl() {
        return MessageFormat.format("if isnull({0}) or isnull({1}) then {2}"
                + " else {2} - {0}*{1}", "_arg", "_arg1", "_state");
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }


    @Override
    protected String getAggStateExprImpl() {
        return "sum_of_products(_arg,_arg1)";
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
        return new SumOfProducts(getLocation(), children.get(0), children.get(1));
    }
}
