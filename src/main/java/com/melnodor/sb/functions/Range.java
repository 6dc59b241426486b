package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * Implementation of the range function. Generates an integer list. You can supply
 * one, two or three arguments:
 * 
 * <ol>
 * <li> end: range starts counting upwards at zero and will stop counting just before end;
 *      the list is empty if end <= 0<br>
 *      example range(5) == (0, 1, 2, 3, 4)</li>
 * <li> start, end: range starts counting upwards at start and will stop counting just before end;
 *      the list is empty if end <= start<br>
 *      example range(5,8) == (5, 6, 7)<br>
 *      example range(5,0) == ()</li>
 * <li> start, end, stride: range starts counting at start and advances by "stride", so that element
 *      number k is <code>start + stride*k</code>; counting stops before end is reached in the
 *      direction of the stride. A stride of zero is an error.<br>
 *      example range(0, 4, 2) == (0, 2)<br>
 *      example range(5, 0, 2) == ()<br>
 *      example range(5, 0, -1) == (5, 4, 3, 2, 1)<br>
 *      example range(0, 10, -1) == ()<br>
 *      example range(0, 10, 5) == (0, 5)<br>
 *      example range(0, 11, 5) == (0, 5, 10)<br>
 *      example range(0, 0, 5) == ()<br>
 *      example range(0, 6, 5) == (0, 5)<br>
 *      example range(5, 6, 2) == (5)</li>
 * </ol>
 */
public class Range extends CFunction {

	public static final String NAME = "range";
	/**
	 * Child indexes. The one-argument form stores a literal 0 as child START, so END is always
	 * child 1, and STRIDE exists only in the three-argument form.
	 */
	private static final int START = 0;
	private static final int END = 1;
	private static final int STRIDE = 2;

	private static CListType getResType() {
		return CListType.forType(CType.INT);
	}

	/** range(end) */
	public Range(Location loc, AggregateExpr end) {
		// range(end) is built as range(0, end), so this node has two children and is copied back
		// as the two-argument form.
		super(loc, getResType(), CValue.literal(0), end);
	}

	/** range(start, end) */
	public Range(Location loc, AggregateExpr start, AggregateExpr end) {
		super(loc, getResType(), start, end);
	}

	/** range(start, end, stride) */
	public Range(Location loc, AggregateExpr start, AggregateExpr end, AggregateExpr stride) {
		super(loc, getResType(), start, end, stride);
	}

	@Override
	public String getFunctionName() {
		return NAME;
	}

	@Override
	public boolean isPurelyFunctional() {
		return true;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		CValue start = getChild(START).calculate(genCtxt);
		CValue end = getChild(END).calculate(genCtxt);

		CValue stride = null;
		if (getChildCount() > STRIDE) {
			stride = getChild(STRIDE).calculate(genCtxt);
		}

		CListType resType = getResType();
		CVarDecl res = new CVarDecl(getLocation(), resType, genCtxt);

		// A null in any argument makes the whole list null rather than empty. The length and loop
		// code go only in the else block.
		Expr nullExpr = Op.OR(start.nullExpr(), end.nullExpr());
		if (stride != null) {
			nullExpr = Op.OR(nullExpr, stride.nullExpr());
		}
		If nullCheck = new If().addTo(genCtxt);
		res.setNull(nullCheck.addCondition(nullExpr));
		GenerationContext nonNullCtxt = genCtxt.push(nullCheck.getElseBlock());
		VarDecl startVar = new VarDecl(int.class, null, CType.INT.value(start));
		VarDecl endVar = new VarDecl(int.class, null, CType.INT.value(end));
		// lenVar first holds the distance, then the element count, and finally serves as the loop
		// index.
		VarDecl lenVar = new VarDecl(int.class);

		nonNullCtxt.add(startVar);
		nonNullCtxt.add(endVar);
		nonNullCtxt.add(lenVar);

		Expr strideExpr;

		if (stride != null) {
			strideExpr = CType.INT.value(stride);

			// depending on direction (positive or negative stride) we must
			// find how many iterations there will be
			If directionCheck = new If().addTo(nonNullCtxt);
			// The distance is clamped at zero before counting, so range(5, 0, 2) gives max(0, -5)
			// = 0 and an empty list. Per the class examples, range(0, 11, 5) has distance 11 and
			// must yield 3 elements.
			Block ascending = directionCheck.addCondition(Op.GT_0(strideExpr));
			// ascending from start to end
			ascending.add(lenVar.assign(Op.MATHMAX(CG.literal(0), Op.SUBSTRACT(endVar, startVar))));
			// countSteps: number of steps of size "stride" needed to cover the
			// distance from start to end (held in lenVar)
			ascending.add(lenVar.assign(BitOpsGen.countStepsInSize(strideExpr, lenVar)));

			// This mirrors the ascending case with a distance of start - end. For example,
			// range(5, 0, -1) gives 5 and five elements.
			Block descending = directionCheck.addCondition(Op.LT_0(strideExpr));
			// descending from start to end
			descending.add(lenVar.assign(Op.MATHMAX(CG.literal(0), Op.SUBSTRACT(startVar, endVar))));
			// countSteps: number of steps of size "stride" needed to cover the
			// distance from start to end (held in lenVar)
			// Take negative of strideExpr because it's negative in this scope.
			descending.add(lenVar.assign(BitOpsGen.countStepsInSize(new Op.UMinus(strideExpr), lenVar)));

			// Reached only when stride == 0. The throw keeps the loop below from running with a
			// step that never advances.
			Block err = directionCheck.getElseBlock();
			err.add(new Throw(EvalException.class, "In function range(), step argument must not be zero"));
		}
		else {
			// With the implied stride of 1, the element count equals the clamped distance:
			// range(5, 8) gives 3.
			strideExpr = CG.literal(1);

			// just range from start till (exclusive) end
			nonNullCtxt.add(lenVar.assign(Op.MATHMAX(CG.literal(0), Op.SUBSTRACT(endVar, startVar))));
		}
		// The list is allocated only after every branch has set lenVar to the final count.
		resType.generateNewArrays(res, lenVar, nonNullCtxt);

		// once the list is allocated, lenVar is reused as the loop index
		VarDecl indexVar = lenVar;
		// Each pass writes the current value of startVar and then advances it, so element k equals
		// start + stride*k.
		For loop = CListType.createElementLoop(indexVar, resType.getLength(res), nonNullCtxt);
		CType.INT.assignValue(loop, resType.getElementLValue(res, indexVar), startVar, CG.literal(false));

		// advance start by one stride
		loop.add(new Op.PlusAssign(startVar, strideExpr));

		return res;
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// Both the one- and two-argument forms have two children. Rebuilding with the two-argument
		// constructor keeps the stored start.
		if (getChildCount() == 2) return new Range(getLocation(), children.get(0), children.get(1));
		assert getChildCount() == 3 : getChildCount();
		return new Range(getLocation(), children.get(0), children.get(1), children.get(2));
	}
}
