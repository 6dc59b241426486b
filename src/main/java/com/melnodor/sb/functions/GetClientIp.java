/*
 * Function node with one argument, a connection id, that yields the address string the runtime
 * environment reports for that connection. The argument is generated first. Its string expression
 * is then passed to getConnectionIpAddress on the environment returned by the module's getEnv
 * method.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class GetClientIp extends CFunction {

    public GetClientIp(Location loc, AggregateExpr connectionId) {
        super(loc, CType.STRING, connectionId);
    }

    public static final String NAME = "getClientIP";
    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The single child is generated before the call is built, so that its string form can be
        // spliced in as the call argument.
        CValue connectionId = getOnlyChild().calculate(block);
        Expr expr = connectionId.stringExpr(block);
        return CType.STRING.fromStringExpression(block, new MethodCall(block.getModule(), "getEnv")
                .call("getConnectionIpAddress", expr));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node is rebuilt with the replacement child at index 0, and any later elements are
        // ignored.
        return new GetClientIp(getLocation(), children.get(0));
    }
}
