/*
 * Lets one CFunction subclass serve many functions by taking the function name from a constructor
 * argument instead of a fixed override.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/** A sub-class of <code>CFunction</code> that gets its function name from the instance. */
public abstract class InstanceNamedCFunction extends CFunction {
    private final String functionName;

    protected InstanceNamedCFunction(final String functionName, final Location loc,
            final CType returnType, final AggregateExpr ... args) {
        super(loc, returnType, args);

        this.functionName = functionName;
    }

    @Override
    public String getFunctionName() {
        // The assertion fires only when assertions are enabled and a null name was passed to the
        // constructor.
        assert functionName != null : "function name is null - abstract class not overridden";
        return functionName;
    }
}
