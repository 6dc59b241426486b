/*
 * Describes one end of a range on one key field of an index, as an operator plus an optional bound
 * expression, and turns a bounded end into the condition "field op bound". The constructor ties
 * the two together: BEGIN and END carry no bound, and every other operator carries one, so
 * createComparison only makes sense for ends that have a bound.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * The bound that one key field of an index puts on one end of a range: the field compared to a
 * value, or no bound (BEGIN/END).
 */
public final class RangeBoundSpec implements LocatedItem {

    /**
     * How the field relates to the bound.
     */
    public enum Op {
        /**
         * EQ pins the field to one value; LT, LE, GT and GE bound one side, and of these only LT
         * and GT leave the bound itself out.
         */
        EQ, LT, LE, GT, GE,
        /** No lower bound. */
        BEGIN,
        /** No upper bound. */
        END;

        /**
         * @return true for the ends without a bound
         */
        public boolean isBeginEnd() {
            return this == BEGIN || this == END;
        }

        /**
         * @return true for the comparisons that leave out the bound itself
         */
        public boolean isExclusive() {
            return this == LT || this == GT;
        }

        /**
         * @return true for the comparisons other than equality
         */
        public boolean isRelational() {
            return this == LT || this == LE || this == GT || this == GE;
        }

        /**
         * @return the condition "field op bound"
         */
        public CExpr createComparison(TupleFieldRef field, AggregateExpr bound) {
            // The comparison takes its source location from the bound expression, not from the
            // spec or the field.
            Location loc = bound.getLocation();
            switch (this) {
            case EQ:
                return new CRelExpr.Equal(loc, field, bound);
            case LT:
                return new CRelExpr.LT(loc, field, bound);
            case LE:
                return new CRelExpr.LE(loc, field, bound);
            case GT:
                return new CRelExpr.GT(loc, field, bound);
            case GE:
                return new CRelExpr.GE(loc, field, bound);
            default:
                // BEGIN and END end up here, so callers must test isBeginEnd before asking for a
                // comparison.
                throw new IllegalStateException(this + " compares nothing");
            }
        }
    }

    private final String field;
    private final Op op;
    private final CExpr bound;
    private final Location location;

    /**
     * @param bound the value compared to; null for BEGIN and END
     */
    public RangeBoundSpec(String field, Op op, CExpr bound, Location location) {
        // This invariant is checked only when assertions are enabled: the bound is null exactly
        // when op is BEGIN or END, so a spec such as (x, GE, null) fails the check.
        assert op.isBeginEnd() == (bound == null) : op;
        this.field = field;
        this.op = op;
        this.bound = bound;
        this.location = location;
    }

    public String getField() {
        return field;
    }

    public Op getOp() {
        return op;
    }

    public CExpr getBound() {
        return bound;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        // Prints, for example, "x GE " followed by the bound's text for a bounded end, and just "x
        // BEGIN" when there is no bound.
        return field + " " + op + (bound == null ? "" : " " + bound.getStringRep());
    }
}
