package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

/**
 * Represents the literal (i.e., string constant) String value in a parsed SB expression.
 *
 */
public class CStringValue extends CValue {
    /** String value held by this literal. */
    private final String value;

    /** Internal elements of this <code>CStringValue</code> expressed as a CValue. */
    private final CValue delegate;

    /**
     * Creates a new <code>CStringValue</code> with the given <code>String</code>
     * and <code>Location</code> equal to <code>Location.NOWHERE</code>.
     *
     * @param value String value for this literal
     */
    public CStringValue(String value) {
        this(Location.NOWHERE, value);
    }

    /**
     * Creates a new <code>CStringValue</code> with the given <code>String</code>
     * and <code>Location</code>.
     *
     * @param loc source location in StreamBase application
     * @param value String value for this literal
     */
    public CStringValue(Location loc, String value) {
        super(loc, CType.STRING);
        this.value = value;
        // Built once so that componentRef forwards to a value with the standard string component
        // layout.
        this.delegate = StrGen.toCV(CG.literal(value));
    }

    @Override
    protected String getStringRepImpl() {
        // Quoted so that the text reads back as a string literal.
        return ExprUtil.quote(value);
    }

    @Override
    public Expr componentRef(int i) {
        return this.delegate.componentRef(i);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv rtenv) {
        return value;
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
    public boolean exprEquals(final TypedExpr o) {
        if(o instanceof CStringValue) {
            CStringValue that = (CStringValue)o;
            // Same superclass equality and equal string contents.
            return super.exprEquals(o) &&
                Util.equals(value, that.value);
        }
        return false;
    }

    private boolean computed = false;
    /**
     * Cached on first use; the flag is kept separately because the hash may be 0.
     */
    private int hashVal = 0;

    @Override
    public int exprHashCode() {
        if (computed) return hashVal;
        computed = true;
        // Requires a non-null value, since String.hashCode is called directly.
        return hashVal = super.exprHashCode() ^ value.hashCode();
    }
}
