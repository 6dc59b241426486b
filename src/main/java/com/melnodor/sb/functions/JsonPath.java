/*
 * Compiles jsonpath(json, path) into generated code that coerces both arguments to strings, calls
 * TupleJSONUtil.jsonPath inside a try block and stores the string result in a declared variable.
 * Any exception thrown by that call is caught and rethrown wrapped in an EvalException. score
 * accepts only calls with at least two arguments and rates them by averaging how costly it is to
 * coerce each argument to STRING.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public class JsonPath extends COp {
    public static final String NAME = "jsonpath";
    
    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new CopBasedCExpr(loc, ctxt, CType.STRING, args) { 
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                // The result variable is declared before the try block, so the code that follows
                // the try can still read it.
                CVarDecl ret = new CVarDecl(getLocation(), CType.STRING, genCtxt);

                // Both arguments are coerced and calculated into genCtxt before the Try is built,
                // so their generated code runs outside the try and is not caught by it.
                CValue jsonStr = Coercer.coerce(getChild(0),CType.STRING).calculate(genCtxt);
                CValue pathStr = Coercer.coerce(getChild(1),CType.STRING).calculate(genCtxt);

                Expr jsonStrExpr = StrGen.toCG(jsonStr);
                Expr pathStrExpr = StrGen.toCG(pathStr);

                // Note: play nice with other function exceptions by catching regular java exceptions and throwing a streambase one.
                Try tryBlock = new Try();
                {
                    VarDecl jsonRes = new VarDecl(String.class, null,
                                                  new StaticMethodCall(TupleJSONUtil.class, "jsonPath",
                                                                       jsonStrExpr, pathStrExpr));
                    tryBlock.getBlock().add(jsonRes);
                    // fromExternalExpression converts the raw String from jsonPath into the STRING
                    // value form and assigns it inside the try block.
                    ret.assignFrom(tryBlock.getBlock(), 
                                   CType.STRING.fromExternalExpression(genCtxt, jsonRes, EvalException.class));
                    // The catch wraps the exception in an EvalException, so a failure surfaces as
                    // an evaluation error.
                    Try.CatchBlock catchBlock = tryBlock.addCatch(Exception.class, null);
                    catchBlock.add(new Throw(EvalException.class, catchBlock.getException()));
                    // The Try is added to the outer context only after its body and catch are
                    // complete.
                    genCtxt.add(tryBlock);
                }

                return ret;
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
        };
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if(args.length < 2){
            return Long.MAX_VALUE;
        } else {
            // Example: coercion costs of 4 and 1 give (4 + 1) / 2 = 2 because of integer division.
            return (Coercer.rateCoercion(args[1].getType(), CType.STRING) + 
                    Coercer.rateCoercion(args[0].getType(), CType.STRING)) / 2;
        }
    }

}
