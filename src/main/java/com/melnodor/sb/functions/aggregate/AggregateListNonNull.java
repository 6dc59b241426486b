/*
 * Builds a list aggregate that keeps only the non-null incoming values, in arrival order. It
 * differs from the plain list aggregate only in its two code-generation hooks. Both hooks test the
 * argument for null, which keeps the length and the stored elements in step.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;

/**
 * <p>Aggregates the values passed into it, dropping the nulls, and
 * putting them into a list (in the order they are sent to the 
 * window aggregate).
 *</p> 
 */
public class AggregateListNonNull extends CommonAggregateList {
    public static final String NAME = "aggregatelistnonnull";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    protected CListType getType(TypedExpr[] args) {
        if (args.length != 1) {
            return null;
        }
        CompleteDataType cdt =
        	args[0].getType().createCompleteDataType();
        return cdt == null ? null : CListType.forType(args[0].getType());
    }

    /**
     * Generates length = isnull(arg) ? curLen : curLen + 1. With length 3, a null argument leaves
     * the length at 3 and a value makes it 4.
     */
    protected VarDecl genNewLength(CValue arg, Expr curLen) {
        return new VarDecl(Type.INT, null,
                Op.TERNARY(arg.nullExpr(),
                        curLen,
                        Op.ADD(curLen, CG.literal(1))));
    }

    protected void genAddNewData(GenerationContext genCtxt,
            CLValue list,
            Expr curLen,
            CValue arg) {
        // The element store sits inside the same null test as the length, so a null is never
        // written into the slot at curLen.
        genCtxt = genCtxt.startIf(Op.NOT(arg.nullExpr()));
        CListType listType = (CListType) list.getType();
        listType.getElementLValue(list, curLen).assignFrom(genCtxt, arg);
        genCtxt = genCtxt.endIf();
    }
}
