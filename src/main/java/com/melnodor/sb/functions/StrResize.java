package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Non-static representation of the <tt>strresize</tt> function
 * which reduces the length of a string to a given number of characters
 * without removing the excess characters.
 */
public class StrResize extends CFunction {

    public static final String NAME = "strresize"; //$NON-NLS-1$

    public StrResize(final Location loc, final AggregateExpr string, final AggregateExpr length) {
        super(loc, CType.STRING, string, length);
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
    protected CValue calculateImpl(final GenerationContext block) {
        // Returns the string unchanged. The length argument is not evaluated here and only the
        // result type is imposed.
        return this.getLeftChild().calculate(block);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> newChildren) throws ExprException {
        // Both children are kept so that the length argument survives rewriting.
        return new StrResize(this.getLocation(), newChildren.get(0), newChildren.get(1));
    }

}
