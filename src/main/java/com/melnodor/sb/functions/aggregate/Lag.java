/*
 * Returns the value before the latest one for an argument. The state is a two-field tuple of the
 * argument's type that starts as a null tuple. The increment shifts the current value into f0 and
 * stores the new one in f1, and the result reads f0. Merging keeps only the second state, and
 * decrement raises an underflow.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/** The "lag" Aggregate function.
 */
@NeedsSubTupleTransform(true)
public class Lag extends BasicAgg { 

    public final static String NAME = "lag";
    
    /* The state is a tuple (f0, f1) holding the previous and the current
     * value; each new value shifts f1 into f0 and becomes the new f1.
     */
    
    private static CType stateType(AggregateExpr arg) {
        return CTupleType.forTypes(new CType[] {arg.getType(), arg.getType()},false);
    }
    
    public Lag (Location loc, AggregateExpr field) {
       super (NAME, loc, field, field.getType(), true);
    }

    @Override
    protected CValue getInitialStateImpl() {
        return stateType(args[0]).createNullValue();
    }

    @Override
    protected String getIncrExprImpl() {
        // Example: state (5, 7) and new value 9 give (7, 9), so the result becomes 7.
        return MessageFormat.format("tuple({0}.f1 as f0, {1} as f1)", STATE, ARG);
    }

    @Override
    protected String getDecrExprImpl() {
        return "_throwunderflow (\"no state remained for " + getFunctionName() + "\")";
    }
    
    @Override
    protected String getResultExprImpl() {
        return STATE + ".f0";
    }
    
    @Override
    protected String getAggStateExprImpl() {
        // Pairs lag(ARG) with lastval(ARG), the same previous/current split that the increment
        // keeps in f0 and f1.
        return "tuple(lag(" + ARG + ") as f0, lastval(" + ARG + ") as f1)";
    }
    
    /* Merging keeps the second (later) state and ignores the first one.
    */

    @Override
    protected String getMergeExprImpl() {
        return STATE2;
    }
    
    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        AggregateExpr child = getOnlyChild();
        // Rebuilds around the child's sub-tuple expression, leaving the rest of the aggregate
        // unchanged.
        return new Lag(getLocation(), child.createSubTupleExpr(field));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Lag(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
