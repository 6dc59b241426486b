package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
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
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;

/**
 * StreamBase function which takes a list and a stream element function, and creates a new list
 * by running each element in from the list through the function.
 *
 * <br>For example, it could turn a list of strings into a list of integers with the built-in
 * len() function. Unless the loose variant is used, the lists passed in must have the same
 * number of elements.
 */

public class MapList extends CFunctionOp
{
    /** the SB language name */
    public static final String NAME = "maplist";

    /**
     * the name of the loose variant, which pads shorter lists instead of requiring equal lengths.
     */
    public static final String NAME_LOOSE = "maplist_loose";

    /** Whether this is the loose variant of maplist. */
    private final boolean isLoose;

    /** create a new instance called "maplist" */
    public MapList ()
    {
        // The no-argument form is the strict variant, which requires every list to have the same
        // length.
        this (false);
    }

    /** @param isLoose whether this is the "maplist_loose" variant */
    public MapList (boolean isLoose)
    {
        super (isLoose ? NAME_LOOSE : NAME);
        this.isLoose = isLoose;
    }

    /** the function that actually implements maplist */
    private static class CMapListExpr extends InstanceNamedCFunction
    {
        /** the StreamBase schema of the input fields to the intermediate function */
        Schema functionInputSchema;
        /** whether this is the variant named maplist_loose */
        private final boolean isLoose;

        /**
         * @param loc the source code location
         * @param functionInputSchema the StreamBase schema of the input fields to the intermediate function
         * @param retType the return type to the of the function
         * @param args the arguments to the function
         * @param isLoose whether this is the variant named maplist_loose
         */
        public CMapListExpr(Location loc, Schema functionInputSchema, CListType retType, AggregateExpr[] args, boolean isLoose)
        {
            super (isLoose ? NAME_LOOSE : NAME, loc, retType, args);

            this.functionInputSchema = functionInputSchema;
            this.isLoose = isLoose;
        }

        /** @return true - maplist is a total function with no side-effects */
        @Override
        public boolean isPurelyFunctional()
        {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt)
        {
            // Both helpers below set listLength to the common element count. It starts at -1 so
            // the guard further down can tell when no common length was set.
            final VarDecl listLength = new VarDecl (Type.INT, CG.unique ("lstLen"), CG.literal (-1)).addTo (genCtxt);
            final CValue []inlistValues;
            if (isLoose) {
                // Child 0 is the function, so only children 1 to getChildCount() are treated as
                // lists. The loose variant pads the shorter lists to a common length instead of
                // rejecting them.
                inlistValues = CAnyListOp.genPadShorterArgsLists (genCtxt, getChildrenArray (), 1, getChildCount (), listLength);
            } else {
                // The strict variant compares the lengths of children 1 onward. They must match
                // for listLength to be set.
                inlistValues = CAnyListOp.genCheckListArgsLengthsEqual (genCtxt, getChildrenArray (), 1, getChildCount (), listLength);
            }

            final CVarDecl ret = new CVarDecl (getLocation (), getType (), genCtxt);

            // The function expression is evaluated once, before the element loop, and held in a
            // variable. It is then called per element rather than recomputed per element.
            final CVarDecl function = new CVarDecl (getChild (0).getType (), CG.unique ("mapfunc"), genCtxt, getChild (0).calculate (genCtxt));

            // listLength stays -1 when the lists could not be matched; the result is then null
            genCtxt = genCtxt.startIf (Op.NOT (Op.EQ (listLength, CG.literal (-1))));
            ret.assignFrom (genCtxt,
                    genFunctionCallWithElementsFromLists (genCtxt, function.calculate (genCtxt), inlistValues, listLength));

            // Any list mismatch lands here, and the whole result is a null list of the declared
            // return type.
            genCtxt = genCtxt.addElse ();
            ret.assignFrom (genCtxt, getType ().createNullValue ());
            genCtxt.endIf ();

            return ret;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren (java.util.List <AggregateExpr> children)
            throws ExprException
        {
            // The copy must carry functionInputSchema and isLoose along. Otherwise a copied loose
            // call would turn strict.
            return new CMapListExpr (getLocation (), functionInputSchema,
                    (CListType) getType (), children.toArray (new AggregateExpr [0]),
                    isLoose);
        }

        /**
         * Given a GenerationContext, a C function as a CExpr, and a list of CValues that
         * are checked to be ARRAYs, as well as an initialized VarDecl containing the size
         * for each of the incoming Java arrays, generates a call to a function (given by
         * function) with exactly one element from each list passed in. If any list in
         * the lists is null, it is passed in as null to the function.
         *
         * @param genCtxt the GenerationContext
         * @param function the function to call with elements from lists as parameters
         * @param inputLists lists of the values to pass as parameters to function
         * @param listLength the size of each list
         * @return the thing being assigned to in the call to the function with elements from lists
         */
        public static CVarDecl genFunctionCallWithElementsFromLists
            (GenerationContext genCtxt, CExpr function, CValue [] inputLists, VarDecl listLength)
        {
            // This cast assumes the function already has a CFunctionType. instantiate converts
            // builtin arguments to functions before this class is built.
            final CFunctionType funcType = (CFunctionType) function.getType ();
            final CListType retType = CListType.forType (funcType.getReturnType ());
            final CVarDecl ret = new CVarDecl (function.getLocation (), retType, genCtxt);

            // The result array is sized to listLength before the loop, so every index the loop
            // writes already exists.
            retType.generateNewArrays (ret, listLength, genCtxt);

            final GenerationContext forCtxt = genCtxt.startForCounter (CG.literal (0), listLength);

            final CValue [] args = new CValue [inputLists.length];
            for (int i = 0; i < inputLists.length; ++i) {
                final CListType lType = (CListType) inputLists [i].getType ();

                // Each argument starts as null and is assigned only when its whole list is
                // non-null. A null list therefore feeds null to every call.
                final CVarDecl argVar = new CVarDecl (lType.getElementType (), null, forCtxt, CValue.NULL);
                final GenerationContext ifCtxt = forCtxt.startIf (Op.NOT (inputLists [i].nullExpr ()));
                // All lists are indexed by the same loop counter. For inputs [a,b] and [c,d] the
                // calls are f(a,c) and then f(b,d).
                argVar.assignFrom (ifCtxt, lType.getElementValue (inputLists [i], forCtxt.getForCounter ()));
                ifCtxt.endIf ();

                args [i] = argVar;
            }

            final CExpr funcCall = new CFunctionCallExpr (Location.NOWHERE, function, args);
            retType.getElementLValue (ret, forCtxt.getForCounter ())
                .assignFrom (forCtxt,
                             funcCall.calculate (forCtxt));
            forCtxt.endFor ();

            return ret;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, com.melnodor.sb.expr.ExprContext ctxt, com.melnodor.sb.expr.AggregateExpr[] args) throws com.melnodor.sb.expr.ExprException
    {
        // args[0] is the function and args[1..] are the lists. The same layout is used by
        // getFunctionInputSchema and score.
        final AggregateExpr fnArg = args [0];
        final Schema functionInputSchema = getFunctionInputSchema (args);

        CListType retType;
        if (fnArg.getType () instanceof CBuiltinType) {
            final CBuiltinType builtType = (CBuiltinType) fnArg.getType ();
            final CType fnRetType = builtType.getReturnType (functionInputSchema);

            retType = CListType.forType (fnRetType);
            // A builtin is replaced by a function of the matching signature. The CFunctionType
            // cast in genFunctionCallWithElementsFromLists relies on this.
            args = CAnyListOp.convertBuiltinArgsToFunctions (args, 0, functionInputSchema, fnRetType);
        } else {
            // Only builtin and function types reach here. score gives anything else no function
            // return type to match.
            final CFunctionType fnType = (CFunctionType) fnArg.getType ();
            retType = CListType.forType (fnType.getReturnType ());
        }

        return new CMapListExpr (loc, functionInputSchema, retType, args, isLoose);
    }

        private Schema getFunctionInputSchema(com.melnodor.sb.expr.TypedExpr[] args) throws com.melnodor.sb.expr.ExprException
        {
            // There is one field per list argument; the function argument at index 0 is skipped.
            final ArrayList <Schema.Field> inputSchemaFields = new ArrayList <Schema.Field> (args.length - 1);
            for (int i = 1; i < args.length; ++i)
            {
                final TypedExpr lst = args [i];
                if (lst.getType ().getDataType () != DataType.LIST) {
                    // score catches this exception and reports the call as not matching.
                    throw new ExprException (Location.NOWHERE, "Expected list type. Got " + lst.getType ());
                }

                final CompleteDataType type =
                    lst.getType ()
                    .createCompleteDataType ()
                    .getElementType ();

                // Fields are named after their argument position. For maplist(fn, list(string),
                // list(int)) the schema is (f1 string, f2 int), one element type per list.
                inputSchemaFields.add (new Schema.Field ("f" + i, type));
            }

            return new Schema (null, inputSchemaFields);
        }
        
        @Override
    public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        // A call needs the function plus at least one list.
        if (args.length < 2) {
            return Long.MAX_VALUE;
        }
        final TypedExpr fn = args [0];
        Schema functionInputSchema = null;
		try {
			functionInputSchema = getFunctionInputSchema (args);

            CType fnRetType = null;
            if (fn.getType () instanceof CBuiltinType) {
                fnRetType = ((CBuiltinType) fn.getType ()).getReturnType (functionInputSchema);
            } else if (fn.getType ().getDataType () == DataType.FUNCTION) {
                fnRetType = ((CFunctionType) fn.getType ()).getReturnType ();
            }

            final CFunctionType fromFnType = new CFunctionType (functionInputSchema, fnRetType);
            // This measures how well the supplied function fits a function that takes one element
            // from each list and returns fnRetType.
            return CFunctionType.scoreTypeForFunctionCall (fn.getType (), fromFnType);
		} catch (ExprException e) {
			// A non-list argument makes this signature unusable rather than failing overload
			// resolution.
			return Long.MAX_VALUE;
		}
    }
}
