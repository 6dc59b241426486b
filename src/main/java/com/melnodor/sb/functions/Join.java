package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

/**
 * join(string, list) - return a string by concatenating the string
 *   representation of all the elements in list, with the string
 *   inserted between consecutive element values.  If either argument
 *   is null, the result is null.
 *
 * join(list) - convenience function - delegates to join("", list)
 */
public class Join extends COp {

    public static final String NAME = "join";

    public static final String NAME_ALIAS = "joinlist";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        switch (args.length) {
            case 1:
                if ( args[0].getType().isList()) {
                    return 0L;  // join(list) - great!
                }
                break;

            case 2:
                if ( args[1].getType().isList()) {
                    // In the two-argument form the cost is how hard it is to coerce the separator
                    // to a string. A non-list second argument rules this overload out.
                    return Coercer.rateCoercion(args[0].getType(), CType.STRING);
                }
        }
        // Long.MAX_VALUE marks join as not applicable for any other argument count or shape.
        return Long.MAX_VALUE;
    }

    private final static AggregateExpr EMPTY_DELIM = CValue.literal("");

    private static AggregateExpr[] prepareArgs(AggregateExpr[] args) {
        // The one-argument form is rewritten as join("", list). This means calculateImpl always
        // finds the separator at child 0 and the list at child 1.
        return (args.length == 2) ? args : new AggregateExpr[] { EMPTY_DELIM, args[0] };
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {

        return new CopBasedCExpr(loc, ctxt, CType.STRING, prepareArgs(args)) {
            @Override
            public CValue calculateImpl(GenerationContext genCtxt) {

                CValue sep = Coercer.coerce(getChild(0),CType.STRING).calculate(genCtxt);
                CValue vals = getChild(1).calculate(genCtxt);
                // The cast relies on score() having required a list type for the last argument.
                CListType valType = (CListType)vals.getType();

                /* Declare result var */
                CVarDecl res = new CVarDecl(CType.STRING);
                res.add(genCtxt);

                /* Start code which explicitly checks null condition
                 * on the two inputs; the result is null if either is null */
                genCtxt = ExprUtil.genHandleNullCase(genCtxt,
                                                     Op.OR(sep.nullExpr(), vals.nullExpr()),
                                                     res);

                /* Declare StringBuilder to accumulate result */
                VarDecl sb = new VarDecl(StringBuilder.class, null, new New(StringBuilder.class));
                genCtxt.add(sb);

                /* Setup element iteration loop */
                VarDecl elementIndex = new VarDecl(Type.INT);
                genCtxt.add(elementIndex);
                // For an empty list the loop body never runs, so the result is the empty string
                // rather than null.
                VarDecl listLen = valType.createLengthInElementsDecl(vals, genCtxt);
                For loop = CListType.createElementLoop(elementIndex, listLen, genCtxt);

                /* push the new loop onto the code generation stack */
                GenerationContext loopCtxt = genCtxt.push(loop);

                /* At least one element has been added if this loop is
                 * running, so if we're above 0th element we add separator
                 * to StringBuilder at the top of the loop */
                {
                    // The separator is added before every element except index 0. For example, [a,
                    // b, c] with "," gives "a,b,c", with no leading or trailing separator.
                    loopCtxt = loopCtxt.startIf(Op.NOT(Op.EQ_0(elementIndex)));
                    loopCtxt.add(sb.call("append", StrGen.toCG(sep)));
                    loopCtxt = loopCtxt.endIf();
                }

                /* Append current element value to StringBuilder */
                {
                    CValue elementValue = valType.getElementValue(vals, elementIndex);
                    Expr stringExpr = elementValue.stringExpr(loopCtxt);
                    loopCtxt.add(sb.call("append", stringExpr));
                }

                /* done with the loop context */
                loopCtxt = null;

                /* Assign result to output parameter res */
                {
                    Expr resultString = sb.call("toString");
                    // This runs in genCtxt, the context returned by the null check, not in the
                    // loop context. It therefore runs once, after all elements have been appended.
                    res.assignFrom(genCtxt, StrGen.toCV(resultString));
                }

                /* Return the declared output parameter res as an
                 * expression which holds the computed value */
                return res;
            }

            @Override
            public boolean isPurelyFunctional() { return true; }
        };
    }
}
