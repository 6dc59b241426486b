/*
 * Builds a boolean expression that tests whether its one child evaluates to null: calculateImpl
 * evaluates the child and wraps that value's null-indicator expression as a BOOL value.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * isnull(dummyExpr)
 *
 */
public class IsNull extends CFunction {

    public static final String NAME = "isnull";

    public IsNull(Location loc, AggregateExpr def) {
        super(loc, CType.BOOL, def);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CValue.simple(CType.BOOL, getOnlyChild().calculate(block).nullExpr());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(java.util.List<AggregateExpr> children) throws ExprException {
        // Only the first entry of the children list is used; any further entries are ignored when
        // the copy is built.
        return new IsNull(getLocation(), children.get(0));
    }
}
