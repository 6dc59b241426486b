/*
 * Registers the shuffle function, which returns a permutation of a list and can take a long second
 * argument. The operator accepts only exact argument shapes through score. instantiate then builds
 * a node whose calculateImpl evaluates the list, handles null and delegates the permutation to
 * CAnyListOp.genPermutedList.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Built-in function to shuffle (permute) a list.
 * <p/>
 * Versions: There are two versions -- shuffle(list<x>) and shuffle(list<x>, long)
 */
public class Shuffle extends CFunctionOp
{
    public static final String NAME = "shuffle";

    public Shuffle()
    { super(NAME); }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
    {
        // The node's type is the first argument's list type, so the result list has the same
        // element type as the input.
        return new CShuffleListExpr(loc, args[0].getType(), args);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        // Score 0 marks an exact match and Long.MAX_VALUE a rejection; the second argument must be
        // exactly LONG, with no coercion from other numeric types.
        if ( args.length == 1)
            return args[0].getType().isList() ? 0 : Long.MAX_VALUE;
        if (args.length == 2)
            return args[0].getType().isList() && args[1].getType().equals(CType.LONG) ? 0 : Long.MAX_VALUE;
        return Long.MAX_VALUE;
    }

    private static class CShuffleListExpr extends InstanceNamedCFunction
    {
        protected CShuffleListExpr(Location loc, CType type, AggregateExpr[] children)
        { super(NAME, loc, type, children); }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt)
        {
            final CListType lType = (CListType) getType(); // Always the type of arg 1
            final CValue list = getChild(0).calculate(genCtxt); // Always arg 1
            final CVarDecl res = new CVarDecl(getLocation(), lType, genCtxt);
            // A null list gives a null result
            genCtxt = ExprUtil.genHandleNullCase(genCtxt, list.nullExpr(), res);
            // When the second child is present it is passed on as an unevaluated expression; with
            // one argument, null is passed instead.
            res.assignFrom(genCtxt, CAnyListOp
                .genPermutedList(genCtxt, list, getChildCount() == 2 ? getChild(1) : null));
            return res;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(java.util.List<AggregateExpr> children) throws ExprException
        { return new CShuffleListExpr(getLocation(), getType(), children.toArray(new AggregateExpr[0])); }

        @Override
        public boolean isPurelyFunctional()
        {
            // Only the two-argument form, whose long argument reaches genPermutedList, is reported
            // as purely functional.
            return getChildCount() == 2;
        }
    }
}
