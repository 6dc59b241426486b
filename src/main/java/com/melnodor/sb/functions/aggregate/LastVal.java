/*
 * Keeps the most recent value seen for an argument, null included, in a state of the argument's
 * type that starts null and is returned directly as the result. Each increment overwrites the
 * state with the argument. Merging takes the second partial state as it is. Decrement raises an
 * underflow, so values cannot be removed. The overrides at the end report a purely functional
 * aggregate that can overflow and uses the default cache size.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.util.Location;

import java.util.List;

/** The "lastval" Aggregate function.
 */
@NeedsSubTupleTransform(true)
public class LastVal extends BasicAgg {
    public static final String NAME = "lastval"; 
    
    public LastVal(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return createNull(args[0]);
    }

    @Override
    protected String getIncrExprImpl() {
        // Every value replaces the state, null included: the values 3 then null leave null, unlike
        // lastnonnullval, which would keep 3.
        return ARG;
    }

    @Override
    protected String getDecrExprImpl() {
        return "_throwunderflow (\"no state remained for " + getFunctionName() + "\")";
    }
    
    @Override
    protected String getResultExprImpl() {
    	return STATE;
    }
    
    @Override
    protected String getAggStateExprImpl() {
    	return "lastval(" + ARG + ")";
    }
    
    @Override
    protected String getMergeExprImpl() {
    	// The second partial state replaces the first, whatever value it holds.
    	return AggregateExpr.STATE2; 
    }
    
    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        AggregateExpr child = getOnlyChild();
        return new LastVal(getLocation(), child.createSubTupleExpr(field));
    }
    
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // Keeps only the first child; any further children in the list are ignored.
        return new LastVal(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean canOverflow() {
        return true;
    }

    @Override
    public int getCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
}
