/*
 * Keeps the first non-null value seen for an argument, in a state of the argument's own type that
 * starts null. The increment template fills the state only while it is still null, and the result
 * is the state itself. Two partial states merge by preferring the first when it holds a value.
 * Removing values is unsupported, because the decrement expression raises an underflow. The
 * sub-tuple and child-copy methods rebuild the same aggregate around a transformed or replacement
 * child.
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

/** The "firstnonnullval" Aggregate function.
 */
@NeedsSubTupleTransform(true)
public class FirstNonNullVal extends BasicAgg {
    public static final String NAME = "firstnonnullval"; 

    public FirstNonNullVal(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return createNull(args[0]);
    }

    @Override
    protected String getIncrExprImpl() {
        // Example: from a null state, the values null, 4 and 9 leave the state null, then 4, then
        // still 4.
        return MessageFormat.format("if isnull({0}) then {1} else {0}", STATE, ARG);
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
    	return "firstnonnullval(" + ARG + ")";
    }
    
    @Override
    protected String getMergeExprImpl() {
		// STATE1 wins whenever it is non-null, so it has to be the earlier partial state.
		return "if notnull(" + AggregateExpr.STATE1 + ") then " + AggregateExpr.STATE1 + " else " + AggregateExpr.STATE2; 
	}

    @Override
	public AggregateExpr createSubTupleExpr(Schema.Field field) {
		AggregateExpr child = getOnlyChild();
		return new FirstNonNullVal(getLocation(), child.createSubTupleExpr(field));
	}
    
    @Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		return new FirstNonNullVal(getLocation(), children.get(0));
	}

}
