/*
 * Builds a function that, when its generated code runs, throws an EvalException whose message is
 * the string form of its one argument. calculateImpl places the throw inside an If whose condition
 * is the literal true, added without optimization. It then returns a null value of the declared
 * type, so the expression still has a typed result for the code around it. The type defaults to
 * CType.NULL, and promoteType or copyWithDifferentChildren rebuild the node with a new type or new
 * children.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Function of one argument that always throws an exception, using the string
 * value of the argument expression as the message, when it is evaluated.
 */
public class ThrowFunc extends CFunction
{
    public static final String NAME = "throw";

    public ThrowFunc(Location loc, AggregateExpr arg) {
        // Starts with CType.NULL as the result type; promoteType can later rebuild the node with a
        // concrete type.
        this(loc, CType.NULL, arg);
        
    }

    public ThrowFunc(Location loc, CType ofWhatType, AggregateExpr arg, AggregateExpr arg2) {
        super(loc, ofWhatType, arg, arg2);
    }

    public ThrowFunc(Location loc, CType ofWhatType, AggregateExpr arg) {
        super(loc, ofWhatType, arg);
    }


    @Override
    public String getFunctionName() {
        return NAME;
    }


    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        CValue msg = getOnlyChild().calculate(block);
        Expr msgExpr = msg.stringExpr(block);
        // The If is built unattached and only joins the generated code through block.add below.
        If fakeIf = new If();
        // an always-true condition that is not optimized away, with the throw in the If body
        fakeIf.addConditionNoOptimize(CG.literal(true)).add(new Throw(EvalException.class, msgExpr));
        block.add(fakeIf);
        // The throw fires first at run time, so this null value is not reached there; it only
        // gives the surrounding code a value of the declared type.
        return getType().createNullValue();
    }


    @Override
    public AggregateExpr copyWithDifferentChildren(
            List<AggregateExpr> flattenedNewChildren) throws ExprException
    {
        return new ThrowFunc(getLocation(), getType(), flattenedNewChildren.get(0));
    }

    /**
     * Swaps in the requested type directly rather than adding a conversion, because a node that
     * always throws can stand in for a value of any type.
     */
    public AggregateExpr promoteType(Location location, CType toType, AggregateExpr original) {
        return new ThrowFunc(location, toType, original);
    }
}
