package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Function that merges multiple lists of the same type sorted ascending into one
 * list of the same type also sorted ascending. This function may take a function
 * that returns a LONG, taking two elements from two of the sub-lists to return:
 *
 * <ul><li>less than 0 if the first element from the first list is less than the element
 * from the second list</li>
 * <li>greater than 0 if the first element from the first list is greater than the
 * element from the second list</li>
 * <li>or 0 if the two elements are equal</li></ul>
 *
 * <p>The function may also take a boolean to determine whether the results should be
 * ascending or descending. Since the default is true, the default is ascending sorting.
 */
public class MergeList extends CAnyListOp
{
    /* The SB language name */
    public static final String NAME = "mergelist";

    @Override
    protected String getFunctionName ()
    {
        return NAME;
    }

    @Override
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll)
    {
        // Check the small number of signatures we can handle and return
        // MAX_VALUE if the signature is anything other than:
        //    mergelist (Any) -> List
        //    mergelist (Any, Function|Builtin) -> List
        //    mergelist (Any, Boolean) -> List
        //    mergelist (Any, Boolean, Function|Builtin) -> List

        if ((args.length < 1) || (args.length > 3)) {
            return Long.MAX_VALUE;
        }

        // Also needed:
        // First, the first argument has to be a list of lists
        // Second, any comparison function has to have two parameters that match
        // the lowest level list type of element and return an long
        CompleteDataType elementType = null;
        // The element type is taken from two levels down. For list(list(int)) it is int, the type
        // each compare-function parameter must accept.
        if (args[0].getType().isList() && ((CListType)args[0].getType()).getElementType().isList()) {
            final CType innerListType = ((CListType)args[0].getType()).getElementType();
            elementType = ((CListType)innerListType).getElementType().createCompleteDataType();
            // OK, the basic arguments are correct
        } else{
            return Long.MAX_VALUE;
        }

        switch (args.length) {
            case 1 :
                // A single list of lists uses the generic comparison in ascending order.
                return 0;
            case 2 :
                // means that the second argument can be boolean
                if (args[1].getType() != CType.BOOL) {
                    return scoreCompareFunctionType (args[1].getType(), elementType);
                }
                return 0;
            case 3 :
                // boolean followed by a function type
                if (args[1].getType() != CType.BOOL) {
                    // With three arguments, the boolean must come before the function.
                    return Long.MAX_VALUE;
                }
                return scoreCompareFunctionType (args[2].getType(), elementType);
            default :
                return Long.MAX_VALUE;
        }
    }

    public static long scoreCompareFunctionType(final CType fnType, final CompleteDataType elementType)
    {
        // The supplied type is scored against (element, element) -> long.
        return CFunctionType.scoreTypeForFunctionCall(fnType, createCompareFunctionType(elementType));
    }

    public static CFunctionType createCompareFunctionType (CompleteDataType elementType)
    {
        // Both parameters share the element type, and the result is a long whose sign orders the
        // pair.
        return new CFunctionType (
                new Schema (
                        null,
                        new Schema.Field[] {new Schema.Field ("f1",elementType), new Schema.Field ("f2",elementType)}),
                        CType.LONG);
    }

    @Override
    public CExpr instantiate (Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
    {
        final CListType outerListType = (CListType) args[0].getType ();
        final CListType listType = (CListType) outerListType.getElementType ();

        // -1 means no builtin compare argument was given.
        int builtinIndex = -1;
        if (args.length == 2) {
            if (args[1].getType() instanceof CBuiltinType) {
                builtinIndex = 1;
            }
        }
        if (args.length == 3) {
            if (args[2].getType() instanceof CBuiltinType) {
                builtinIndex = 2;
            }
        }

        if (builtinIndex != -1) {
            // A builtin comparator is turned into a function with the compare signature, so
            // callCompare can invoke it like any other function.
            args = CAnyListOp.convertBuiltinArgsToFunctions (args, builtinIndex, createCompareFunctionType (listType.getElementType ().createCompleteDataType ()));
        }

        /*
         * for input argument listOfLists (which is a list of sorted lists)
         *   sum up lengths of the lists in the list of lists
         *   create res with that length
         *   for each position in res
         *      loop over listOfLists to find the best current element
         *      res [index] = best element
         *      advance the counter of the list it came from
         */
        return new COp.CopBasedCExpr (loc, ctxt, listType, args) {
            @Override
            public boolean isPurelyFunctional() { return true; }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                // res = null
                final CVarDecl res = new CVarDecl (getLocation (), listType, CG.unique ("retVal"), genCtxt, listType.createNullValue ());
                // listOfLists = Param_0
                final CValue listOfLists = getChild(0).calculate(genCtxt);

                // A null list of lists skips everything below, so the result stays null.
                genCtxt =  genCtxt.startIf(Op.NOT(listOfLists.nullExpr ()));

                final CListType innerList = (CListType) ((CListType)listOfLists.getType ()).getElementType ();
                final CType elementType = innerList.getElementType ();
                VarDecl ascending = null;
                CExpr func = null;
                if (getChildCount () >= 2) {
                    if (getChild (1).getType () == CType.BOOL) {
                        // optional argument
                        ascending = new VarDecl (Type.BOOLEAN, CG.unique ("asc"), CG.BOOL_TRUE).addTo (genCtxt);
                        final CValue boolVal = getChild (1).calculate (genCtxt);
                        genCtxt = genCtxt.startIf (Op.NOT (boolVal.nullExpr()));
                        genCtxt.add (ascending.assign (boolVal.asPrimitiveBool()));
                        genCtxt = genCtxt.endIf ();
                        if (getChildCount () == 3) {
                            func = (CExpr) getChild (2);
                        }
                    } else {
                        // Without a boolean, the second argument is the compare function.
                        func = (CExpr) getChild (1);
                    }
                }

                // funcVar holds the comparison function; without one the generic comparison is used
                CVarDecl funcVar = null;
                if (func != null) {
                    // funcVar = func
                    funcVar = new CVarDecl (func.getType (), CG.unique ("cmpFunc"), genCtxt, func.calculate (genCtxt));
                }

                //
                // Part 1: find the total length of the result array
                //

                // number = listOfLists.length
                VarDecl numberOfLists = outerListType.createLengthInElementsDecl (listOfLists, genCtxt);
                VarDecl index = new VarDecl (Type.INT).addTo (genCtxt);
                VarDecl len = new VarDecl (Type.INT, null, CG.literal (0)).addTo (genCtxt);
                GenerationContext loopCtxt = genCtxt.push (CListType.createElementLoop (index, numberOfLists, genCtxt));
                CValue oneList = outerListType.getElementValue (listOfLists, index);

                // Null sub-lists are skipped here and add nothing to the total length.
                loopCtxt = loopCtxt.startIf (oneList.nullExpr ());
                loopCtxt.add (new Continue ());
                loopCtxt = loopCtxt.endIf ();

                // len += listType.length (oneList);
                loopCtxt.add (new Op.PlusAssign (len, listType.getLength (oneList)));

                // init res
                listType.generateNewArrays (res, len, genCtxt);

                // current read position in each sub-list, all starting at 0
                VarDecl counters = new VarDecl (Type.INT.array (),null,
                        new NewArray (Type.INT, numberOfLists)).addTo (genCtxt);

                // start loop over elements of final list
                // for resIndex = 0; resIndex < len; resIndex++
                VarDecl resIndex = new VarDecl (Type.INT, null, CG.literal (0)).addTo (genCtxt);
                loopCtxt = genCtxt.push (CListType.createElementLoop (resIndex, len, genCtxt));

                // index of the sub-list holding the best element so far
                VarDecl bestElementSource = new VarDecl (Type.INT, null, CG.literal (-1)).addTo (loopCtxt);

                // currentBest = listOfLists[bestElementSource][counters[bestElementSource]]
                CValue currentBest = listType.getElementValue (
                        outerListType.getElementValue (listOfLists, bestElementSource)
                        , counters.arrayElement (bestElementSource)
                        );

                // loop for finding smallest element
                VarDecl innerIndex = new VarDecl (Type.INT, null, CG.literal(0));
                loopCtxt.add (innerIndex);
                // find the list to consider
                CValue listToConsider = outerListType.getElementValue (listOfLists, innerIndex);

                For innerLoop = new For (
                        innerIndex.assign (CG.literal (0)),
                        new Op.LT (innerIndex, listType.getLength (listOfLists)),
                        new Op.PreIncr (innerIndex)
                        );

                loopCtxt.add (innerLoop);
                GenerationContext innerLoopCtxt = loopCtxt.push (innerLoop);

                final Op.ArrayRef positionToConsider = counters.arrayElement (innerIndex);
                // undeConsideration = listToConsider [counters[innerIndex]]
                CValue underConsideration = listType.getElementValue (listToConsider, positionToConsider);

                // check for bounds
                GenerationContext ifOut = innerLoopCtxt.startIf (
                            Op.OR(
                                    listToConsider.nullExpr (),
                                    new Op.GTE (
                                            positionToConsider,
                                            listType.getLength (listToConsider)
                                    )
                            )
                        );
                ifOut.add (new Continue ());
                ifOut.endIf ();

                // if we don't have a best one yet, use whatever we are considering
                GenerationContext ifNoneYet = innerLoopCtxt.startIf (new Op.Equal (bestElementSource, CG.literal (-1)));
                ifNoneYet.add (bestElementSource.assign (innerIndex));
                ifNoneYet.add (new Continue ());
                ifNoneYet.endIf ();

                // if underConsideration < currentBest
                final VarDecl compareResult = new VarDecl (Type.LONG, null, callCompare (currentBest, underConsideration, funcVar, elementType, innerLoopCtxt)).addTo (innerLoopCtxt);
                // change sign if not ascending order
                if (ascending != null)
                    innerLoopCtxt.startIf (new Op.Not (ascending)).add (compareResult.assign (new Op.UMinus (compareResult)));
                // Only a strictly greater best is replaced, so on ties the element from the
                // earlier sub-list is taken first.
                final GenerationContext ifLess = innerLoopCtxt.startIf (Op.GT(compareResult, CG.literal (0)));
                ifLess.add (bestElementSource.assign (innerIndex));
                ifLess.endIf ();
                // This is written after the inner loop, when currentBest refers to the winning
                // sub-list. For [[1,4],[2,3]] the result is [1,2,3,4].
                listType.getElementLValue (res, resIndex)
                        .assignFrom (loopCtxt,
                                currentBest
                                );
                // Consuming the chosen element moves that sub-list's read position forward by one.
                loopCtxt.add (new Op.PreIncr (new Op.ArrayRef (counters, bestElementSource)));
                genCtxt = genCtxt.endIf ();
                return res;
            }

            private Expr callCompare (CValue left, CValue right, CExpr function, CType elementType, GenerationContext genCtxt)
            {
                // without a function, use the generic comparison
                if (function == null) {
                    // Without a function, the element type's own comparison is used.
                    return left.compareToExpr (right, genCtxt);
                }

                final CValue []args = new CValue [] {left, right};
                final CExpr compareCFunc = new CFunctionCallExpr (Location.NOWHERE, function, args);

                // The call result is converted to its external form so it can initialise the long
                // compareResult variable.
                return compareCFunc
                    .calculate (genCtxt)
                    .toExternalExpression (genCtxt);
            }
        };
    }
}
