/*
 * Builds the withminn and withmaxn aggregates, which keep the N rows with the smallest or largest
 * compare value and return their accompanying values in that order. The two operator constants
 * differ only in name and in which implementation class they instantiate. Each aggregate generates
 * code over three window state slots: a fill count, a sorted array of compare values and a
 * parallel array of returned values. The generated increment code validates the count, allocates
 * both arrays on the first non-null row and keeps them sorted by shifting entries. The calculate
 * code copies the filled prefix of the returned-value array.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

public abstract class WithMinMaxNOp extends COp {

    /**
     * Operator for withminn; its result keeps the returned values of the rows with the smallest
     * compare values, in ascending compare order.
     */
    public static WithMinMaxNOp WITHMIN_N_LIST = new WithMinMaxNOp() {
        @Override
        protected String getFunctionName() {
            return "withminn";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new WithMinNImpl(getFunctionName(), loc, getType(args), getCompareListType(args), args);
        }
    };

    /**
     * Operator for withmaxn; same layout as withminn but it keeps the largest compare values, in
     * descending order.
     */
    public static WithMinMaxNOp WITHMAX_N_LIST = new WithMinMaxNOp() {
        @Override
        protected String getFunctionName() {
            return "withmaxn";
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new WithMaxNImpl(getFunctionName(), loc, getType(args), getCompareListType(args), args);
        }
    };

    /**
     * Accepts exactly three arguments whose first one can be coerced to INT, scoring 0; any other
     * shape gets Long.MAX_VALUE.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (Coercer.canCoerce(args[0].getType(), CType.INT) && args.length == 3) {
            return 0;
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The result is a list of the third argument's type, which is the value returned for each kept
     * row.
     */
    protected CListType getType(TypedExpr[] args) {
        return CListType.forType(args[2].getType());
    }

    /**
     * The sorted array holds values of the second argument's type, which decides the ordering.
     */
    protected CListType getCompareListType(TypedExpr[] args) {
        return CListType.forType(args[1].getType());
    }

    // Base class for withminn and withmaxn
    private static abstract class WithMinMaxNBase extends AggregateFunctionBase {

        /**
         * Number of filled slots, from 0 up to the array length; entries at or beyond it are
         * stale.
         */
        private CState curLength;
        /**
         * Compare values kept sorted so that index 0 is the best one; null until the first
         * non-null row arrives.
         */
        private CState minList;
        /**
         * Returned values at the same indexes as minList; every shift or store in one array is
         * mirrored in the other.
         */
        private CState withList;

        private final CListType minListType;
        private final CListType withListType;

        public WithMinMaxNBase(String functionName, Location loc, CListType type, CListType compareType, AggregateExpr[] args) {
            super(functionName, loc, type, true, args);
            curLength = addCState(CType.INT, functionName + " - curLength");
            minList = addCState(compareType, functionName + " - minList");
            withList = addCState(type, functionName + " - withList");
            withListType = type;
            minListType = compareType;
        }

        public CListType getWithListType() {
            return withListType;
        }

        public CListType getMinListType() {
            return minListType;
        }

        /**
         * Registers this instance in the data class under a hash of the key and its string form,
         * so an equal aggregate can find it later.
         */
        @Override
        public void setupInnerDataClass(DataClassWrapperGen dataClass, String key) {
            super.setupInnerDataClass(dataClass, key);
            int hash = prepareHash(key, getStringRepImpl());
            dataClass.putRef(hash, this);
        }

        /**
         * Looks up the instance registered under the same hash and takes over its three state
         * slots, so both aggregates read and write the same window state.
         */
        @Override
        public void setInnerDataClass(DataClassWrapperGen dataClass, String key) {
            super.setInnerDataClass(dataClass, key);
            int hash = prepareHash(key, getStringRepImpl());

            WithMinMaxNBase agg = dataClass.getIns(hash, this);
            curLength = agg.curLength;
            minList = agg.minList;
            withList = agg.withList;
        }

        @Override
        protected void initImpl(GenerationContext genCtxt) {
            // Resets the count to 0 and both arrays to null; incrImpl allocates the arrays lazily
            // because their size comes from the first evaluated count.
            curLength.assign(genCtxt, genCtxt.getWindowObj(), CValue.literal(0));

            CLValue mlist = minList.ref(genCtxt.getWindowObj());
            mlist.setNull(genCtxt);

            CLValue wlist = withList.ref(genCtxt.getWindowObj());
            wlist.setNull(genCtxt);
        }

        @Override
        protected void incrImpl(GenerationContext genCtxt) {
            assert getChildCount() == 3;

            // The count is re-evaluated on every row; a null or non-positive value makes the
            // generated code throw before any state is touched.
            CValue maxLen = Coercer.coerce(getChildren().get(0), CType.INT).calculate(genCtxt);
            Expr maxLenExpr = maxLen.toExternalExpression(genCtxt);
            genCtxt = genCtxt.startIf(Op.OR(maxLen.nullExpr(), Op.LTE(maxLenExpr, CG.literal(0))));
            genCtxt.add(new Throw(EvalException.class, "count must be a positive value"));
            genCtxt = genCtxt.endIf();

            CLValue mList = minList.ref(genCtxt.getWindowObj());
            CLValue wList = withList.ref(genCtxt.getWindowObj());

            // Only minList's nullness is tested, because both arrays are allocated together and
            // always share the length of the count.
            genCtxt = genCtxt.startIf(mList.nullExpr());
            minListType.generateNewArrays(mList, maxLenExpr, genCtxt);
            withListType.generateNewArrays(wList, maxLenExpr, genCtxt);
            genCtxt = genCtxt.endIf();

            // verify that the count arg didn't change
            genCtxt = genCtxt.startIf(new Op.NotEqual(minListType.getLength(mList), maxLenExpr));
            genCtxt.add(new Throw(EvalException.class, "count must remain stable over the lifetime of the aggregate"));
            genCtxt = genCtxt.endIf();

            addCurrentValue(genCtxt);
        }

        private void addCurrentValue(GenerationContext genCtxt) {
            // Rows whose compare value is null return early and are never kept, though the count
            // was still validated for them.
            CValue inMinValue = getChildren().get(1).calculate(genCtxt);
            genCtxt = genCtxt.startIf(inMinValue.nullExpr());
            genCtxt.add(new Return());
            genCtxt = genCtxt.endIf();

            CLValue mList = minList.ref(genCtxt.getWindowObj());
            CValue inWithValue = getChildren().get(2).calculate(genCtxt);
            CLValue wList = withList.ref(genCtxt.getWindowObj());

            Expr curLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            // The first kept row goes straight into slot 0 with no search, then the count becomes
            // 1.
            genCtxt = genCtxt.startIf(Op.EQ_0(curLen));
            minListType.getElementLValue(mList, CG.literal(0)).assignFrom(genCtxt, inMinValue);
            withListType.getElementLValue(wList, CG.literal(0)).assignFrom(genCtxt, inWithValue);
            genCtxt.add(Op.PREINCR(curLen)); // for curLen += 1
            genCtxt.add(new Return());
            genCtxt = genCtxt.endIf();

            // short-circuit if the new value doesn't need to be filed
            Expr maxLen = minListType.getLength(mList);
            genCtxt = genCtxt.startIf(Op.EQ(curLen, maxLen));
            CLValue lastValue = minListType.getElementLValue(mList, Op.SUBSTRACT(maxLen, CG.literal(1)));
            genCtxt = genCtxt.startIf(Op.NOT(shouldInsertCondition(lastValue.toExternalExpression(genCtxt),
                    inMinValue.toExternalExpression(genCtxt))));
            genCtxt.add(new Return());
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();

            findAndInsert(genCtxt, mList, inMinValue, wList, inWithValue);
            // The count only grows while the arrays have free space; once full, each insert pushes
            // the worst entry out instead.
            genCtxt = genCtxt.startIf(Op.LT(curLen, maxLen));
            curLength.assign(genCtxt, genCtxt.getWindowObj(), CValue.simple(CType.INT, Op.ADD(curLen, CG.literal(1))));
            genCtxt = genCtxt.endIf();
        }

        private void findAndInsert(GenerationContext genCtxt, CLValue mList, CValue inMinValue, CLValue wList, CValue inWithValue) {
            // Shift entries towards the end until the position of the new value is found, then store it there
            VarDecl insertAt = new VarDecl(Type.INT, CG.unique("insertAt"), CG.literal(0)).addTo(genCtxt);
            VarDecl index = new VarDecl(Type.INT, CG.unique("index")).addTo(genCtxt);

            Expr curLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
            Expr maxLen = minListType.getLength(mList);
            // Starts at the first free slot, or at the last slot when full, so shifting overwrites
            // and discards the worst entry.
            genCtxt = genCtxt.startIf(Op.LT(curLen, maxLen));
            genCtxt.add(index.assign(curLen));
            genCtxt = genCtxt.addElse();
            genCtxt.add(index.assign(Op.SUBSTRACT(curLen, CG.literal(1))));
            genCtxt = genCtxt.endIf();

            VarDecl loopIndex = new VarDecl(Type.INT, CG.unique("loopIndex")).addTo(genCtxt);
            Stmt forInit = loopIndex.assign(index);
            VarDecl found = new VarDecl(Type.BOOLEAN, CG.unique("found"), CG.BOOL_FALSE).addTo(genCtxt);
            // Walks downward while the entry just before loopIndex should be displaced; the walk
            // stops at the first entry that keeps its place.
            Expr forCondition = Op.AND(
                    Op.NOT(found),
                    Op.GTE(loopIndex, CG.literal(1)));
            Expr forIncr = Op.PREDECR(loopIndex);
            For forStmt = new For(forInit, forCondition, forIncr);
            genCtxt = genCtxt.startFor(forStmt);

            // Trace for withminn with [2,5,9] full and new 4: index 2 copies 5 into slot 2, index
            // 1 finds 2 not greater, so insertAt is 1, giving [2,4,5].
            Expr indexMinus1 = Op.SUBSTRACT(loopIndex, CG.literal(1));
            CValue currValue = minListType.getElementValue(mList, indexMinus1);
            // An entry equal to the new value does not satisfy the strict comparison, so the new
            // row lands after earlier rows with the same compare value.
            genCtxt = genCtxt.startIf(shouldInsertCondition(currValue.toExternalExpression(genCtxt), inMinValue.toExternalExpression(genCtxt)));
            minListType.getElementLValue(mList, loopIndex).assignFrom(genCtxt, currValue);
            CValue wcurrValue = withListType.getElementValue(wList, indexMinus1);
            withListType.getElementLValue(wList, loopIndex).assignFrom(genCtxt, wcurrValue);
            genCtxt = genCtxt.addElse();
            genCtxt.add(insertAt.assign(loopIndex));
            genCtxt.add(found.assign(CG.BOOL_TRUE));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endFor();

            // Both arrays receive the new row at the same index, keeping them parallel.
            minListType.getElementLValue(mList, insertAt).assignFrom(genCtxt, inMinValue);
            withListType.getElementLValue(wList, insertAt).assignFrom(genCtxt, inWithValue);
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {
            // Yields null while no non-null compare value has been seen, and otherwise a list of
            // exactly curLength elements.
            CVarDecl res = new CVarDecl(getLocation(), withListType, genCtxt);
            CLValue wlist = withList.ref(genCtxt.getWindowObj());
            genCtxt = genCtxt.startIf(wlist.nullExpr());
            withListType.setNull(genCtxt, res);
            genCtxt = genCtxt.addElse();

            // return a copied array because we may overwrite the top(n) array when inserting

            Expr currentLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);

            // Copies only the filled prefix; later increments shift entries in place, so returning
            // withList directly would let later rows change earlier results.
            withListType.generateNewArrays(res, currentLen, genCtxt);
            withListType.generateArrayCopy(genCtxt, wlist, CG.literal(0), res, CG.literal(0), currentLen, CG.literal(1));
            return res;
        }

        /**
         * Returns the expression that is true when the kept listValue should move behind newValue;
         * it drives both the full-array check and the shifting loop.
         */
        protected abstract Expr shouldInsertCondition(Expr listValue, Expr newValue);
    }

    /**
     * withminn implementation; entries larger than the new value are shifted back, so minList
     * stays ascending.
     */
    private static class WithMinNImpl extends WithMinMaxNBase {

        public WithMinNImpl(String functionName, Location loc, CListType type, CListType compareType, AggregateExpr[] args) {
            super(functionName, loc, type, compareType, args);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Passes the compare list type through unchanged so the copy keeps the same array
            // layout.
            return new WithMinNImpl(getFunctionName(), getLocation(), (CListType) getType(), getMinListType(),
                                    children.toArray(new AggregateExpr[children.size()]));
        }

        @Override
        protected Expr shouldInsertCondition(Expr listValue, Expr newValue) {
            // Strictly greater, so equal values keep their earlier position.
            return Op.GT(listValue, newValue);
        }
    }

    /**
     * withmaxn implementation; entries smaller than the new value are shifted back, so the kept
     * array is descending.
     */
    private static class WithMaxNImpl extends WithMinMaxNBase {

        public WithMaxNImpl(String functionName, Location loc, CListType type, CListType compareType, AggregateExpr[] args) {
            super(functionName, loc, type, compareType, args);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new WithMaxNImpl(getFunctionName(), getLocation(), (CListType) getType(), getMinListType(),
                                    children.toArray(new AggregateExpr[children.size()]));
        }

        @Override
        protected Expr shouldInsertCondition(Expr listValue, Expr newValue) {
            // Strictly less, so among equal compare values the row seen first stays ahead.
            return Op.LT(listValue, newValue);
        }
    }

}
