/*
 * Defines the no-argument getAllHostIPs function, typed as a list of strings. Its generated code
 * calls Util.getAllHostIPs and converts the result through that list type.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * A function to get all host IPs. Requires no arguments. 
 *
 */
public class GetAllHostIPs extends CFunction {
    public static final String NAME = "getAllHostIPs";

    /**
     * Instantiate the function
     *
     * @param loc the location
     */
    public GetAllHostIPs(Location loc) {
        super(loc, CListType.forType(CType.STRING));
    }

    /**
     * @see com.melnodor.sb.expr.op.CFunction#getFunctionName()
     */
    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The addresses are looked up when the generated code runs, not when the expression is
        // compiled.
        return getType().fromExternalExpression(block, new StaticMethodCall(Util.class, "getAllHostIPs"));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren) throws ExprException {
        // With no children there is nothing to replace, so the same instance is returned.
        return this;
    }
}
