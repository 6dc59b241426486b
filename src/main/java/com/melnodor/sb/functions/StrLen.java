/*
 * Compiles the length and strlen function into generated code. calculateImpl evaluates the single
 * string argument once and returns a value whose components are built as generated expressions on
 * request. The null indicator is taken from the argument, and the value component is 0 for a null
 * string and StrGen.length of the string otherwise.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

/**
 * The <tt>length</tt> string function returns the number of characters (not bytes )
 * in a string. If the string is <tt>null</tt>, the length is NULL.
 */
public class StrLen extends CFunction {

    public static final String NAME = "length"; //$NON-NLS-1$
    public static final String ALIAS_NAME = "strlen"; //$NON-NLS-1$

    public StrLen(final Location loc, final AggregateExpr str) {
        super(loc, CType.INT, str);
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(final GenerationContext block) {
        // The child is calculated once and its CValue is captured by the anonymous value below, so
        // both components reuse the same generated code.
        final CValue s = this.getOnlyChild().calculate(block);
        // Component 1 carries nullness; any other component index yields the length expression,
        // which falls back to 0 when the string is null.
        final CValue out = new AbstractCValues.CFunctionValue(this, this.getLocation(), this.getType()) {
            @Override
            public Expr componentRef(final int field) {
                // component 1 is the null indicator
                if (field == 1)
                    return s.nullExpr();
                else
                    return Op.TERNARY(s.nullExpr(), CG.literal(0), StrGen.length(s));
            }
        };
        return out;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> newChildren) throws ExprException {
        // Rebuilds the function from the first replacement child, keeping this location.
        return new StrLen(this.getLocation(), newChildren.get(0));
    }

}
