/*
 * Tests a string for emptiness in two matching forms. calculateImpl emits code that declares a
 * bool result, sets it to null when the argument is null and otherwise to StrGen's emptiness
 * check. calculateCurrentValue does the same on the evaluated value.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * isempty(string): true for a string of length 0, null for a null string.
 */
public class IsEmpty extends CFunction {

    public static final String NAME = "isempty";

    public IsEmpty(Location loc, AggregateExpr string) {
        super(loc, CType.BOOL, string);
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
        CValue s = getOnlyChild().calculate(block);
        CVarDecl res = new CVarDecl(getLocation(), getType()).add(block);
        // Branching on null first means StrGen.isEmpty only runs on a non-null string.
        GenerationContext ctxt = block.startIf(s.nullExpr());
        res.setNull(ctxt);
        ctxt = ctxt.addElse();
        res.assignFrom(ctxt, CType.BOOL, StrGen.isEmpty(s));
        ctxt.endIf();
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        String s = (String) getOnlyChild().getCurrentValue(env);
        // A null argument yields null rather than true or false; "" gives true and " " gives
        // false.
        return s == null ? null : Boolean.valueOf(s.isEmpty());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new IsEmpty(getLocation(), children.get(0));
    }
}
