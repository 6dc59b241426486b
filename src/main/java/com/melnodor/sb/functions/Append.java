/*
 * Implements append, which returns a new list made of the first list followed by each later
 * argument as one extra element. The result type starts as the first argument's list type and is
 * widened to the common supertype with a list of each later non-null-typed argument.
 * scoreRemainder rejects a call when no common type exists. instantiate generates code that
 * allocates arrays of the original length plus the count of extra values, copies the original list
 * in, and writes the extra values after it.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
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
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a new list created by appending to one list, all the other values
 * passed in.
 */
public class Append extends CAnyListOp
{
	public static final String NAME = "append";
	
    @Override
    protected String getFunctionName()
    {
        return NAME;
    }

    @Override
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
        // A null from findReturnType means the argument types have no common list type.
        CListType t = findReturnType(args);
        if(t == null) {
            return Long.MAX_VALUE;
        }
        return 0;
    }

    private final CListType findReturnType(TypedExpr[] args) {
        // The first argument's type is cast to a list type, so this requires it to be one.
        CListType t = (CListType) args[0].getType();
        for(int i=1; i < args.length; i++) {
            // Null-typed arguments do not affect the result type
            if( args[i].getType() instanceof CNullType) {
                continue;
            }
            // Each later argument is compared as a list of its own type; getSuperType of that list
            // type and the running type becomes the new running type, and a null there makes the
            // whole call unresolvable.
            CListType argListType = CListType.forType(args[i].getType());
            CType tt = getSuperType(argListType.createNullValue(), t.createNullValue());
            if(tt == null) return null;
            t = (CListType) tt;
        }
        return t;
    }


    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
    {
        // Recomputed from the bound arguments; elementType is the target that every appended value
        // is coerced to.
        final CListType listType = findReturnType(args);
        final CType elementType = listType.getElementType();
        return new COp.CopBasedCExpr(loc, ctxt, listType, args)
        {
            public boolean isPurelyFunctional() { return true; }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt)
            {

                CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);

                // Handle null case
                CValue listValue = Coercer.coerce(getChild(0), listType).calculate(genCtxt);
                // The remaining code is emitted into the context that genHandleNullCase returns
                // for the list's null expression, rather than into genCtxt.
                GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, listValue.nullExpr(), res);

                // Find all the values we're going to copy

                List<CValue> toAppend = new ArrayList<CValue>();
    			// Appended values are coerced and calculated before the array is created, so their
    			// code comes ahead of the allocation.
    			for(int i=1; i < this.getChildCount(); i++) {
    				toAppend.add(Coercer.coerce(getChild(i), elementType).calculate(nonNullCtxt));
    			}

                // Create an array that can hold original list, plus operand.
    			VarDecl len = new VarDecl(Type.INT, null,
    			                Op.ADD(listType.getLength(listValue), CG.literal(toAppend.size())));
    			// For a list of 3 with two appended values, len starts as 3 + 2 = 5, the size of
    			// the new arrays.
    			nonNullCtxt.add(len);

    			listType.generateNewArrays(res, len, nonNullCtxt);

    			// Copy the original list into the result, then assign the appended values after it.
    			// Note: len is now reassigned the length of the original list

    			nonNullCtxt.add(len.assign(listType.getLength(listValue)));

    			// len is now the original length, so elements 0 to 2 are copied to the same
    			// positions, and in the loop below the appended values land at len + i, which
    			// gives indices 3 and 4.
    			listType.generateArrayCopy(nonNullCtxt, listValue, CG.literal(0), res, CG.literal(0), len);

                for(int i=0; i < toAppend.size(); i++) {
                    CLValue elementValue = listType.getElementLValue(res, Op.ADD(len, CG.literal(i)));
                    elementValue.assignFrom(nonNullCtxt, toAppend.get(i));
                }

                return res;
            }
        };
    }

}
