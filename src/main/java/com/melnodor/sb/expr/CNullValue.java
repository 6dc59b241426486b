package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * CValue representing a null value.
 */
public class CNullValue extends CValue {

    /**
     * Constructs a CNullValue with the given source location
     * @param loc source location in StreamBase application
     */
    public CNullValue(Location loc) {
        super(loc, CType.NULL);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env)
            throws ExprException, EvalException {
        return null;
    }

    @Override
    public String getStringRepImpl() {
        return "null";
    }

    @Override
    public Expr componentRef(int i) {
        // A null value has no components, so callers must handle the null type before asking for
        // refs.
        throw new IllegalArgumentException("null value has no refs");
    }

    /**
     * Checks for equality with another CNullValue.
     *
     * @param object CNullvalue to which this instance is compared
     *
     * @return true if both are CNullValue, false otherwise
     */
    @Override
    public boolean equals(Object object) {
        // Every CNullValue is equal to every other one, whatever its location.
        return object instanceof CNullValue;
    }

    @Override
    public int hashCode() {
        // Constant so that it stays consistent with equals treating all instances alike.
        return 984703;
    }

    /**
     * isLiteral always returns true for this method.
     *
     * @return true in all cases
     */
    @Override
    public boolean isLiteral() {
        return true;
    }
}
