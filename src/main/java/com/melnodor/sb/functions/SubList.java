package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Function operator for sublist. The first argument is the list; scoreRemainder rates only the 1
 * to 3 index arguments that follow it.
 */
public class SubList extends CAnyListOp {
    /**
     * Returns the sublist of a list that starts at a given index (inclusive) and ends at a second index (exclusive).
     * Specifically, if the given list L has N elements and the two indices are A and B then the value of the function
     * will be the list of elements L[A], L[A+1], ..., L[B-1] where the indices are 0-based.
     * If the end index is omitted, it defaults to N. An optional increment selects every n-th element.
     * 
     * Neither index nor the increment may be negative, and neither index may exceed N.
     */
    public static final String NAME = "sublist";
    @Override
    protected String getFunctionName()
    {
        return NAME;
    }
    /**
     * Compute how good a match these "other" parameters are.
     * 
     * @param args the expressions whose type we should rate
     * 
     * @return a score which is {@literal <} Long.MAX_VALUE if and only if the 
     * operation can be generated.
     */
    @Override
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
        // Sums the ratings for coercing each index argument to INT. Any argument that cannot be
        // coerced returns Long.MAX_VALUE at once.
        long score = 0;
        long rating;
        switch (args.length) {
        case 2:
            break;
        // With four arguments, the increment (args[3]) is rated first and then falls through to
        // rate the end index (args[2]).
        case 4:
            rating = Coercer.rateCoercion(args[3].getType(), CType.INT);
            if (rating == Long.MAX_VALUE)
                return Long.MAX_VALUE;
            score += rating;
            //$FALL_THROUGH$
        case 3:
            rating = Coercer.rateCoercion(args[2].getType(), CType.INT);
            if (rating == Long.MAX_VALUE)
                return Long.MAX_VALUE;
            score += rating;
            break;
        // Only 2 to 4 arguments are accepted: list, start, optional end, optional increment.
        default:
            return Long.MAX_VALUE;
        }
        rating = Coercer.rateCoercion(args[1].getType(), CType.INT);
        if (rating == Long.MAX_VALUE)
            return Long.MAX_VALUE;
        score += rating;
        
        return score;
    }


    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException 
    {
        final CListType listType = (CListType) args[0].getType();

        // should this be a new kind of COp?
        return new CopBasedCExpr(loc, ctxt, listType, args) {

            // Returns null when the optional argument at index is absent. Otherwise it returns the
            // argument coerced to INT.
            private CValue maybeGetIntChild(int index, GenerationContext genCtxt)
            {
                if (getChildCount() <= index)
                    return null;
                else
                    return Coercer.coerce(getChild(index), CType.INT).calculate(genCtxt);
            }
            
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt)
            {
                final CValue list = getChild(0).calculate(genCtxt);
                final CValue start;
                final CValue end;
                final CValue incr;
                start = maybeGetIntChild(1, genCtxt);
                end = maybeGetIntChild(2, genCtxt);
                incr = maybeGetIntChild(3, genCtxt);

                // Start is always present, since at least two arguments are required. Any null
                // argument makes the whole result null; absent optional arguments add nothing
                // here.
                Expr nullExpr = Op.OR(list.nullExpr(), start.nullExpr());
                if (end != null)
                    nullExpr  = Op.OR(nullExpr, end.nullExpr());
                if (incr != null)
                    nullExpr  = Op.OR(nullExpr, incr.nullExpr());

                CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, 
                        nullExpr, res);

                // len first holds the list length for the bound checks. It is reassigned to end -
                // start before the copy.
                final VarDecl len = new VarDecl(Type.INT, 
                        null, listType.getLength(list));
                nonNullCtxt.add(len);

                // Each check adds a branch to this one If. The result is built only in its else
                // block, reached when no check matches.
                final If boundChecks = new If().addTo(nonNullCtxt);

                Expr startExpr = CType.INT.value(start);
                genCheckNegative(boundChecks, startExpr, "start", NAME);
                genCheckLength(boundChecks, startExpr, len, "start", NAME);

                final Expr endExpr;
                if (end != null) {
                    endExpr = CType.INT.value(end);
                    genCheckNegative(boundChecks, endExpr, "end", NAME);
                    genCheckLength(boundChecks, endExpr, len, "end", NAME);
                    boundChecks.addCondition(Op.GT(startExpr, endExpr)).add(new Throw(EvalException.class, new FormatExpr(
                            "In function {2}: start ({0}) cannot exceed end ({1,number,#})", startExpr, endExpr, CG.literal(NAME))));
                } else {
                    // An omitted end defaults to the list length, so it needs no bound checks.
                    endExpr = len;
                }

                Expr incrExpr = null;
                if (incr != null) {
                    incrExpr = CType.INT.value(incr);
                    genCheckNegative(boundChecks, incrExpr, "increment", NAME);
                }

                final GenerationContext checkedCtxt = nonNullCtxt.push(boundChecks.getElseBlock());
                // After the checks len becomes the span. For example, a list of 10 with start 2
                // and end 7 gives len 5.
                checkedCtxt.add(len.assign(Op.SUBSTRACT(endExpr, startExpr)));
                final Expr resSize;
                if (incrExpr != null) {
                    // With an increment, the result size comes from countStepsInSize over the
                    // span. Without one, the size is the span and the copy uses step 1.
                    resSize = BitOpsGen.countStepsInSize(incrExpr, len);
                } else {
                    resSize = len;
                    incrExpr = CG.literal(1);
                }

                // The result arrays must be allocated before elements are copied into them
                // starting at offset 0.
                listType.generateNewArrays(res, resSize, checkedCtxt);
                listType.generateArrayCopy(checkedCtxt, list, startExpr, 
                        res, CG.literal(0), resSize, incrExpr);
                return res;

            }
        };

    }
}
