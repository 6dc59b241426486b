/*
 * Function node that takes no arguments and yields the runtime environment's URI as a string. It
 * emits getURI followed by toString on the environment expression. It does not override
 * isModuleInstanceRequired, so the inherited setting applies.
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

public class GetServerURI extends CFunction {

    public GetServerURI(Location loc) {
        super(loc, CType.STRING);
    }

    public static final String NAME = "getServerURI";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromStringExpression(block, block.getRuntimeEnv().call("getURI").call("toString"));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node has no children, so the same instance is returned as its copy.
        return this;
    }
}
