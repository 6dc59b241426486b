/*
 * Generates code that sets a dynamic variable, named by the first argument, to the second
 * argument's value through the module instance, and always yields true. Because it has a side
 * effect, it is reported as neither purely functional nor statically evaluatable. It requires a
 * module instance for the setDynamicVariable call.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Built-in function to set a dynamic variable.
 */
public class SetDynvar extends CFunction
{
    public static final String NAME = "_setDynvar";

    public SetDynvar(Location loc, AggregateExpr name, AggregateExpr value)
    {
        super(loc, CType.BOOL, name, value);
    }

    @Override
    public String getFunctionName()
    {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional()
    { return false; }

    @Override
    public boolean isStaticallyEvaluatable()
    { return false; }

    @Override
    protected CValue calculateImpl(final GenerationContext block)
    {
        CType.STRING.fromExternalExpression(block, block.getRuntimeEnv().call("getNodeName"));
        final CValue name = getChild(0).calculate(block);
        final CValue value = getChild(1).calculate(block);

        final CVarDecl ret = new CVarDecl(CType.BOOL);
        ret.addTo(block);
        // Both values are converted to external form before they are passed to setDynamicVariable,
        // and the call is wrapped in a try/catch whose handler prints an error message.
        Expr whatToDo = block.getModule().call("setDynamicVariable",
            name.toExternalExpression(block),
            value.toExternalExpression(block));
        block.add(CG.wrapInTryCatch(whatToDo,
            CG.println("error setting dynvar"),
            false));
        // The result is true even when setting fails, because this assignment follows the
        // try/catch unconditionally.
        ret.assignFrom(block, CValue.literal(true));
        return ret;
    }

    @Override
    public boolean isModuleInstanceRequired()
    { return true; }

    @Override
    public SetDynvar copyWithDifferentChildren(java.util.List<AggregateExpr> children)
            throws ExprException
    {
        return new SetDynvar(getLocation(), children.get(0), children.get(1));
    }
}
