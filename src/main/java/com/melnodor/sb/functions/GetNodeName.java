/*
 * Function node that takes no arguments and yields the node name reported by the runtime
 * environment. It emits getNodeName on the environment expression and wraps the result as an
 * external string. copyWithDifferentChildren narrows its return type to GetNodeName and returns
 * the same instance, because there are no children.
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

public class GetNodeName extends CFunction {

    public GetNodeName(Location loc) {
        super(loc, CType.STRING);
    }

    public static final String NAME = "getNodeName";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        return CType.STRING.fromExternalExpression(block, block.getRuntimeEnv().call("getNodeName"));
    } 

    @Override
    public boolean isModuleInstanceRequired() {
        return true;
    }

    @Override
    public GetNodeName copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return this;
    }
}
