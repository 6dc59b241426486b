/*
 * Declares the aggregate function that returns its whole per-window state as its result. It passes
 * the function name, the three arguments and a state type computed from the value argument to
 * UniqueOrderedBase, which does the accumulating.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * uniquewithcount_ordered(value, n, id): the distinct non-null values of the window with how
 * often each occurs and the long ids of its rows, as a tuple of the lists values, counts and
 * seqNums. It is the state that unique_ordered keeps, so partial results of it merge.
 */
public class UniqueWithCountOrdered extends UniqueOrderedBase {

    public static final String NAME = "uniquewithcount_ordered";

    public UniqueWithCountOrdered(Location loc, AggregateExpr value, AggregateExpr numUnique, AggregateExpr id) {
        // The state tuple's field types come from the value argument's type, through the base
        // class's makeStateType.
        super(NAME, loc, value, numUnique, id, makeStateType(value));
    }

    @Override
    protected String getResExpr() {
        // The result is the state itself, not an expression computed from it.
        return "_state";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Children arrive in constructor order: value, number of unique values, then id.
        return new UniqueWithCountOrdered(getLocation(), children.get(0), children.get(1), children.get(2));
    }
}
