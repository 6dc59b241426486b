/*
 * Exposes strvarlen as a STRING function over one argument, whose generated code is just the
 * argument's own value. calculateImpl returns the child's calculated CValue unchanged, so no extra
 * code or conversion is emitted and the result is always exactly the input string.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class StrVarLen extends CFunction {

    public static final String NAME = "strvarlen"; //$NON-NLS-1$

    public StrVarLen(final Location loc, final AggregateExpr string) {
        super(loc, CType.STRING, string);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(final GenerationContext block) {
        // The child's value is returned directly, so both nullness and content pass through
        // unchanged.
        return this.getOnlyChild().calculate(block);
    }

    @Override
    public StrVarLen copyWithDifferentChildren(final List<AggregateExpr> newChildren) throws ExprException {
        // Rebuilds the function from the first new child only, keeping this location.
        return new StrVarLen(this.getLocation(), newChildren.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
