/*
 * Builds the boolean expression notnull(value), which is true exactly when its single argument
 * evaluates to a non-null value.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Implements the StreamBase function notnull(value).
 */
public class NotNull extends CFunction
{
    /* The SB language name */
    public static final String NAME = "notnull";

    /** Constructor. */
    public NotNull (Location loc, AggregateExpr arg)
    {
        super (loc, CType.BOOL, arg);
    }

    @Override
    public String getFunctionName ()
    {
        return NAME;
    }

    @Override
    protected CValue calculateImpl (GenerationContext block)
    {
        // The argument is still evaluated, but only its null test is used, so the result is never
        // itself null.
        return CValue.simple (CType.BOOL, Op.NOT (getOnlyChild ().calculate (block).nullExpr ()));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren (java.util.List<AggregateExpr> children) throws ExprException
    {
        // Only the first child is kept, matching the single argument the constructor accepts.
        return new NotNull (getLocation (), children.get (0));
    }

    @Override
    public boolean isPurelyFunctional ()
    {
        // The null test adds no side effects, so the purity of the whole expression is that of its
        // argument.
        return getOnlyChild ().isPurelyFunctional ();
    }
}
