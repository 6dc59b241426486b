/*
 * Builds a list aggregate that appends every incoming value, nulls included, at the current end of
 * the list, so the list keeps arrival order. The shared list code comes from CommonAggregateList;
 * this class supplies the name, the result type and the two code-generation hooks for the new
 * length and the element store.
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
 * <p>Aggregates the values passed in, into a list (in the order
 * they are sent to the window aggregate).</p>
 */
public class AggregateList extends CommonAggregateList {
    public static final String NAME = "aggregatelist";

    protected String getFunctionName() {
        return NAME;
    }

    /**
     * Accepts exactly one argument. Any other count, or an argument type with no complete data
     * type, yields null; otherwise the result is a list of the argument's type.
     */
    protected CListType getType(TypedExpr[] args) {
        if (args.length != 1) {
            return null;
        }
        CompleteDataType cdt = args[0].getType().createCompleteDataType();
        return cdt == null ? null : CListType.forType(args[0].getType());
    }

    /**
     * Every value counts, so a list of length 3 always grows to 4, whatever the argument holds.
     */
    protected VarDecl genNewLength(CValue arg, Expr curLen) {
        return new VarDecl(Type.INT, null, Op.ADD(curLen, CG.literal(1)));
    }
    
    protected void genAddNewData(GenerationContext genCtxt, CLValue list, Expr curLen, CValue arg)  {
        CListType listType = (CListType) list.getType();
        listType.getElementLValue(list, curLen).assignFrom(genCtxt, arg);
    }

}
