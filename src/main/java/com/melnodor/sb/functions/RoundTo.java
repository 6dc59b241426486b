/*
 * Rounds a number to a given count of decimal digits. The expression node generates code that
 * yields null when either argument is null, and otherwise calls one of the static roundTo
 * overloads at runtime. The result takes the number argument's type, and the integer overloads
 * reuse the double overload by widening and casting back.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CIntType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.util.Location;

/**
 * Example: round(x.value, 1)
 */
public class RoundTo extends CFunction
{
    public static final String NAME = "round";

    public RoundTo(Location loc, AggregateExpr number, AggregateExpr numDigits)
    {
        super(loc, number.getType(), number, numDigits);
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional()
    { return true; }

    @Override
    protected CValue calculateImpl(final GenerationContext genCtxt)
    {
        final CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);
        assert getChildCount() == 2;
        final CValue number = getChild(0).calculate(genCtxt);
        final CValue numDigits = getChild(1).calculate(genCtxt);
        assert number.getType() instanceof CPrimitiveType && numDigits.getType() instanceof CIntType;

        // Each null condition opens a branch that marks the result null, so only the else block,
        // reached when both arguments are non-null, computes a value.
        final If ifNull = new If().addTo(genCtxt);
        ret.setNull(ifNull.addCondition(number.nullExpr()));
        ret.setNull(ifNull.addCondition(numDigits.nullExpr()));

        // The overload that runs is chosen by the Java type of the number's first component, which
        // matches the int, long or double methods below.
        final Expr methodExpr = new StaticMethodCall(getClass(), "roundTo",
                number.componentRef(0), numDigits.componentRef(0));
        ret.assignFrom(ifNull.getElseBlock(),
            ((CPrimitiveType)getType()).createValue(ifNull.getElseBlock(), methodExpr));
        return ret;
    }

    public static double roundTo(double number, int numDigits)
    {
        // A negative numDigits rounds left of the point: roundTo(1234.0, -2) uses offset 0.01,
        // rounds 12.34 to 12 and returns 1200.0, while roundTo(3.14159, 2) scales to 314.159,
        // rounds to 314 and returns 3.14.
        final double offset = Math.pow(10.0, numDigits);
        return Math.round(number * offset) / offset;
    }

    public static int roundTo(int number, int numDigits)
    {
        return (int)roundTo((double)number, numDigits);
    }

    public static long roundTo(long number, int numDigits)
    {
        return (long)roundTo((double)number, numDigits);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(java.util.List<AggregateExpr> children)
            throws ExprException
    {
        return new RoundTo(getLocation(), children.get(0), children.get(1));
    }
}
