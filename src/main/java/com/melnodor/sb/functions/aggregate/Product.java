package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class Product extends BasicAgg
{
    public static final String NAME = "product"; //$NON-NLS-1$

    public Product(Location loc, AggregateExpr field)
    {
        super(NAME, loc, field, field.getType(), true);
    }

    // init product to null, ie 1
    @Override
    protected CValue getInitialStateImpl()
    {
        // A null state stands for the empty product. The first non-null value replaces it instead
        // of being multiplied by 1.
        return CValue.createNullValue(CType.DOUBLE);
    }

    @Override
    protected String getIncrExprImpl()
    {
        // Null values are skipped. The first non-null value becomes the state, and later ones
        // multiply into it.
        return MessageFormat.format(
            // state is null, return val
            // val is null, return state
            // otherwise multiply
            "if isnull({0}) then {1} else if isnull({1}) then {0} else {0} * {1}", //$NON-NLS-1$
            "_state", "_arg"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String getDecrExprImpl()
    {
        // Decrement divides the value back out. A zero value cannot be divided out and throws, and
        // decrementing with no state also throws.
        return MessageFormat.format(

            // if incoming is null, return state
            // if incoming is 0, throw division by 0
            // if state is null, throw exception
            // otherwise return state.val/incoming.val
            "if isnull({0}) then {1} else if {0} == 0 then throw(\"div 0\") else if isnull({1}) then throw(\"no state to decrement\") else {1}/{0}", //$NON-NLS-1$
            "_arg", "_state"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected String getResultExprImpl()
    {
        // The state is always a double. The result converts it back to the argument's type by
        // calling the type name as a function, for example int(_state).
        return args[0].getType().toString() + "(" + "_state" + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    protected String getAggStateExprImpl()
    {
        return "double(product(" + "_arg" + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    protected String getMergeExprImpl()
    {
        return MessageFormat.format(
           // if one state is null return the other
           // otherwise multiply them
            "if isnull({0}) then {1} else if isnull({1}) then {0} else {0} * {1}", //$NON-NLS-1$
            "_state1", //$NON-NLS-1$
            "_state2"); //$NON-NLS-1$
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException
    {
        return new Product(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional()
    {
        return true;
    }

}
