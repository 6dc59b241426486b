/*
 * Defines the four list aggregates firstn, lastn, minn and maxn, each taking a maximum length and
 * a value and producing a list of at most that many values. Each op's instantiate builds an
 * implementation class, and every implementation extends BaseNImpl. BaseNImpl keeps a per-window
 * array plus a count, allocates the array on the first increment, and rejects null, negative or
 * changing lengths. It leaves storing to addCurrentValue and reading to copyListToResult: FirstN
 * keeps the first values, LastN keeps a circular buffer of the latest, and MinMaxBase keeps the
 * smallest or largest in sorted order. initImpl must run before incrImpl, and calculateImpl reads
 * the state they leave.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SorterGen;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.google.common.base.Objects;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Each op supplies only its name and the implementation it instantiates; score and getType are
 * shared by all four.
 */
public abstract class AggListNOp extends COp {

	/**
	 * Op for firstn; the list type passed to the implementation comes from the second argument.
	 */
	public static AggListNOp FIRST_N_LIST = new AggListNOp() {
		@Override
		protected String getFunctionName() {
			return "firstn";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			return new FirstNImpl(getFunctionName(), loc, getType(args), args);
		}
	};

	public static AggListNOp LAST_N_LIST = new AggListNOp() {
		@Override
		protected String getFunctionName() {
			return "lastn";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			return new LastNImpl(getFunctionName(), loc, getType(args), args);
		}
	};

	public static AggListNOp MIN_N_LIST = new AggListNOp() {
		@Override
		protected String getFunctionName() {
			return "minn";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			return new MinNImpl(getFunctionName(), loc, getType(args), args);
		}
	};

	public static AggListNOp MAX_N_LIST = new AggListNOp() {
		@Override
		protected String getFunctionName() {
			return "maxn";
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			return new MaxNImpl(getFunctionName(), loc, getType(args), args);
		}
	};

	/**
	 * Scores 0 only when the first argument coerces to INT and a second argument exists to give
	 * the element type; otherwise it returns Long.MAX_VALUE. For example, maxn(3, price) scores 0,
	 * while maxn(3) gets Long.MAX_VALUE because getType returns null; at least one argument must
	 * be present.
	 */
	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		if (!Coercer.canCoerce(args[0].getType(), CType.INT)) {
			return Long.MAX_VALUE;
		}
		return this.getType(args) == null ? Long.MAX_VALUE : 0;
	}

	/**
	 * Wraps the second argument's type in a list type; with fewer than two arguments there is no
	 * element type, so it returns null.
	 */
	protected CListType getType(TypedExpr[] args) {
		if (args.length < 2) {
			return null;
		}
		return CListType.forType(args[1].getType());
	}

	/**
	 * Holds the state shared by all n-list aggregates: listData is an array whose length equals
	 * the requested maximum, and curLength counts how many of its slots hold values. Both are kept
	 * on the window object, so each window has its own list.
	 */
	private static abstract class BaseNImpl extends AggregateFunctionBase {
		protected final CState listData;
		protected final CState curLength;
		protected final CListType listType;

		public BaseNImpl(String functionName, Location loc, CListType type, AggregateExpr[] args) {
			super(functionName, loc, type, true, args);
			curLength = addCState(CType.INT, functionName + " - curLength");
			listData = addCState(type, functionName + "- listData");
			listType = type;
		}

		@Override
		protected void initImpl(GenerationContext genCtxt) {
			// Resets the count to 0 and the array to null; the null array is what makes incrImpl
			// allocate and calculateImpl return null.
			curLength.assign(genCtxt, genCtxt.getWindowObj(), CValue.literal(0));
			CLValue list = listData.ref(genCtxt.getWindowObj());
			list.setNull(genCtxt);
		}

		@Override
		protected void incrImpl(GenerationContext genCtxt) {
			assert getChildCount() == 2;
			CValue maxLen = Coercer.coerce(getChildren().get(0), CType.INT).calculate(genCtxt);
			Expr maxLenExpr = maxLen.toExternalExpression(genCtxt);
			CValue curValue = getChildren().get(1).calculate(genCtxt);
			CLValue list = listData.ref(genCtxt.getWindowObj());
			// Allocates the array only on the first increment, sized by that increment's maximum
			// length.
			If nullCheck = new If();
			genCtxt.add(nullCheck);
			Block nullBlock = nullCheck.addCondition(list.nullExpr());
			listType.generateNewArrays(list, maxLenExpr, nullBlock);

			// The conditions below form one if/else-if chain, so a value is added only when the
			// length is non-null, non-negative, equal to the array's length and non-zero.
			If listLenCheck = new If();
			genCtxt.add(listLenCheck);
			/**
			 * Error out if the maxLen is null or negative.
			 */
			Block errBlock = listLenCheck.addCondition(Op.OR(maxLen.nullExpr(), Op.LT(maxLenExpr, CG.literal(0))));
			errBlock.add(new Throw(EvalException.class, "The parameter length must be positive for list"));
			/**
			 * Error out if the maxLen is different from the array's length
			 */
			Block errConsistencyBlock = listLenCheck.addCondition(new Op.NotEqual(listType.getLength(list), maxLenExpr));
			errConsistencyBlock.add(new Throw(EvalException.class, "The parameter length must remain stable over the lifetime of the aggregate"));

			// If the maxLen is zero, then we are done.
			listLenCheck.addCondition(Op.EQ_0(maxLenExpr));

			// The zero branch has an empty body, so a zero length stores nothing, and the length
			// check still passes because the array was allocated with length 0; only the else
			// block calls the subclass's addCurrentValue.
			addCurrentValue(genCtxt.push(listLenCheck.getElseBlock()), list, maxLenExpr, curValue);
		}

		@Override
		public CValue calculateImpl(GenerationContext genCtxt) {
			// Builds a fresh list: null when no increment ever allocated the array, otherwise a
			// new array of exactly curLength elements filled by copyListToResult, so the result
			// has no unused slots. For example, maxLen 5 after two values gives a list of length
			// 2.
			CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
			CLValue list = listData.ref(genCtxt.getWindowObj());
			If nullCheck = new If();
			genCtxt.add(nullCheck);
			Block nullBlock = nullCheck.addCondition(list.nullExpr());
			Expr currentLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
			// Null result when there's no data.
			listType.setNull(nullBlock, res);

			GenerationContext nullCtxt = genCtxt.push(nullCheck.getElseBlock());
			listType.generateNewArrays(res, currentLen, nullCtxt);
			copyListToResult(res, list, currentLen, nullCtxt);
			return res;
		}

		/**
		 * Called only after the length checks pass; emits code that stores curValue in list and
		 * updates curLength and any state of the subclass.
		 */
		protected abstract void addCurrentValue(GenerationContext genCtxt, CLValue list, Expr maxLen, CValue curValue);

		/**
		 * Emits code that fills res, already sized to currentLen, from list in the order the
		 * aggregate returns.
		 */
		protected abstract void copyListToResult(CVarDecl res, CLValue list, Expr currentLen, GenerationContext genCtxt);

		@Override
		public boolean exprEquals(TypedExpr o) {
			// Adds the list type to the parent's equality check.
			if (o instanceof BaseNImpl) {
				BaseNImpl that = (BaseNImpl) o;
				return super.exprEquals(o) &&
						Objects.equal(listType, that.listType);
			}
			return false;
		}
	}

	/**
	 * Keeps the first maxLen values in arrival order; once the list is full, later values are
	 * ignored.
	 */
	private static class FirstNImpl extends BaseNImpl {
		public FirstNImpl(String functionName, Location loc, CListType type, AggregateExpr[] args) {
			super(functionName, loc, type, args);
		}

		@Override
		protected void addCurrentValue(GenerationContext genCtxt, CLValue list, Expr maxLen, CValue curValue) {
			If ifStmt = new If();
			genCtxt.add(ifStmt);
			Expr currentLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
			// Stores at index curLength and increments it only while there is room, null values
			// included. For example, with maxLen 2 the inputs a, b, c leave [a, b] and curLength
			// 2.
			Block curLenBlock = ifStmt.addCondition(Op.LT(currentLen, maxLen));
			CLValue endOfListValue = listType.getElementLValue(list, currentLen);
			endOfListValue.assignFrom(curLenBlock, curValue);
			curLenBlock.add(Op.PREINCR(currentLen));
		}

		@Override
		protected void copyListToResult(CVarDecl res, CLValue list, Expr currentLen, GenerationContext genCtxt) {
			// The values already sit in arrival order at indices 0 to curLength-1, so one straight
			// copy is enough.
			listType.generateArrayCopy(genCtxt, list, CG.literal(0), res, CG.literal(0), currentLen);
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new FirstNImpl(getFunctionName(), getLocation(), (CListType) getType(),
					children.toArray(new AggregateExpr[children.size()]));
		}
	}

	/**
	 * Keeps the latest maxLen values in a circular buffer; currentPos is the slot the next value
	 * overwrites, which once the buffer is full is also the oldest value.
	 */
	private static class LastNImpl extends BaseNImpl {
		protected final CState currentPos;

		public LastNImpl(String functionName, Location loc, CListType type, AggregateExpr[] args) {
			super(functionName, loc, type, args);
			currentPos = addCState(CType.INT, "LastN - currentPos");
		}

		@Override
		protected void initImpl(GenerationContext genCtxt) {
			super.initImpl(genCtxt);
			// Also resets currentPos so a new window starts writing at slot 0.
			currentPos.assign(genCtxt, genCtxt.getWindowObj(), CValue.literal(0));
		}

		@Override
		protected void addCurrentValue(GenerationContext genCtxt, CLValue list, Expr maxLen, CValue curValue) {
			Expr currentLength = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
			Expr currentPosition = currentPos.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);

			If ifStmt = new If();
			genCtxt.add(ifStmt);
			// curLength grows until it reaches maxLen and then stays there, while a value is
			// written on every increment.
			Block curLenBlock = ifStmt.addCondition(Op.LT(currentLength, maxLen));
			curLenBlock.add(Op.PREINCR(currentLength));

			// Writes at currentPos whether or not the buffer is full, overwriting the oldest value
			// once it is.
			CLValue endOfListValue = listType.getElementLValue(list, currentPosition);

			endOfListValue.assignFrom(genCtxt, curValue);
			// At the end, increment the current position.
			genCtxt.add(new Op.Assign(currentPosition, Op.MOD(Op.PREINCR(currentPosition), maxLen)));
		}

		@Override
		protected void copyListToResult(CVarDecl res, CLValue list, Expr currentLen, GenerationContext ctxt) {
			// Unrolls the ring into arrival order: first slots currentPos to curLength-1, then
			// slots 0 to currentPos-1. For example, maxLen 3 with inputs a, b, c, d leaves [d, b,
			// c] and currentPos 1, so b, c go to res[0..1] and d to res[2], giving [b, c, d].
			// Before the buffer wraps, currentPos equals curLength, so the first copy is empty and
			// the second copies everything.
			Expr currentPosition = currentPos.ref(ctxt.getWindowObj()).toExternalExpression(ctxt);

			If ifStmt = new If();
			// Skips both copies when curLength is 0, as after increments with a zero length.
			Block ifBlock = ifStmt.addCondition(new Op.NotEqual(currentLen, CG.literal(0)));
			ctxt.add(ifStmt);
			Expr firstCopyLength = Op.SUBSTRACT(currentLen, currentPosition);
			Expr lastCopyLength = currentPosition;

			listType.generateArrayCopy(ifBlock, list, currentPosition, res, CG.literal(0), firstCopyLength);
			listType.generateArrayCopy(ifBlock, list, CG.literal(0), res, firstCopyLength, lastCopyLength);
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new LastNImpl(getFunctionName(), getLocation(), (CListType) getType(),
					children.toArray(new AggregateExpr[children.size()]));
		}
	}

	/**
	 * Keeps the maxLen best values by boolOp, skipping null inputs; once the list is full it is
	 * kept sorted, so its last slot holds the weakest value kept.
	 */
	private static abstract class MinMaxBase extends BaseNImpl {
		public MinMaxBase(String functionName, Location loc, CListType type, AggregateExpr[] args) {
			super(functionName, loc, type, args);
		}

		@Override
		protected void addCurrentValue(GenerationContext genCtxt, CLValue list, Expr maxLen, CValue curValue) {
			// Emits an early return when the input is null, so nulls never enter the list or the
			// count.
			genCtxt = genCtxt.startIf(curValue.nullExpr());
			genCtxt.add(new Return());
			genCtxt = genCtxt.endIf();
			Expr curLen = curLength.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt);
			If ifStmt = new If();
			genCtxt.add(ifStmt);
			// If we have not built up the complete list, then we are fine adding
			// the new value to the current list.
			Block curLenBlock = ifStmt.addCondition(Op.LT(curLen, maxLen));
			CLValue endOfListValue = listType.getElementLValue(list, curLen);
			endOfListValue.assignFrom(curLenBlock, curValue);
			curLenBlock.add(Op.PREINCR(curLen));

			Expr curValueExpr = curValue.toExternalExpression(genCtxt);
			Expr lastElementExpr = Op.SUBSTRACT(maxLen, CG.literal(1));
			// Once the list is full and sorted, index maxLen-1 holds the weakest value kept: the
			// largest for minn, the smallest for maxn.
			CLValue lastValue = listType.getElementLValue(list, lastElementExpr);
			// Otherwise, check to see if the current value beats the last value.
			Block replaceBlock = ifStmt.addCondition(boolOp(curValueExpr, lastValue.toExternalExpression(genCtxt)));
			// The new value replaces that slot only if boolOp says it beats it; because this is an
			// else-if, it runs only when the list is already full.
			GenerationContext replaceCtxt = genCtxt.push(replaceBlock);
			lastValue.assignFrom(replaceCtxt, curValue);
			// Once the list is full, sort it.
			If ifSort = new If();
			// The sort check follows both branches, so it fires when the list first becomes full
			// and after every later increment, restoring order after a replacement. For example,
			// minn with maxLen 2: inputs 5, 3 fill [5, 3] and sort to [3, 5]; input 4 beats 5,
			// giving [3, 4] after sorting.
			genCtxt.add(ifSort);
			GenerationContext ifSortCtxt = genCtxt.push(ifSort.addCondition(Op.EQ(curLen, maxLen)));
			list.assignFrom(ifSortCtxt, SorterGen.inplaceSort(ifSortCtxt, list, CBoolLiteralValue.literal(ascending())));
		}

		@Override
		protected void copyListToResult(CVarDecl res, CLValue list, Expr currentLen, GenerationContext ctxt) {
			// A partly filled list was never sorted, so it is copied and then sorted in res; a
			// full list is already sorted and is copied as it is.
			If ifStmt = new If();
			ctxt.add(ifStmt);
			Block curLenBlock = ifStmt.addCondition(Op.LT(currentLen, listType.getLength(list)));
			GenerationContext curLenCtxt = ctxt.push(curLenBlock);
			listType.generateArrayCopy(curLenCtxt, list, CG.literal(0), res, CG.literal(0), currentLen);
			res.assignFrom(curLenCtxt, SorterGen.inplaceSort(curLenCtxt, res, CBoolLiteralValue.literal(ascending())));
			listType.generateArrayCopy(ifStmt.getElseBlock(), list, CG.literal(0), res, CG.literal(0), currentLen);
		}

		/**
		 * Returns an expression that is true when lhs should replace rhs in the full list.
		 */
		protected abstract Expr boolOp(Expr lhs, Expr rhs);

		/**
		 * Sort direction of the kept values, chosen so the weakest value ends up last.
		 */
		protected abstract boolean ascending();
	}

	/**
	 * Keeps the smallest values: a smaller input replaces the last slot, and the list is sorted
	 * ascending.
	 */
	private static class MinNImpl extends MinMaxBase {
		public MinNImpl(String functionName, Location loc, CListType type, AggregateExpr[] args) {
			super(functionName, loc, type, args);
		}

		@Override
		protected Expr boolOp(Expr lhs, Expr rhs) {
			return Op.LT(lhs, rhs);
		}

		@Override
		protected boolean ascending() {
			return true;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new MinNImpl(getFunctionName(), getLocation(), (CListType) getType(),
					children.toArray(new AggregateExpr[children.size()]));
		}
	}

	/**
	 * Keeps the largest values: a larger input replaces the last slot, and the list is sorted
	 * descending.
	 */
	private static class MaxNImpl extends MinMaxBase {
		public MaxNImpl(String functionName, Location loc, CListType type, AggregateExpr[] args) {
			super(functionName, loc, type, args);
		}

		@Override
		protected Expr boolOp(Expr lhs, Expr rhs) {
			return Op.GT(lhs, rhs);
		}

		@Override
		protected boolean ascending() {
			return false;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new MaxNImpl(getFunctionName(), getLocation(), (CListType) getType(),
					children.toArray(new AggregateExpr[children.size()]));
		}
	}
}
