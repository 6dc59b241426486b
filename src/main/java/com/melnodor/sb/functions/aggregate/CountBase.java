/*
 * Supplies the shared expression text for counting aggregates. Increment and decrement change the
 * state by one, and skip the row when the argument is null. Merge adds two partial counts, and the
 * result is the state itself. Subclasses supply the initial state and createInstance, which
 * copyWithDifferentChildren uses.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

abstract class CountBase extends BasicAgg{
    protected CountBase(String opName, Location loc, CType retval) {
        // A null argument builds the argument-less form, which counts every row.
        super(opName, loc, (AggregateExpr) null, retval, false);
    }

    protected CountBase(String opName, Location loc, AggregateExpr arg, CType retval) {
        super(opName, loc, arg, retval, false);
    }

    protected abstract AggregateExpr createInstance(Location loc, AggregateExpr arg);
    
    @Override
    protected String getIncrExprImpl() {
        if(args == null || args.length == 0) {
            return "_state + 1";
        }
        // {0} becomes _state and {1} becomes _arg. For example, a state of 4 with a null _arg
        // stays 4, and with a non-null _arg becomes 5.
        return MessageFormat.format("if isnull({1}) then {0} else  {0} + 1 ", "_state", "_arg");
    }

    @Override
    protected String getDecrExprImpl() {
        if(args == null || args.length == 0) {
            return "_state -1";
        }
        // Mirrors the increment, so retracting a row undoes exactly what adding it did.
        return MessageFormat.format("if isnull({1}) then {0} else {0} - 1", "_state", "_arg");
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }
    
    @Override
    protected String getMergeExprImpl() {
        // Partial counts add, so 3 and 4 merge to 7.
        return "_state1 + _state2";
    }
    
    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        comment(genCtxt, "calculate " + getStringRep());
        return state.ref(genCtxt.getWindowObj());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
    throws ExprException {
        // Only zero or one child is accepted; zero rebuilds the argument-less form, and any other
        // number throws.
        if(children.isEmpty()) {
            return createInstance(getLocation(), null);    
        }
        if(children.size() == 1) {
            return createInstance(getLocation(), children.get(0));
        }
        throw new RuntimeException("wrong number of children to copy countlong");
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

}
