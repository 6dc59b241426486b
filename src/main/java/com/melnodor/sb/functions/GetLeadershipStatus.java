/*
 * Function node that takes no arguments and yields the runtime environment's leadership status as
 * a string. The emitted code calls getLeadershipStatus on the environment expression and then
 * toString, so the conversion happens when the generated code runs. The node declares that it
 * needs a module instance.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class GetLeadershipStatus extends CFunction {

    public GetLeadershipStatus(Location loc) {
        super(loc, CType.STRING);
    }

    public static final String NAME = "getLeadershipStatus";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromStringExpression(block,
                block.getRuntimeEnv().call("getLeadershipStatus").call("toString"));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node has no children, so the same instance is returned as its copy.
        return this;
    }
}
