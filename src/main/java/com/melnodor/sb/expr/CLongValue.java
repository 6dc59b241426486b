package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.google.common.primitives.Longs;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

/**
 * Represents a <code>long</code> literal value in a parsed SB expression.
 */
public class CLongValue extends CSimpleValue {
    /** Long value held by this literal. */
    private final long value;

    /**
     * Creates a new <code>CLongValue</code> of the given source
     * location and <code>long</code> value.
     *
     * @param loc source location
     * @param value <code>long</code> value for this literal
     */
    public CLongValue(Location loc, long value) {
        super(loc, CType.LONG, CG.literal(value));
        this.value = value;
        // Set only after value is assigned, because getStringRepImpl reads value.
        this.setStringRep(getStringRepImpl());
    }

    /**
     * Returns the value of this <code>CLongValue</code>.
     *
     * @return value of type long
     */
    public long getValue() {
        return value;
    }

    @Override
    protected String getStringRepImpl() {
        // The suffix marks a long literal, for example 42 gives "42L".
        return Long.toString(value) + "L";
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return getValue();
    }

    /**
     * <code>isLiteral</code> always returns true for this method.
     *
     * @return true in all cases
     */
    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        if(o instanceof CLongValue) {
            CLongValue that = (CLongValue)o;
            // Requires both the superclass equality and the same numeric value.
            return super.exprEquals(o) && this.value == that.value;
        }
        return false;
    }

    private int hashVal = 0;
    /**
     * A separate flag is needed because a hash of 0 is a legitimate cached result.
     */
    private boolean computed = false;

    @Override
    public int exprHashCode() {
        // Cached on first use. The value is final, so the hash cannot go stale.
        if (computed) return hashVal;
        computed = true;
        return hashVal = super.exprHashCode() ^ Longs.hashCode(value);
    }
}
