/*
 * Implements the concat aggregate, which appends each incoming list to the running list kept by
 * CommonAggregateList and returns a list of the same type as its single argument. The base class
 * grows the storage before genAddNewData runs, so this class only computes the new length and
 * copies the elements.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;

public class Concat extends CommonAggregateList {
	public static final String NAME="concat";
	
    @Override
    protected String getFunctionName() {
        return "concat";
    }

    @Override
    protected CListType getType(TypedExpr[] args) {
        // A null result makes score reject the call; that happens for any argument count other
        // than one or for a non-list argument.
        if (args.length != 1) {
            return null;
        }
        if (args[0].getType().isList()) {
            return (CListType) args[0].getType();
        }
        return null;
    }

    @Override
    protected VarDecl genNewLength(CValue arg, Expr curLen) {
        CListType listType = (CListType) arg.getType();
        // A null input adds nothing. For example, a current length of 3 and an incoming 2-element
        // list give 5, and a null list leaves it at 3.
        return new VarDecl(Type.INT, null, Op.ADD(curLen, Op.TERNARY(arg.nullExpr(), CG.literal(0), listType.getLength(arg))));
    }


    @Override
    protected void genAddNewData(GenerationContext genCtxt, CLValue list, Expr curLen,
            CValue arg) {
        CListType listType = (CListType) list.getType();
        If nullCheck = new If();
        genCtxt.add(nullCheck);
        // The input is copied starting at index curLen, just after the existing elements. A null
        // input is skipped, which matches the zero length that genNewLength adds for it.
        Block nonNullBlock = nullCheck.addCondition(Op.NOT(arg.nullExpr()));
        
        listType.generateArrayCopy(nonNullBlock, arg, CG.literal(0), list, curLen, listType.getLength(arg));
        
        
    }

}
