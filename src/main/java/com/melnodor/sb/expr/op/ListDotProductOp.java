/*
 * Implements dotproduct, the sum over element positions of the product of the elements at that
 * position across two or more numeric lists. score accepts an argument set only when
 * calcReturnElementType finds a common primitive numeric element type, and instantiate relies on
 * that to cast the result type. Generated code makes two passes. The first ORs together the null
 * state of every argument and every list element while recording the longest list length. The
 * second builds the multiply-and-add loop up to that length, in the context used for the non-null
 * case.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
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
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Dot product of two or more numeric lists.
 */
public class ListDotProductOp extends COp {
    public static final String NAME = "dotproduct";

    @Override
    protected String getFunctionName() { return NAME; }


    @Override
    public CExpr instantiate(final Location loc, final ExprContext ctxt,
                             final AggregateExpr[] args) throws ExprException {

        // This routine assumes that score() has already been called.

        final CPrimitiveType retType = (CPrimitiveType)calcReturnElementType(args);

        return new COp.CopBasedCExpr(loc, ctxt, retType, args) {
            @Override
            public boolean isPurelyFunctional() { return true; }

            @Override
            protected CValue calculateImpl(final GenerationContext genCtxt) {

                final CVarDecl res = new CVarDecl(getLocation(), retType, genCtxt);

                // Check for nulls, also check for various list lengths at runtime.

                VarDecl nullValue = new VarDecl(boolean.class, null, CG.literal(false));
                // The flag starts false and accumulates the null tests of the children and then of
                // their elements.
                genCtxt.add(nullValue);

                VarDecl maxLen = new VarDecl(int.class, null, CG.literal(0));
                // Holds the length of the longest non-null list seen, which bounds the summing
                // loop.
                genCtxt.add(maxLen);

                List<CValue> children = new ArrayList<CValue>(getChildCount());

                for (AggregateExpr child : getChildrenArray()) {

                    final CValue childVal = child.calculate(genCtxt);

                    children.add(childVal);

                    genCtxt.add(nullValue.assign(
                                Op.OR(nullValue, childVal.nullExpr())));

                    // Given what score accepts, a non-list argument can only be NULL-typed, so it
                    // contributes only to the null flag.
                    if (childVal.getType().isList()) {
                        final CListType childType = (CListType)childVal.getType();

                        If nullCheck = new If();
                        genCtxt.add(nullCheck);
                        // Lengths and elements are read only while no null has been found, so a
                        // null list is never measured.
                        Block nonNullBlock = nullCheck.addCondition(Op.NOT(nullValue));

                        final VarDecl childLen = childType.createLengthInElementsDecl(childVal, nonNullBlock);

                        // The result iterates over the length of the longest list.

                        nonNullBlock.add(maxLen.assign(Op.MATHMAX(maxLen, childLen)));

                        // Any null element makes the whole result null.

                        final VarDecl index = new VarDecl(int.class, null, CG.literal(0));
                        nonNullBlock.add(index);

                        For elementLoop = CListType.createElementLoop(index, childLen, nonNullBlock);

                        CValue elementValue = childType.getElementValue(childVal, index);

                        elementLoop.add(nullValue.assign(Op.OR(nullValue, elementValue.nullExpr())));
                    }
                }

                // The summing code is added to the context this returns, separately from the null
                // handling of res.
                GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullValue, res);

                VarDecl total = new VarDecl(retType.getComponentType(0), null,
                                            CG.literal(0));
                nonNullCtxt.add(total);

                final VarDecl index = new VarDecl(int.class, null, CG.literal(0));
                nonNullCtxt.add(index);

                // Example: [1,2,3] and [4,5] give maxLen 3. Index 0 gives 1*4=4 and index 1 gives
                // 2*5=10. At index 2 only the first list is in bounds, so the product is 3, for a
                // total of 17.
                For loop = CListType.createElementLoop(index, maxLen, nonNullCtxt);

                // The partial product restarts at 1 for each index, so a list too short for that
                // index contributes no factor.
                VarDecl partProduct = new VarDecl(retType.getComponentType(0), null,
                                             CG.literal(1));
                loop.add(partProduct);

                // A "sum of products": for each index, multiply the elements of all
                // lists that are long enough, then add the product to the total.

                for (CValue v : children) {
                    if (v.getType().isList()) {
                        CListType vtype = (CListType)v.getType();

                        // Range check
                        If boundsCheck = new If();
                        loop.add(boundsCheck);
                        // A shorter list is skipped at indexes past its end rather than treated as
                        // zero.
                        Block inBoundsBlock = boundsCheck.addCondition(
                                              Op.LT(index, vtype.getLength(v)));

                        inBoundsBlock.add(partProduct.assign(Op.MULTIPLY(partProduct,
                                vtype.getElementValue(v, index).componentRef(0))));
                    }
                }

                // This index's product is added to the total only after every list has been
                // multiplied in.
                loop.add(new Op.PlusAssign(total, partProduct));


                // Assign the total to the final product.

                retType.assignValue(nonNullCtxt, res, total, CG.literal(false));

                return res;
            }
        };
    }

    /**
     * Returns the common element type of all list arguments, widened pairwise with
     * Coercer.findSuperType. It returns null if an argument is neither a list nor NULL-typed, if
     * any widened type is not numeric, or if the final type is not primitive. If every argument is
     * NULL-typed, no element type is found and the result is null too.
     */
    private static CType calcReturnElementType(final TypedExpr[] args) {
        // Check types - a dot product is only possible on lists of numeric
        // elements (or NULL arguments).

        CType returnElementType = null;

        for (TypedExpr t : args) {
            CType type = t.getType();
            if (type.isList()) {
                CType elementType = ((CListType)type).getElementType();

                if (returnElementType == null) {
                    returnElementType = elementType;
                } else {
                    returnElementType = Coercer.findSuperType(returnElementType, elementType);
                }
                if (!returnElementType.isNumeric()) {
                    return null;
                }
            } else if (!(type instanceof CNullType)) {
                return null;
            }
        }
        if (!(returnElementType instanceof CPrimitiveType))
            return null;
        return returnElementType;
    }


    @Override
    public long score(final TypedExpr[] args, final boolean canCoerceAll) {
        // Fewer than two arguments, or arguments without a common primitive numeric element type,
        // get Long.MAX_VALUE; every accepted set scores 0.
        if (args.length < 2)
            return Long.MAX_VALUE;

        CType returnElementType = calcReturnElementType(args);
        if (returnElementType == null) {
            return Long.MAX_VALUE;
        }
        return 0L;
    }
}
