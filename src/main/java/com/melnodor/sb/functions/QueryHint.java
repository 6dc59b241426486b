/*
 * Represents hint_re, a BOOL-typed function whose only job is to carry a literal regex string. The
 * constructor requires a statically evaluatable STRING argument and stores its value, which
 * getRegex exposes. The generated code always yields true, so using the hint in an expression
 * never changes its result.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * hint_re(String) : A hint that provides a regex for values.
 */
public class QueryHint extends CFunction
{
    public static final String NAME = "hint_re"; //$NON-NLS-1$

    private final String regex;

    public QueryHint(Location loc, AggregateExpr child) throws ExprException
    {
        super(loc, CType.BOOL, child);
        // Rejects any argument that is not a statically evaluatable STRING, for example a field
        // reference or a number.
        if (!child.isStaticallyEvaluatable() || !CType.STRING.equals(child.getType()))
            throw new ExprException(loc, "Hints must be literal string constants."); //$NON-NLS-1$

        try
        {
            // The regex is read once at construction, so getRegex needs no generation context.
            this.regex = (String) child.getStaticValue();
        }
        catch (EvalException e)
        {
            // A failure during static evaluation is rethrown as an ExprException at this hint's
            // location.
            throw new ExprException(getLocation(), e);
        }
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }

    public String getRegex()
    {
        return this.regex;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt)
    {
        // The value is the constant true whatever the regex is.
        return CValue.literal(true);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
    {
        // The copy goes through the constructor again, so the literal-string check is repeated for
        // the new child.
        return new QueryHint(getLocation(), children.get(0));
    }
}
