/*
 * Function node that maps an error type name to its action, returned as a string. The single
 * argument is generated as a string expression and passed to Errors.getType. The emitted code then
 * chains getAction and toString, so the lookup and the conversion both run when the generated code
 * executes.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.util.Location;

public class GetErrorAction extends CFunction {

    public GetErrorAction(Location loc, AggregateExpr errorType) {
        super(loc, CType.STRING, errorType);
    }

    public static final String NAME = "getErrorAction";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The child is generated first so that its string expression can serve as the lookup key.
        CValue errorType = getOnlyChild().calculate(block);
        Expr expr = errorType.stringExpr(block);
        return CType.STRING.fromStringExpression(block, new StaticMethodCall(Errors.class, "getType", expr)
                .call("getAction").call("toString"));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node is rebuilt at the same location with the replacement child at index 0.
        return new GetErrorAction(getLocation(), children.get(0));
    }

}
