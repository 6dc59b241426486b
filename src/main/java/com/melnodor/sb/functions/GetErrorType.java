/*
 * Function node that turns a class-name argument into the error type string that Errors.forClass
 * yields for it. The argument is rendered as a string expression. The emitted code calls forClass
 * with it and then toString on the result.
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

public class GetErrorType extends CFunction {

    public GetErrorType(Location loc, AggregateExpr className) {
        super(loc, CType.STRING, className);
    }

    public static final String NAME = "getErrorType";

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        CValue className = getOnlyChild().calculate(block);
        Expr expr = className.stringExpr(block);
        // If forClass returns null at run time, the chained toString call in the generated code
        // throws NullPointerException.
        return CType.STRING.fromStringExpression(block, new StaticMethodCall(Errors.class, "forClass", expr)
                .call("toString"));
    } 

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The node is rebuilt at the same location with the replacement child at index 0.
        return new GetErrorType(getLocation(), children.get(0));
    }
}
