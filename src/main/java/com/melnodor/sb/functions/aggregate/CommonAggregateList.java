package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/** Given an incremental building of listExpr in init/incr/decr<br>
 * Calculates the end result listExpr in result expression, based on these...<br>
 *  - the old data in the existing listExpr<br>
 *  - the old length variable (that stores the number of valid elements in
 *    the listExpr)<br>
 *  - the first Element of the list to be added or removed<br>
 */ 
abstract class CommonAggregateList extends COp {
    /**
     * Returns null when the arguments don't fit. score then rejects the overload.
     */
    abstract protected CListType getType(TypedExpr[] args);

    /**
     * Create code that generates a statement which declares a new variable
     * (auto) that contains the new length of the list when the new element
     * is added or removed we currently always add one element.
     * @param childVal
     * @param curLen
     * @returnExpr expression containing the new length of the list.
     */
    abstract protected VarDecl genNewLength(final CValue childVal, final Expr curLen);

    
    /**
     * Create code that adds the new Val to the end of the list.
     * @param genCtxt
     * @param list 
     * @param curLen
     * @param childVal
     */
    abstract protected void genAddNewData(GenerationContext genCtxt, final CLValue list, final Expr curLen,
            final CValue childVal);

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        return getType(args) == null ? Long.MAX_VALUE : 0;
    }

    
    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return new Impl(getFunctionName(), loc, getType(args), args);
    }

    // Using a retractable max results in an array that doubles in size;
    // so the data state may be bigger that needed. Hence we need to array
    // length to remember the number of elements we have in listData.

    private class Impl extends AggregateFunctionBase {
        /**
         * listData may hold more slots than listLength. Only the first listLength elements are
         * valid.
         */
        protected final CState listData;
        private final CState listLength;
        private final CListType listType;

        public Impl(String functionName, Location loc, CListType type, AggregateExpr[] args) {
            super(functionName, loc, type, true, args);
            listLength = addCState(CType.INT, functionName + " - listlength");
            listData = addCState(type, functionName + " - listData");
            listType = type;
        }

        @Override
        protected void initImpl(GenerationContext ctxt) {
            // Only the length is reset. An existing array is kept and reused, and a new one with
            // capacity 8 is allocated only while the state is still null.
            listLength.assign(ctxt, ctxt.getWindowObj(), CValue.literal(0));

            CLValue l = listData.ref(ctxt.getWindowObj());
            // Never shrink the array.

            /*
             * @@TODO some optimization. Keep a copy of the initial empty listExpr
             * and just assign it instead of regenerating new
             */
            ctxt = ctxt.startIf(l.nullExpr());
            listType.generateNewArrays(l, CG.literal(8), ctxt);
            ctxt = ctxt.endIf();

        }

        @Override
        protected void incrImpl(GenerationContext ctxt) {
            final CValue childVal = getOnlyChild().calculate(ctxt);

            CLValue list = listData.ref(ctxt.getWindowObj());
            Expr curLen = listLength.ref(ctxt.getWindowObj()).toExternalExpression(
                    ctxt);

            // listLen is the array's capacity, not the element count.
            VarDecl listLen = new VarDecl(Type.INT, null, listType.getLength(list));
            VarDecl newLen = genNewLength(childVal, curLen);

            listLen.addTo(ctxt);
            newLen.addTo(ctxt);
            // Grows only when the new length exceeds capacity. The new capacity is max(newLen, 2 *
            // capacity). For example, with capacity 8, curLen 7 and 5 new elements, newLen is 12
            // and the capacity becomes max(12, 16) = 16. Only the curLen valid elements are
            // copied.
            ctxt = ctxt.startIf(Op.GT(newLen, listLen));
            CVarDecl newData = new CVarDecl(this.getLocation(), listType, ctxt);
            listType.generateNewArrays(newData, Op.MATHMAX(newLen, Op.MULTIPLY(listLen, CG.literal(2))),
                    ctxt);
            listType.generateArrayCopy(ctxt, list, CG.literal(0), newData, CG.literal(0), curLen);
            list.assignFrom(ctxt, newData);

            ctxt = ctxt.endIf();
            // The append runs after the grow step, so the array always has room for writes
            // starting at index curLen.
            genAddNewData(ctxt, list, curLen, childVal);
            // The length is stored only after the new data has been written.
            listLength.assign(ctxt, ctxt.getWindowObj(), CValue.simple(CType.INT,
                    newLen));

        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Builds a fresh array of exactly listLength elements, so the result never includes
            // the spare capacity of the state array.
            CVarDecl res = new CVarDecl(this.getLocation(), listType, genCtxt);
            CValue list = listData.ref(genCtxt.getWindowObj());

            VarDecl internalListLen = new VarDecl(Type.INT, null, listType.getLength(list));
            VarDecl resultListLen = new VarDecl(Type.INT, null, listLength.ref(genCtxt.getWindowObj())
                    .toExternalExpression(genCtxt));
            genCtxt.add(resultListLen);
            genCtxt.add(internalListLen);

            listType.generateNewArrays(res, resultListLen, genCtxt);
            listType.generateArrayCopy(genCtxt, list, CG.literal(0), res, CG.literal(0), resultListLen);
            return res;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException {
            return new Impl(getFunctionName(), getLocation(), (CListType)getType(), children.toArray(new AggregateExpr[children.size()]));
        }
    }
}
