/*
 * Function node that takes no arguments; its generated code calls the static Util.getHostName and
 * wraps the result as a string value. It overrides neither isModuleInstanceRequired nor
 * calculateCurrentValue, so inherited behaviour applies to both.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

public class GetHostName extends CFunction {

    public GetHostName(Location loc) {
        super(loc, CType.STRING);
    }

    public static final String NAME = "getHostName";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromStringExpression(block, new StaticMethodCall(Util.class, "getHostName"));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node has no children, so the same instance is returned as its copy.
        return this;
    }
}
