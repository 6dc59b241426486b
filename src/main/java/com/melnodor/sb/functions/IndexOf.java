/*
 * Searches one string for another along two paths that must agree. calculateImpl emits code that
 * checks every argument for null and then calls the String method named by getMethodName.
 * calculateCurrentValue does the same search directly. getMethodName and getDefaultIndex can be
 * overridden to search with another method from another default start; the direct path treats any
 * name other than indexOf as lastIndexOf.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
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
 * indexof(haystack, needle) returns the index of the first occurrence of needle in haystack, or
 * -1 if there is none.
 *
 * indexof(haystack, needle, index) does the same, searching from the given index on. A null
 * argument gives null.
 */
public class IndexOf extends CFunction {

    /**
     * Global name for IndexOf
     */
    public static final String NAME = "indexof";

    /**
     * indexof(haystack, needle)
     */
    public IndexOf(Location loc, AggregateExpr string, AggregateExpr strip) {
        super(loc, CType.INT, string, strip);
    }

    /**
     * indexof(haystack, needle, index)
     */
    public IndexOf(Location loc, AggregateExpr string, AggregateExpr strip, AggregateExpr startIdx) {
        super(loc, CType.INT, string, strip, startIdx);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    /**
     * The String method that searches.
     */
    protected String getMethodName() {
        // Called in generated code on the haystack, with the needle and the start index as
        // arguments.
        return "indexOf";
    }

    /**
     * The start of the search when no index is given.
     */
    protected Expr getDefaultIndex(Expr haystackLen) {
        // The haystack length is passed so that a backward search can start from the end; the
        // forward search ignores it and starts at 0.
        return CG.literal(0);
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        CValue haystack = getChild(0).calculate(block);
        CValue needle = getChild(1).calculate(block);
        // The result is null if the haystack or needle is null; a third argument's null is added
        // below.
        Expr isNull = Op.OR(haystack.nullExpr(), needle.nullExpr());
        Expr start;
        if (getChildCount() == 3) {
            CValue index = getChild(2).calculate(block);
            isNull = Op.OR(isNull, index.nullExpr());
            // The index goes into the call unchecked. String.indexOf treats a negative start as 0,
            // so indexof("abc", "c", -5) is 2.
            start = index.toExternalExpression(block);
        } else {
            start = getDefaultIndex(StrGen.length(haystack));
        }
        CVarDecl res = new CVarDecl(getLocation(), getType()).add(block);
        // Declared before the if, so that both branches assign the same result variable.
        GenerationContext ctxt = block.startIf(isNull);
        res.setNull(ctxt);
        ctxt = ctxt.addElse();
        // Example: indexof("banana", "an") gives 1, and with start 2 it gives 3.
        res.assignFrom(ctxt, CType.INT, StrGen.toCG(haystack).call(getMethodName(), StrGen.toCG(needle), start));
        ctxt.endIf();
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        String haystack = (String) getChild(0).getCurrentValue(env);
        String needle = (String) getChild(1).getCurrentValue(env);
        Integer index = getChildCount() == 3 ? (Integer) getChild(2).getCurrentValue(env) : null;
        if (haystack == null || needle == null || (getChildCount() == 3 && index == null)) {
            return null;
        }
        // Recovers the search direction from the method name, because this path calls String
        // directly.
        boolean last = !"indexOf".equals(getMethodName());
        // Without an index, lastIndexOf starts at the haystack length and indexOf at 0; for
        // "banana" and "an" these give 3 and 1.
        int start = index != null ? index.intValue() : last ? haystack.length() : 0;
        return Integer.valueOf(last ? haystack.lastIndexOf(needle, start) : haystack.indexOf(needle, start));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        if (children.size() == 2) {
            return new IndexOf(getLocation(), children.get(0), children.get(1));
        }
        // Any list that does not have exactly two children is read as haystack, needle and index.
        return new IndexOf(getLocation(), children.get(0), children.get(1), children.get(2));
    }
}
