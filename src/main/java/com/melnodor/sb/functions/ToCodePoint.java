/*
 * Implements toCodePoint, which returns the code point of a string at an index. The generated code
 * calls codePointAt on the string's external form, using a literal 0 as the index when only one
 * argument is given. OP picks the one- or two-argument constructor by argument count. Its score
 * accepts only a first argument of exactly STRING and, if present, a second of exactly INT, with
 * no coercion rating.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Function that takes a string and an optional int and returns the code point in the string
 * at the specified index (0 if omitted).
 *
 */
public class ToCodePoint extends CFunction {

    public static final String NAME = "toCodePoint";

    public ToCodePoint(Location loc, AggregateExpr param) {
        super(loc, CType.INT, param);
    }

    /** The second argument is the index into the string. */
    public ToCodePoint(Location loc, AggregateExpr param, AggregateExpr start) {
        super(loc, CType.INT, param, start);
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue str = getChild(0).calculate(genCtxt);
        // With one child the index is the literal 0, so the code point at the start of the string
        // is returned.
        CValue index = 
                (getChildCount() == 1 
                    ? CValue.literal(0)
                            : getChild(1).calculate(genCtxt));
        CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);
        // The index is passed without a bound check, so codePointAt's own
        // IndexOutOfBoundsException applies to an index outside 0 to length minus 1.
        return ret.assignFrom(genCtxt, getType(), 
                str.toExternalExpression(genCtxt).call("codePointAt", index.toExternalExpression(genCtxt)));
    }

    public static final COp OP = new COp() {
        @Override
        protected String getFunctionName()
        {
            return NAME;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException {
            if (args.length == 2)
                return new ToCodePoint(loc, args[0], args[1]);
            return new ToCodePoint(loc, args[0]);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // With two arguments, an index that is not exactly INT scores Long.MAX_VALUE;
            // otherwise the case falls through to the string test shared with one argument.
            switch (args.length) {
            case 2:
                if (!CType.INT.equals(args[1].getType()))
                    return Long.MAX_VALUE;
                // fall through
            case 1:
                return CType.STRING.equals(args[0].getType()) ? 0 : Long.MAX_VALUE;
            default:
                return Long.MAX_VALUE;
            }
        }

    };

    @Override
    public AggregateExpr copyWithDifferentChildren(
            List<AggregateExpr> flattenedNewChildren) throws ExprException {
        // Chooses the constructor by this node's child count, not by the size of the new list.
        if (getChildCount() == 1)
            return new ToCodePoint(getLocation(), flattenedNewChildren.get(0));
        return new ToCodePoint(getLocation(), flattenedNewChildren.get(0), flattenedNewChildren.get(1));
    }
}
