/*
 * Represents a double literal with a code literal, a string form from Double.toString, and a boxed
 * Double when evaluated statically.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.google.common.primitives.Doubles;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

public class CDoubleValue extends CSimpleValue {
    private final double value;

    /**
     * The string form is fixed at construction, e.g. 1.5 prints "1.5" and 1e10 prints "1.0E10".
     */
    public CDoubleValue(Location loc, double value) {
        super(loc, CType.DOUBLE, CG.literal(value));
        this.value = value;
        setStringRep(getStringRepImpl());
    }

    @Override
    protected String getStringRepImpl() {
        return Double.toString(value);
    }

    public double getValue() {
        return value;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return new Double(getValue());
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    /**
     * Requires the other expression to be a double literal as well, and compares the two values
     * with primitive ==.
     */
    @Override
    public boolean exprEquals(TypedExpr o) {
        if (o instanceof CDoubleValue) {
            CDoubleValue that = (CDoubleValue)o;
            return super.exprEquals(o) && value == that.value;
        } else {
            return false;
        }
    }

    /**
     * The hash is cached after the first call, with a separate flag because 0 is a valid hash.
     */
    private int hashVal = 0;
    private boolean computed = false;
    @Override
    public int exprHashCode() {
        if (computed) {
            return hashVal;
        }

        computed = true;
        return hashVal = (super.exprHashCode() ^ Doubles.hashCode(value));
    }
}
