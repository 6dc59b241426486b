/*
 * Defines the sort list function, which accepts a list plus an ascending flag, a compare function,
 * or both in that order. Scoring checks the optional arguments against the list's element type.
 * instantiate turns a builtin comparator argument into a typed compare function. The generated
 * node evaluates the list and the flag, yields null when either is null, and otherwise hands the
 * list, the flag and an optional comparator variable to SorterGen.sort.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SorterGen;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class Sort extends CAnyListOp
{
    /** Name of this sorting function. */
    public static final String NAME = "sort";

    /**
     * Constructor.
     */
    public Sort()
    { /* nothing */ }

    @Override
    protected String getFunctionName()
    { return NAME; }

    @Override
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll)
    {
        // We need a list of something, and a boolean and/or a compare function
        if (args.length != 2 && args.length != 3)
            return Long.MAX_VALUE;

        // A comparator is scored against the complete data type of the list's elements.
        CType listType = ((CListType) args[0].getType()).getElementType();
        CompleteDataType elementType = listType.createCompleteDataType();

		// Return score for type of second argument. If 2 args, second arg must be bool or fnc.
		// If 3 args, the second must be boolean and the third a function.
        switch (args.length) {
            case 2:
                // With two arguments, a non-boolean second argument is scored as a compare
                // function, as in sort(list, myCmp), while sort(list, false) scores 0.
                if (args[1].getType() != CType.BOOL)
                    return MergeList.scoreCompareFunctionType(args[1].getType(), elementType);
                else
                    return 0;
            case 3:
                // With three arguments the order is fixed: sort(list, true, myCmp) passes, while
                // sort(list, myCmp, true) is rejected because its second argument is not BOOL.
                if (args[1].getType() != CType.BOOL)
                    return Long.MAX_VALUE;
                else
                    return MergeList.scoreCompareFunctionType(args[2].getType(), elementType);
        }
        return Long.MAX_VALUE;
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException
    {
        final CListType listType = (CListType) args[0].getType();

        int builtinIndex = -1;

        if (args.length == 2 && (args[1].getType() instanceof CBuiltinType))
            builtinIndex = 1;

        if (args.length == 3 && (args[2].getType() instanceof CBuiltinType))
            builtinIndex = 2;

        // Only one position is checked for a builtin: index 1 in the two-argument form or index 2
        // in the three-argument form.
        if (builtinIndex != -1) {
            // Convert the builtin into a compare function for the element type
            args = convertBuiltinArgsToFunctions(args, builtinIndex,
                    MergeList.createCompareFunctionType(listType.getElementType().createCompleteDataType()));
        }

        return new COp.CopBasedCExpr(loc, ctxt, listType, args)
        {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt)
            {
                final CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                // Eval list arg
                final CValue listValue = getChild(0).calculate(genCtxt);

                // Evaluate remaining args, if any
                CValue ascending = CValue.literal(true);
                CExpr function = null;

                // The children's layout is recovered from the second child's type: BOOL means it
                // is the flag and any third child is the comparator; otherwise the second child is
                // the comparator itself.
                if (getChild(1).getType() == CType.BOOL) {
                    ascending = getChild(1).calculate(genCtxt);
                    if (getChildCount() == 3)
                        function = (CExpr) getChild(2);
                }
                else {
                    function = (CExpr) getChild(1);
                }

				// Check for nulls
                genCtxt = ExprUtil.genHandleNullCase(
                        genCtxt,
                        Op.OR(listValue.nullExpr(), ascending.nullExpr()),
                        res);

                // Generate function. If !function, then use default ascending/descending sort.
                CVarDecl funcVar = null;
                if (function != null) {
                    // The comparator is evaluated into a uniquely named variable after the null
                    // check, so it is computed only on the non-null path and is referenced by name
                    // inside the sort.
                    funcVar = new CVarDecl(function.getType(), CG.unique("cmpFunc"),
                        genCtxt, function.calculate(genCtxt));
                }
                res.assignFrom(genCtxt, SorterGen.sort(genCtxt, listValue, ascending, funcVar));
                return res;
            }

            @Override
            public boolean isPurelyFunctional()
            { return true; }
        };
    }
}
