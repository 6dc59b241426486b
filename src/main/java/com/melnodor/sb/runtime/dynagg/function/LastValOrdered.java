/*
 * Defines lastval_ordered like firstval_ordered, with the lookup entry made by FirstValOrdered.op,
 * but with its range shifted one up and the last element taken instead of the first.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * lastval_ordered(value, id): the value of the last row of the window in the order of the long id (the
 * row of the highest id), whatever the order the rows arrived in. Rows with a null value or id are
 * left out.
 */
public class LastValOrdered extends FirstLastValOrderedBase {

    public static final String NAME = "lastval_ordered";

    /** Two arguments, the second coercible to long. */
    public static final COp LASTVAL_ORDERED_OP = FirstValOrdered.op(NAME, LastValOrdered::new);

    public LastValOrdered(Location loc, AggregateExpr arg, AggregateExpr id) {
        super(loc, NAME, arg, id);
    }

    @Override
    protected int getStart() {
        return 1;
    }

    @Override
    protected int getEnd() {
        // With DEFAULT_CACHE_SIZE at 10 the range is 1 to 11, the same width as FirstValOrdered's
        // 0 to 10.
        return DEFAULT_CACHE_SIZE + 1;
    }

    @Override
    protected String getAccessFunction() {
        return "lastelement";
    }

    /** The children are stored as {id, value}. */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Swaps the stored {id, value} order back into the constructor's (value, id).
        return new LastValOrdered(getLocation(), children.get(1), children.get(0));
    }
}
