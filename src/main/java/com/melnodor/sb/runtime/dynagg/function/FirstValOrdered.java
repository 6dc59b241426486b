/*
 * Defines firstval_ordered on top of FirstLastValOrderedBase, giving it its name, range bounds and
 * access function; op builds the function's lookup entry and is reused by lastval_ordered with its
 * own constructor.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * firstval_ordered(value, id): the value of the first row of the window in the order of the long id (the
 * row of the lowest id), whatever the order the rows arrived in. Rows with a null value or id are
 * left out.
 */
public class FirstValOrdered extends FirstLastValOrderedBase {

    public static final String NAME = "firstval_ordered";

    /** Two arguments, the second coercible to long. */
    public static final COp FIRSTVAL_ORDERED_OP = op(NAME, FirstValOrdered::new);

    /** Makes the aggregate of a call of (value, id). */
    interface Maker {
        /**
         * The id is already coerced to long when make is called.
         */
        AggregateExpr make(Location loc, AggregateExpr arg, AggregateExpr id);
    }

    /** The op of the function named name, of two arguments, the second coercible to long. */
    static COp op(final String name, final Maker maker) {
        return new COp() {
            @Override
            protected String getFunctionName() {
                return name;
            }

            @Override
            public long score(TypedExpr[] args, boolean canCoerceAll) {
                // A call with any other number of arguments scores Long.MAX_VALUE, the largest
                // possible; with two, the score rates how the second argument coerces to long.
                return args.length == 2 ? Coercer.rateCoercion(args[1].getType(), CType.LONG) : Long.MAX_VALUE;
            }

            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                // The value argument passes unchanged; only the id is coerced, so every maker gets
                // a long id.
                return maker.make(loc, args[0], Coercer.coerce(args[1], CType.LONG));
            }
        };
    }

    public FirstValOrdered(Location loc, AggregateExpr arg, AggregateExpr id) {
        super(loc, NAME, arg, id);
    }

    @Override
    protected int getStart() {
        return 0;
    }

    @Override
    protected int getEnd() {
        // The range runs from 0 to DEFAULT_CACHE_SIZE, that is 0 to 10; LastValOrdered uses the
        // same width shifted up by one.
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    protected String getAccessFunction() {
        return "firstelement";
    }

    /** The children are stored as {id, value}. */
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Index 1 is the value and index 0 the id, swapped back into the constructor's (value, id)
        // order.
        return new FirstValOrdered(getLocation(), children.get(1), children.get(0));
    }
}
