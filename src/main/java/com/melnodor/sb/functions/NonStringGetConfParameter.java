/*
 * Generates code for configuration lookups whose result is not a string. The default-value
 * argument is evaluated and converted to its external Java form. That value is passed, together
 * with the runtime's configuration file and the path parts gathered into a String array, to a
 * static EvalUtil method with the same name as the function, and the returned Java value is
 * converted back into this function's type.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Location;

/** Base class for {@code getConf****Param} functions that return a non-string type. */
abstract class NonStringGetConfParameter extends BaseGetConfParameter
{
    /**
     * Returning true tells the base class that these lookups need a module instance.
     */
    @Override
    protected boolean requiresModuleInstance ()
    {
        return true;
    }

    @Override
    protected CValue doCalculate (Location loc, GenerationContext block, Expr defaultValueExpr, Expr []pathExpr)
    {
        return getType ().fromExternalExpression(
                block,
                new StaticMethodCall (EvalUtil.class, getFunctionName (),
                                     block.getRuntimeEnv ().call ("getConfFile"),
                                     defaultValueExpr,
                                     new NewArray (String [].class, pathExpr)));
    }

    @Override
    protected Expr getDefaultValueExpr (AggregateExpr arg, GenerationContext block)
    {
        CValue confPathExpr = arg.calculate (block);
        return confPathExpr.toExternalExpression (block);
    }
}
