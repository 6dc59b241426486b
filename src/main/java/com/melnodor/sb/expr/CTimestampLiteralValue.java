package com.melnodor.sb.expr;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

/**
 * The <code>CTimestampLiteralValue</code> class represents a time constant within an expression.
 *
 */
public class CTimestampLiteralValue extends CSimpleValue {

    /** The {@link Timestamp} value held by this literal. */
    private Timestamp stamp;

    /**
     * Creates a new <code>CTimestampLiteralValue</code> extracting the value from
     * a {@link Timestamp} parameter.
     *
     * @param loc source location in StreamBase application
     * @param stamp timestamp representing literal value
     */
    public CTimestampLiteralValue(Location loc, Timestamp stamp) {
        // Generated code embeds the stamp's raw value as a literal, while calculateCurrentValue
        // returns the Timestamp object itself.
        super(loc, CType.TIMESTAMP, CG.literal(stamp.getValue()));
        this.stamp = stamp;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        return stamp;
    }

    /**
     * Always returns true, as this <code>CValue</code> can only represent a
     * constant expression.
     *
     * @return true in all cases
     */
    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean exprEquals(final TypedExpr o) {
        if(o instanceof CTimestampLiteralValue) {
            CTimestampLiteralValue that = (CTimestampLiteralValue)o;
            // Equal only if the superclass test passes and the Timestamp objects are equal.
            return super.exprEquals(o) &&
                Util.equals(this.stamp, that.stamp);
        }
        return false;
    }

    private int hashVal = 0;
    /**
     * Separate flag because a computed hash of 0 must still count as cached.
     */
    private boolean computed = false;

    @Override
    public int exprHashCode() {
        // Cached on first use; requires a non-null stamp.
        if (computed) return hashVal;
        computed = true;
        return hashVal = super.exprHashCode() ^ stamp.hashCode();
    }
}
