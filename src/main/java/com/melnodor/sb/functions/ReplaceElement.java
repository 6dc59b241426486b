/*
 * Implements replaceelement, which builds a new list of the same type as its input list. With
 * three arguments, each element for which a one-argument boolean function returns true is replaced
 * by a fixed value, and the other elements are copied. With two arguments, each element is
 * replaced by what a function returns when given the element and its zero-based index. score
 * decides which shape a call matches and instantiate picks the matching inner class by argument
 * count; both classes generate the same null check, allocation and counted loop around a different
 * loop body.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;

public class ReplaceElement extends COp {

	public static final String NAME = "replaceelement";
	private static final int INPUT_LIST = 0;
	private static final int FUNCTION = 1;
	private static final int REPLACEMENT = 2;

	@Override
	protected String getFunctionName() {
		return NAME;
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		// Any argument count other than three selects the two-argument form; score gives 0 only
		// for counts of two and three.
		return args.length == 3 ? new ThreeArgReplaceElement(loc, args) : new TwoArgReplaceElement(loc, args);
	}

	/**
	 * True only for a function type that returns BOOL and takes exactly one argument of the list's
	 * element type; for example, an INT list needs a function from INT to BOOL.
	 */
	private static boolean checkConditionPred(CListType argType, CType functionType) {

		if(functionType.isFunction()) {
			CFunctionType ft = (CFunctionType)functionType;
			return (CType.BOOL.equals(ft.getReturnType())
					&& ft.getArgumentSchema().getFieldCount() == 1
					&& argType.getElementType().equals(CUtil.toCType(ft.getArgumentSchema().getField(0).getCompleteDataType())));
		}
		return false;
	}

	/**
	 * True only for a function type that returns the list's element type and takes two arguments:
	 * first the element type, then INT, which receives the element's index.
	 */
	private static boolean checkConditionUpdate(CListType argType, CType functionType) {
		
		if(functionType.isFunction()) {
			CFunctionType ft = (CFunctionType)functionType;
			return (argType.getElementType().equals(ft.getReturnType())
					&& ft.getArgumentSchema().getFieldCount() == 2
					&& argType.getElementType().equals(CUtil.toCType(ft.getArgumentSchema().getField(0).getCompleteDataType()))
					&& CType.INT.equals(CUtil.toCType(ft.getArgumentSchema().getField(1))));
		}
		return false;
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		CType listType;

		// The three-argument form also requires the replacement to have exactly the element type;
		// types are compared with equals throughout, so no coercion is considered here.
		if(args.length == 3
				&& (listType = args[INPUT_LIST].getType()).isList()
				&& checkConditionPred((CListType)listType, args[FUNCTION].getType())
				&& args[REPLACEMENT].getType().equals(((CListType)listType).getElementType())) {
			return 0;
		}

		if(args.length == 2
				&& (listType = args[INPUT_LIST].getType()).isList()
				&& checkConditionUpdate((CListType)listType, args[FUNCTION].getType())) {
			return 0;
		}

		return Long.MAX_VALUE;
	}

	private static class ThreeArgReplaceElement extends CFunction {

		public ThreeArgReplaceElement(Location loc, AggregateExpr[] args) {
			super(loc, args[INPUT_LIST].getType(), args);
		}

		public ThreeArgReplaceElement(Location loc, AggregateExpr inputList, AggregateExpr funcExpr, AggregateExpr replacement) {
			super(loc, inputList.getType(), inputList, funcExpr, replacement);
		}

		@Override
		public String getFunctionName() {
			return NAME;
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			CValue inputList = getChild(INPUT_LIST).calculate(genCtxt);
			CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);
			// The body runs only when the input list is non-null; the else branch added below
			// assigns a null list.
			genCtxt = genCtxt.startIf( Op.NOT(inputList.nullExpr()));

			Expr listLength = new VarDecl(Type.INT, CG.unique("length"), ((CListType)inputList.getType()).getLength(inputList));
			genCtxt.add(listLength);
			// The function and the replacement are evaluated once, before the loop, so every
			// matching element receives the same replacement value.
			CVarDecl function = new CVarDecl(getChild(FUNCTION).getType(), CG.unique("func"), genCtxt, getChild(FUNCTION ).calculate(genCtxt));;
			AggregateExpr replacementExpr = getChild(REPLACEMENT);
			CVarDecl replacement = new CVarDecl(getLocation(), replacementExpr.getType(), CG.unique("replacement"), genCtxt, replacementExpr.calculate(genCtxt));

			CListType retType = (CListType)inputList.getType();
			CType elementType = retType.getElementType();
			retType.generateNewArrays(ret, listLength, genCtxt);
			//For loop over the array and check the predicate
			GenerationContext forCtxt = genCtxt.startForCounter(CG.literal(0), listLength);
			// Each element is copied into its own variable so that the predicate call and the else
			// branch read the same value.
			CVarDecl argVar = new CVarDecl(elementType, null, forCtxt, retType.getElementValue(inputList, forCtxt.getForCounter()));

			//TODO: will null be handled correctly?
			CValue pred = new CFunctionCallExpr(Location.NOWHERE, function, new AggregateExpr[]{argVar}).calculate(forCtxt);
			Expr cgPred = pred.asBool(/* only handle non null case */ false);

			If ifPassed = new If();
			forCtxt.add(ifPassed);
			// For example, with input (1, 2, 3), a predicate true for values above 1 and
			// replacement 0, the loop writes (1, 0, 0).
			retType.getElementLValue(ret, forCtxt.getForCounter()).assignFrom(ifPassed.addCondition(cgPred), replacement);
			retType.getElementLValue(ret, forCtxt.getForCounter()).assignFrom(ifPassed.getElseBlock(), argVar);
			forCtxt.endFor();
			genCtxt = genCtxt.addElse();
			ret.assignFrom(genCtxt, getType().createNullValue());
			genCtxt = genCtxt.endIf();
			return ret;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new ThreeArgReplaceElement(getLocation(), children.get(0), children.get(1), children.get(2));
		}
	}

	private static class TwoArgReplaceElement extends CFunction {

		public TwoArgReplaceElement(Location loc, AggregateExpr[] args) {
			super(loc, args[INPUT_LIST].getType(), args);
		}

		public TwoArgReplaceElement(Location loc, AggregateExpr inputList, AggregateExpr funcExpr) {
			super(loc, inputList.getType(), inputList, funcExpr);
		}

		@Override
		public String getFunctionName() {
			return NAME;
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) {
			CValue inputList = getChild(INPUT_LIST).calculate(genCtxt);
			CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);
			genCtxt = genCtxt.startIf( Op.NOT(inputList.nullExpr()));
			Expr listLength = new VarDecl(Type.INT, CG.unique("length"), ((CListType)inputList.getType()).getLength(inputList));
			genCtxt.add(listLength);
			CVarDecl function = new CVarDecl(getChild(FUNCTION).getType(), CG.unique("func"), genCtxt, getChild(FUNCTION ).calculate(genCtxt));;
			CListType retType = (CListType)inputList.getType();
			CType elementType = retType.getElementType();
			retType.generateNewArrays(ret, listLength, genCtxt);

			//For loop over the array, applying the function to each element and its index
			GenerationContext forCtxt = genCtxt.startForCounter(CG.literal(0), listLength);
			CVarDecl argVar = new CVarDecl(elementType, null, forCtxt, retType.getElementValue(inputList, forCtxt.getForCounter()));
			// The loop counter is wrapped as an INT value and passed as the second argument. For
			// input (10, 20, 30) and a function returning element plus index, the result is (10,
			// 21, 32).
			CValue newValue = new CFunctionCallExpr(Location.NOWHERE, function, new AggregateExpr[]{argVar, CType.INT.fromExternalExpression(forCtxt, forCtxt.getForCounter())}).calculate(forCtxt);
			//then assign this expression to list

			retType.getElementLValue(ret, forCtxt.getForCounter()).assignFrom(forCtxt, newValue);
			forCtxt.endFor();
			// As in the three-argument form, a null input list yields a null result rather than an
			// empty list.
			genCtxt = genCtxt.addElse();
			ret.assignFrom(genCtxt, getType().createNullValue());
			genCtxt = genCtxt.endIf();
			return ret;
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
			return new TwoArgReplaceElement(getLocation(), children.get(0), children.get(1));
		}
	}
}
