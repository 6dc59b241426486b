/*
 * Represents a boolean literal that emits a code literal, prints as "true" or "false" and
 * evaluates statically to its value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.google.common.primitives.Booleans;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

public class CBoolLiteralValue extends CBoolValue {

    private final boolean value;

    public CBoolLiteralValue(Location loc, boolean value) {
        super(loc, CG.literal(value));
        this.value=value;
    }

    @Override
    public String getStringRepImpl() {
        return Boolean.toString(value);
    }

    public boolean getValue() {
        return value;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return getValue();
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    /**
     * Matches only another boolean literal with the same value and equal base fields.
     */
    @Override
    public boolean exprEquals(TypedExpr o) {
        if (o instanceof CBoolLiteralValue) {
            CBoolLiteralValue that = (CBoolLiteralValue)o;
            return super.exprEquals(o) && value == that.value;
        } else {
            return false;
        }
    }

    /**
     * The cache uses a separate computed flag because 0 is a valid hash and so cannot mark the
     * cache as empty.
     */
    private int hashVal = 0;
    private boolean computed = false;
    @Override
    public int exprHashCode() {
        if (computed) {
            return hashVal;
        }

        computed = true;
        return hashVal = (super.exprHashCode() ^ Booleans.hashCode(value));
    }
}
