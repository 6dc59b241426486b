/*
 * Keeps the most recent non-null value seen for an argument, in a state of the argument's type
 * that starts null and is returned directly as the result. The increment replaces the state only
 * with non-null values. Merging prefers the second partial state whenever it holds a value.
 * Decrement raises an underflow, so values cannot be removed.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/** The "lastnonnullval" Aggregate function.
 */
@NeedsSubTupleTransform(true)
public class LastNonNullVal extends BasicAgg {
    public static final String NAME = "lastnonnullval"; 
    
    public LastNonNullVal(Location loc, AggregateExpr field) {
        super(NAME, loc, field, field.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return createNull(args[0]);
    }

    @Override
    protected String getIncrExprImpl() {
        // Example: state 3 followed by the values null and 6 stays 3, then becomes 6.
        return MessageFormat.format("if notnull({0}) then {0} else {1}", ARG, STATE);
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
    	return "lastnonnullval(" + ARG + ")";
    }
    
    @Override
    protected String getMergeExprImpl() {
    	// STATE2 wins whenever it is non-null, so it must be the later part; merging 4 with null
    	// gives 4.
    	return "if notnull(" + AggregateExpr.STATE2 + ") then " + AggregateExpr.STATE2 + " else " + AggregateExpr.STATE1; 
    }
    
    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        AggregateExpr child = getOnlyChild();
        // Rebuilds around the child's sub-tuple expression, leaving the rest of the aggregate
        // unchanged.
        return new LastNonNullVal(getLocation(), child.createSubTupleExpr(field));
    }
    
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        return new LastNonNullVal(getLocation(), children.get(0));
    }
}
