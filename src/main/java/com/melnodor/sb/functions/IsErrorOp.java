/*
 * Registers the isError operator. score admits only a single function-typed argument, instantiate
 * builds an IsErrorExpr around it, and that expression's generated code reads the function's
 * executable component and asks the FunctionBase whether it is in error.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * isError(f): whether the function value f is in error, such as a function whose body failed
 * to compile and only raises that error. A null function gives null.
 */
public class IsErrorOp extends CFunctionOp {

    public static final String NAME = "isError";

    public IsErrorOp() {
        super(NAME);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Exactly one function-typed argument scores 0. Any other call, such as two arguments or
        // one int, scores Long.MAX_VALUE, which is why instantiate takes args[0] without checking.
        return args.length == 1 && args[0].getType().isFunction() ? 0 : Long.MAX_VALUE;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new IsErrorExpr(loc, args[0]);
    }

    private static class IsErrorExpr extends InstanceNamedCFunction {
        IsErrorExpr(Location loc, AggregateExpr function) {
            super(NAME, loc, CType.BOOL, function);
        }

        @Override
        public boolean isPurelyFunctional() {
            // Purity follows the argument, since the result depends only on the function value.
            return getOnlyChild().isPurelyFunctional();
        }

        @Override
        protected CValue calculateImpl(GenerationContext block) {
            CValue f = getOnlyChild().calculate(block);
            CVarDecl res = new CVarDecl(getLocation(), getType()).add(block);
            // A null function value never reaches the cast and call in the else branch.
            GenerationContext ctxt = block.startIf(f.nullExpr());
            res.setNull(ctxt);
            ctxt = ctxt.addElse();
            // The executable component is cast to FunctionBase before isError is called; a
            // CoercedFunctionBase answers by delegating to its inner function.
            res.assignFrom(ctxt, CType.BOOL,
                    new Cast(FunctionBase.class, f.componentRef(CFunctionType.EXECUTABLE_IND)).call("isError"));
            ctxt.endIf();
            return res;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Only the first child is used, since the operator has exactly one argument.
            return new IsErrorExpr(getLocation(), children.get(0));
        }
    }
}
