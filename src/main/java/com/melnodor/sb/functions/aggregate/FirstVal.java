/*
 * Keeps the very first value seen for an argument, even when that value is null, and returns it as
 * the result. A bare null state could not tell "nothing seen" apart from "null seen", so the state
 * pairs the value with a boolean flag; makeStateType builds that flag, and the state starts as
 * (null, true). The increment stores the argument once and clears the flag. Merging takes the
 * second state only while the first is still unset. Decrement raises an underflow.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/** The "firstval" Aggregate function.
 */
@NeedsSubTupleTransform(true)
public class FirstVal extends BasicAgg {
    public static final String NAME = "firstval"; 

    /*
     * The state is a tuple (val, first): "first" stays true until the
     * first value has been stored in "val", after which the state no
     * longer changes.
     */

    public FirstVal(Location loc, AggregateExpr arg) {
       super(NAME, loc, arg, arg.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        // The tuple order, val then first, must match the field order built in makeStateType.
        return new CTupleValue(getLocation(), makeStateType(args[0]), new CValue[] {args[0].getType().createNullValue(), CValue.literal(true)});
    }

    @Override
    protected String getIncrExprImpl() {
        // Example: from state (null, true), the values 5 then 8 give (5, false), and the state
        // then stays unchanged.
        return MessageFormat.format("if {0}.first then tuple({1} as val, false as first) else {0}", STATE, ARG);
    }

    @Override
    protected String getDecrExprImpl() {
        return "_throwunderflow (\"no state remained for " + getFunctionName() + "\")";
    }
    
    @Override
    protected String getResultExprImpl() {
        return STATE + ".val";
    }
    
    @Override
    protected String getAggStateExprImpl() {
    	// The flag is true only when count() is 0, so an empty group still reads as unset and is
    	// skipped when merging.
    	return "tuple(firstval(" + ARG + ") as val, count()==0 as first)";
    }
    
    @Override
    protected String getMergeExprImpl() {
		// Example: an unset STATE1 merged with STATE2 (7, false) gives (7, false); otherwise
		// STATE1 wins, so STATE1 must be the earlier part.
		return "if " + AggregateExpr.STATE1 + ".first then " + AggregateExpr.STATE2 + " else " + AggregateExpr.STATE1; 
	}

    private static CTupleType makeStateType(AggregateExpr arg) {
        // The val field takes the argument's complete data type, so the stored value keeps the
        // argument's type.
        Schema.Field valField = new Schema.Field("val", arg.getType().createCompleteDataType());
        Schema.Field firstField = new Schema.Field("first", CompleteDataType.forBoolean());
        return CTupleType.forSchema(new Schema(null, new Schema.Field[] {valField, firstField}));
    }

    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
			AggregateExpr child = getOnlyChild();
			return new FirstVal(getLocation(), child.createSubTupleExpr(field));
		}
    
    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
    		return new FirstVal(getLocation(), children.get(0));
    }
    
    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
    
    /** Whether this aggregate can overflow its state.
     */
    @Override
    public boolean canOverflow() {
        return true;
    }

    @Override
    public int getCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    
    @Override
    public boolean isValidAggregateArgument() {
        // Validity is delegated to the single child expression.
        return getOnlyChild().isValidAggregateArgument();
    }
}
