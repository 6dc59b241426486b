/*
 * A list of expressions that emits generated code and flattens multi-component values into a
 * single Expr array. calculate evaluates each expression through calculateValues, normalizes
 * values whose type requires it, and lists each component reference in order. calculateIgnoreNulls
 * does the same but puts null for components of expressions whose idx entry is negative. coerceTo
 * and rewrite build new lists element by element; coerceTo passes idx on, while rewrite and clone
 * leave it null.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A typed list of expressions that can generate code (calculate)
 *
 */
public final class CExprList extends ArrayList<CExpr> implements LocatedItem {

    public CExprList(final Collection<? extends CExpr> c) {
        super(c);
    }


    /**
     * Per-expression indexes. In calculateIgnoreNulls, an expression
     * whose index is >= 0 is included; a negative index yields null
     * for its components.
     */
    private int[] idx = null;


    /**
     * idx is kept as given. calculateIgnoreNulls reads one entry per expression, so it needs at
     * least size() entries.
     */
    public CExprList(final int[] idx, final CExpr... exprs) {
        this(Arrays.asList(exprs));
        this.idx = idx;
    }

    public CExprList(final CExpr... exprs) {
        this(Arrays.asList(exprs));
    }


    public CExprList(final int initalCapacity) {
        super(initalCapacity);
    }


    public CExprList(final int[] idx, final int initalCapacity) {
        super(initalCapacity);
        this.idx = idx;
    }

    public CExprList() {
    }

    public List<CExpr> asList() {
        return this;
    }

    /**
     * Each element is cast, so an element that is not a TargetedSimpleExpr makes this throw
     * ClassCastException.
     */
    public List<TargetedSimpleExpr> asNamedList() {
        final List<TargetedSimpleExpr> ret = new ArrayList<TargetedSimpleExpr>(size());
        for (final CExpr e : this) {
            ret.add((TargetedSimpleExpr) e);
        }
        return ret;
    }

    public int getExprCount() {
        return size();
    }

    public CExpr getExpr(final int i) {
        return get(i);
    }

    public CExpr[] getExpr() {
        final CExpr[] exprs = new CExpr[size()];
        for (int i = 0; i < size(); i++) {
            exprs[i] = get(i);
        }
        return exprs;
    }

    public Expr[] calculate(final GenerationContext genCtxt) {
        return calculate(genCtxt, true);
    }

    /**
     * Requires idx to be set; the constructors without idx leave it null. For example, values with
     * 2 and 1 components and idx [0, -1] give [c0, c1, null]. The array length still counts the
     * skipped components, so positions line up with calculate.
     */
    public Expr[] calculateIgnoreNulls(final GenerationContext genCtxt, final boolean allowSimplify) {
        int simpleExprCount = 0;
        final CValue[] values = calculateValues(genCtxt, allowSimplify);

        // de-frag vals, count simples, and make simplifying assignments if needed
        for (int i = 0; i < values.length; i++) {
            // Normalization comes before counting because the normalized value's component count
            // is the one that gets flattened.
            if (values[i].getType().needsNormalization())
            {
                values[i] = values[i].normalize(genCtxt);
            }

            simpleExprCount += values[i].getDeclCount();
        }

        // flatten them, leaving null for expressions without a real index
        final Expr []ret = new Expr[simpleExprCount];
        int index = 0;
        int exprIdx = 0;
        for( final CValue val : values)
        {
            for(int j=0; j<val.getDeclCount(); j++)
            {
            /*
             * Only components of expressions with a real (non-negative) index
             * are included.
             */
                if (idx[exprIdx]>=0)
                {
                    ret[index++] = val.componentRef(j);
                } else // negative index
                {
                    ret[index++] = null;
                }

            }
            // Advances once per expression, not per component, so that idx stays aligned with the
            // list.
            exprIdx++;

        }
        assert index == ret.length;

        return ret;
    }


    /**
     * For example, expressions with 1, 2 and 1 components produce an array of 4 Expr entries,
     * grouped per expression in list order.
     */
    public Expr[] calculate(final GenerationContext genCtxt, final boolean allowSimplify) {

        int simpleExprCount = 0;
        final CValue[] values = calculateValues(genCtxt, allowSimplify);

        // de-frag vals, count simples, and make simplifying assignments if needed
        for (int i = 0; i < values.length; i++) {
            if (values[i].getType().needsNormalization())
            {
                values[i] = values[i].normalize(genCtxt);
            }

            simpleExprCount += values[i].getDeclCount();
        }

        // flatten them into simpleExprs
        final Expr []ret = new Expr[simpleExprCount];
        int index = 0;
        for( final CValue val : values)
        {
            for(int j=0; j<val.getDeclCount(); j++)
            {
                ret[index++] = val.componentRef(j);
            }

        }
        assert index == ret.length;

        return ret;
    }


    /**
     * Expressions are calculated in list order, so their generated code is emitted in that order.
     */
    public CValue[] calculateValues(final GenerationContext genCtxt, final boolean allowSimplify) {

        final int exprCount = size();
        final CValue[] ret = new CValue[exprCount];

        for (int i = 0; i < exprCount; i++) {
            final CExpr e = get(i);
            ret[i] = e.calculate(genCtxt, allowSimplify);
        }

        return ret;
    }

    /**
     * @param types
     * @return a new CExprList of coerced values
     */
    public CExprList coerceTo(final CType[] types)
    {
        final int exprCount = size();
        // The check runs only with assertions enabled; without it, a types array shorter than the
        // list fails on indexing.
        assert exprCount == types.length : Msg.format("Expected {0} got {1}", exprCount, types.length);
        // idx is carried over so that the coerced list still works with calculateIgnoreNulls.
        final CExprList ret = new CExprList(idx, exprCount);
        for (int i = 0; i < exprCount; i++)
        {
            ret.add(Coercer.coerce(get(i) , types[i]) );
        }
        return ret;
    }

    // ************************************************************************
    // *** LocatedItem implementation
    // ************************************************************************

    public Location getLocation() {
        // The location spans the locations of all elements.
        return Location.superSet(this);
    }

    /**
     * Each element is rewritten into a fresh list; idx is not carried over.
     */
    public CExprList rewrite(final TupleHandle from, final TupleHandle to, final Map<String, String> fieldNameMap) {
        final CExprList list = new CExprList(this.size());
        for (final CExpr e : this) {
            list.add((CExpr) (e.rewrite(from, to, fieldNameMap)));
        }
        return list;
    }

    public CExprList rewrite(final TupleHandle from, final CExpr to) {
        final CExprList list = new CExprList(this.size());
        for (final CExpr e : this) {
            list.add((CExpr) (e.rewrite(from, to)));
        }
        return list;
    }

    @Override
    public CExprList clone()
    {
        // The copy holds the same CExpr objects and does not carry idx.
        return new CExprList( this);
    }

    @Override
    public String toString() {
        final List<String> stringReps = new ArrayList<String>();
        for (final CExpr expr : this) {
            stringReps.add(expr.getStringRep());
        }
        // Produces the elements' text joined in parentheses, for example (a, b).
        return "(" + Util.join(", ", stringReps) + ")";
    }
}
