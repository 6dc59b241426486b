/*
 * Generates and describes a call of a function value. The function is child 0 and the arguments
 * follow it; copyWithDifferentChildren relies on this layout when it splits new children.
 * calculateImpl either inlines an Inlineable callee, or it emits a null check on the function
 * value, fills a shared argument data class, calls the function's executable component and reads
 * the result from a shared one-field result data class.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * function(args): the call of a function value. The arguments go into a data class of the
 * function's argument schema, the function's apply fills a data class of its return type.
 * Calls of inlineable functions (named schema constructors) become the inlined expression.
 */
public class CFunctionCallExpr extends CExpr {

    protected final AggregateExpr function;
    protected final AggregateExpr[] args;

    public CFunctionCallExpr(Location loc, AggregateExpr function, AggregateExpr[] args) {
        // The return type is taken from a cast without a check, so the function expression must
        // already have a CFunctionType.
        super(loc, ((CFunctionType) function.getType()).getReturnType(), concat(function, args));
        this.function = function;
        // The array is cloned, so later changes to the caller's array do not alter the call.
        this.args = args.clone();
    }

    private static AggregateExpr[] concat(AggregateExpr function, AggregateExpr[] args) {
        AggregateExpr[] ret = new AggregateExpr[args.length + 1];
        ret[0] = function;
        System.arraycopy(args, 0, ret, 1, args.length);
        return ret;
    }

    /** The name of the function called (its variable's name). */
    @Override
    public String getNameString() {
        return function.getNameString();
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        AggregateExpr f = function.getUnwrappedVersion();
        // An inlined call skips the null guard and the data classes; the inlined expression is
        // computed in their place.
        if (f instanceof Inlineable) {
            return ((Inlineable) f).inline(args.length, args).calculate(genCtxt);
        }
        CValue funValue = function.calculate(genCtxt);
        nullGuard(genCtxt, funValue);
        CFunctionType type = (CFunctionType) function.getType();
        // Shared data classes come from DataClassCache: one for the argument schema and one for a
        // one-field schema holding the return type.
        DataClassGen argDC = DataClassCache.createSharedDataClass(type.getArgumentSchema());
        DataClassGen resultDC = DataClassCache.createSharedDataClass(new CType[] { type.getReturnType() });
        VarDecl in = argDC.varDecl(CG.unique("fnArgs"), argDC.New());
        genCtxt.add(in);
        loadArgDataClass(genCtxt, argDC, in);
        VarDecl out = resultDC.varDecl(CG.unique("fnResult"), resultDC.New());
        genCtxt.add(out);
        // apply receives the filled argument instance, the result holder and the argument count,
        // and its return value is cast to the result data class type before being assigned to out.
        genCtxt.add(out.assign(funValue.componentRef(CFunctionType.EXECUTABLE_IND)
                .call("apply", in, out, CG.literal(args.length)).cast(out.getType())));
        // The returned value is read from field 0 of the result data class.
        return resultDC.getValue(out, 0);
    }

    /** Throws an EvalException in generated code when the function value is null. */
    protected void nullGuard(GenerationContext genCtxt, CValue funValue) {
        GenerationContext isNull = genCtxt.startIf(funValue.nullExpr());
        // The thrown message includes the function's printed form.
        isNull.add(new Throw(EvalException.class, "Cannot call a null function: {0}", CG.literal(function.getStringRep())));
        isNull.endIf();
    }

    /** Stores the arguments, coerced to the argument schema, in the data class instance. */
    protected void loadArgDataClass(GenerationContext genCtxt, DataClassGen argDC, Expr instance) {
        com.melnodor.sb.Schema s = ((CFunctionType) function.getType()).getArgumentSchema();
        // The loop stops at the shorter of the argument list and the schema; for example, three
        // arguments against a two-field schema store only the first two.
        for (int i = 0; i < args.length && i < s.getFieldCount(); i++) {
            CType fieldType = CUtil.toCType(s.getField(i));
            // Each argument is computed into the context and coerced to its schema field's type
            // before it is stored.
            CValue v = fieldType.coerceFrom(args[i].calculate(genCtxt));
            argDC.assignValue(genCtxt, i, instance, v);
        }
    }

    @Override
    public boolean isPurelyFunctional() {
        // A call is never treated as purely functional, whatever the function and arguments.
        return false;
    }

    @Override
    protected String getStringRepImpl() {
        // A function expression with precedence below ATOM_PRECEDENCE is parenthesised before the
        // argument list is appended.
        String f = function.getPrecedence() < ATOM_PRECEDENCE ? "(" + function.getStringRep() + ")" : function.getStringRep();
        return createFunctionStringRep(f, args);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The first child is the function and the rest are the arguments, in their original order.
        List<AggregateExpr> a = children.subList(1, children.size());
        return new CFunctionCallExpr(getLocation(), children.get(0), a.toArray(new AggregateExpr[a.size()]));
    }
}
