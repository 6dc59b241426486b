package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;

import java.lang.reflect.Modifier;

/**
 * Code Generator for the "Iterate" operator
 */
public class IterateOpGenerator extends OpGenerator {

	private final static int INPUT_PORT = INPUT(0);
	private final static int OUTPUT_PORT = OUTPUT(0);

	@Override
	protected void generateForwards() {
		final IterateOpTypecheckInfo info = (IterateOpTypecheckInfo) getTypecheckInfo();
		final AggregateExpr origIterateCond = info.getCondition();

		final GenerationContext methodCtxt = newGenerationContext(INPUT_PORT);

		final CValue listValue = info.listExpr.calculate(methodCtxt);
		final CListType listType = (CListType) info.listExpr.getType();

		// A null list throws an EvalException at run time, so the loop and all per-element code
		// are generated only in the else block.
		final If ifNullList = new If().addTo(methodCtxt);
		final GenerationContext ifNullListCtxt = methodCtxt.push(ifNullList.addCondition(listType.nullExpr(listValue)));
		ifNullListCtxt.add(new Throw(EvalException.class, "attempting to iterate over a null list"));
		GenerationContext elseCtxt = methodCtxt.push(ifNullList.getElseBlock());

		FieldDecl aggWindow = null;
		// initialize all the aggregates, if they exist
		if (info.isConditionAggregate()) {

            final DataClassWrapperGen dataClass = DataClassWrapperGen.createDataClassWrapper(getClassDecl(), null);
            origIterateCond.setupInnerDataClass(dataClass, "");
            dataClass.populate();

			// public for transactional memory, otherwise private transient
			final int modifiers = info.getDataStorageMethod().isTransactionalMemory() ? Modifier.PUBLIC : Modifier.PRIVATE | Modifier.TRANSIENT;
			aggWindow = new FieldDecl(dataClass.getType(), createName("iterateAggWindow"), modifiers, dataClass.New());

			getClassDecl().add(aggWindow);
			// Aggregate init and incr are generated against this window, so aggregate state lives
			// in a field of the generated class.
			elseCtxt = elseCtxt.pushWindow(aggWindow);
			elseCtxt.addComment("init aggregates");
			origIterateCond.init(elseCtxt);
		}

		final VarDecl idx = new VarDecl(Type.INT).addTo(elseCtxt);
		final Expr listLengthExpr = listType.createLengthInElementsDecl(listValue, elseCtxt);
		final For forElem = CListType.createElementLoop(idx, listLengthExpr, elseCtxt);

		// Iterate is allowed to call park().
		final boolean wasParkingSpot = elseCtxt.isParkingSpot();
		// Parking stays enabled through element setup and the aggregate incr, and is restored
		// before the condition, where and output code is generated.
		elseCtxt.setIsParkingSpot(true);

		final GenerationContext forElemCtxt = elseCtxt.push(forElem);

		final CValue listElemValue = listType.getElementValue(listValue, idx);
		// declare the list element as a variable so it is evaluated once per iteration
		final CVarDecl listElemVar = new CVarDecl(listElemValue.getType(), null, forElemCtxt, listElemValue);
		// this is done to allow anything in the FIELD expression tree to reference the vardecl of the
		// list element.
		forElemCtxt.defineField(info.getEachItemTupleHandle(), "element", listElemVar);

		// add the index field so that it can be accessed from the each/condition expressions.
		forElemCtxt.defineField(info.getEachItemTupleHandle(), "index", CValue.simple(CType.INT, idx));

		// add the sourcelist field so that it can be accessed from the each/condition expressions.
		forElemCtxt.defineField(info.getEachItemTupleHandle(), "sourcelist", listValue);

		if (info.getOutputName() != null)
            forElemCtxt.defineField(info.getEachItemTupleHandle(), info.getOutputName(), listElemVar);

		if (info.isConditionAggregate()) {
			// The aggregates are incremented before the condition is evaluated, so the condition
			// sees the current element already counted.
			origIterateCond.incr(forElemCtxt);
		}

		elseCtxt.setIsParkingSpot(wasParkingSpot);

		// evaluate the iterate condition
		final CValue v = ((CExpr)origIterateCond).calculate(forElemCtxt);

		final Expr condition = v.toExternalExpression(forElemCtxt);

		// if the condition is a constant, use it to decide whether to add in the necessary control
		// flow
		if (condition == CG.BOOL_TRUE) {
			forElemCtxt.addComment(Messages.getString("IterateOperator.IterateConditionSetToTrue")); //$NON-NLS-1$
		} else {
			GenerationContext ifCtxt;

			if (condition == CG.BOOL_FALSE) {
				// Wrapping the break in if (true) keeps the where and output statements after it
				// reachable for the Java compiler; the loop still ends on the first element with
				// no output.
				ifCtxt = forElemCtxt.startIf(CG.BOOL_TRUE);
				ifCtxt.addComment(Messages.getString("IterateOperator.IterateConditionSetToFalse")); //$NON-NLS-1$
				ifCtxt.add(new Break());
			} else {
				// The loop stops at the first element whose condition is false, and later elements
				// are never examined.
				ifCtxt = forElemCtxt.startIf(condition);
				ifCtxt.addElse().add(new Break());
			}

			ifCtxt.endIf();
		}

		// A false where only skips output for this element; the loop continues.
		final Expr conditionWhere = info.where.calculate(forElemCtxt).asPrimitiveBool();
		final GenerationContext whereCtxt = forElemCtxt.startIf(conditionWhere);

		GenerationContext curCtxt = whereCtxt;

		MapGenerator.generateOutput(this, INPUT_PORT, OUTPUT_PORT, info.getExprs(), curCtxt);

		whereCtxt.endIf();
	}
}
