/*
 * String variant of the configuration-parameter lookup. BaseGetConfParameter handles the
 * arguments, and this class supplies the name, the result type and the emitted call. The generated
 * code calls a static EvalUtil method named after this function. It passes the runtime
 * environment's configuration file, the default value and the path segments packed into a new
 * String array.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Location;

public class GetConfParameter extends BaseGetConfParameter {

    public static final String NAME = "get_conf_param";
    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    protected boolean requiresModuleInstance() {
        return true;
    }

    @Override
    protected CValue doCalculate(Location loc, GenerationContext block, Expr defaultValueExpr, Expr[] pathExpr) {
        // The static method name comes from getFunctionName, so EvalUtil must expose
        // get_conf_param taking the configuration file, the default and a String array.
        return CType.STRING.fromStringExpression(block,
                new StaticMethodCall(EvalUtil.class, getFunctionName(), block.getRuntimeEnv().call("getConfFile"), 
                        defaultValueExpr, new NewArray(String[].class, pathExpr)));
    }

    @Override
    protected CType getType() {
        return CType.STRING;
    }

    @Override
    protected Expr getDefaultValueExpr(AggregateExpr arg, GenerationContext block) {
        // The default value is taken as a string expression, matching the string result type.
        return getStringExpr(arg, block);
    }
}
