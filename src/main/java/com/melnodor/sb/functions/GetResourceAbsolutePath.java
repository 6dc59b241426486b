/*
 * Function node with one argument, a resource name, that yields the absolute path the runtime
 * environment reports for it. The argument is generated as a string expression. It is passed to
 * getResourceAbsolutePath on the environment returned by the module's getEnv method, and the
 * result is wrapped as a string value.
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

public class GetResourceAbsolutePath extends CFunction {

    public GetResourceAbsolutePath(Location loc, AggregateExpr expression) {
        super(loc, CType.STRING, expression);
    }

    public static final String NAME = "getResourceAbsolutePath";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The child is generated first so that its string expression can be passed as the resource
        // name.
        CValue resourceName = getOnlyChild().calculate(block);
        Expr expr = resourceName.stringExpr(block);
        return CType.STRING.fromStringExpression(block, new MethodCall(block.getModule(), "getEnv")
                .call("getResourceAbsolutePath", expr));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node is rebuilt at the same location with the replacement child at index 0.
        return new GetResourceAbsolutePath(getLocation(), children.get(0));
    }
}
