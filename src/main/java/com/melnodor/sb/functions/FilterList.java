/*
 * Implements filterlist, which keeps the elements of a list for which a predicate function returns
 * true. score requires a list and a second argument that scores against a function taking one
 * element field f and returning bool. A builtin-typed second argument is turned into such a
 * function. When the list is not null, the generated code evaluates the function once and loops
 * over the elements, recording the indices of kept elements in an int array. That array is a field
 * of the enclosing generated class, so it is shared by every evaluation and grows only when it is
 * too short. It then allocates the result at the kept count and copies those elements in order.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * filterlist: filters a list based on the specified predicate
 * function of each element returned. When the function returns
 * true the list element is retained in the result list. All
 * others are dropped.
 *
 * 
 */
public class FilterList extends CAnyListOp
{
	/**
	 * Name of this operation.
	 */
	public static final String NAME = "filterlist";

	@Override
	protected String getFunctionName()
	{
		return NAME;
	}


	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll)
	{
		if (args.length != 2)
			return Long.MAX_VALUE;
		if (!args[0].getType().isList())
			return Long.MAX_VALUE; // first argument must be a list

		// The score comes from how well the second argument's type fits the predicate type built
		// from the list's element type.
		return CFunctionType.scoreTypeForFunctionCall(args[1].getType(), 
				createFilterFunctionType((CListType)args[0].getType())); 
	}
	
	/**
	 * The predicate takes a one-field schema whose field f has the element's complete type, and it
	 * returns bool.
	 */
	private static CFunctionType createFilterFunctionType(CListType listType) {
		CompleteDataType elementType = listType.getElementType().createCompleteDataType();
		return new CFunctionType(new Schema(null, 
				new Schema.Field[] { new Schema.Field("f", elementType) }), 
				CType.BOOL);
	}
	
	@Override
	public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		final CListType listType = (CListType)args[0].getType();
		AggregateExpr fnArg = args[1];
		// A builtin-typed argument is replaced at index 1 with a function of the predicate type,
		// so calculateImpl can always make a function call.
		if (fnArg.getType() instanceof CBuiltinType)
			args = convertBuiltinArgsToFunctions(args, 1, createFilterFunctionType(listType));
		
        return new COp.CopBasedCExpr(loc, ctxt, listType, args)
		{
            @Override
            public boolean isPurelyFunctional()
            {
                return true;
            }
            
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt)
			{
				final CValue listValue = getChild(0).calculate(genCtxt);
				
				// The result list; stays null when the input list is null.
				final CVarDecl res = new CVarDecl(listType, CG.unique("retVal"), genCtxt,
						listType.createNullValue());

				// All later work is placed under this condition; when the list is null, res keeps
				// its initial null value.
				final GenerationContext filterCtxt = genCtxt.startIf(Op.NOT(listValue.nullExpr()));

				
				// The predicate is evaluated once per filterlist evaluation, not once per element.
				final CVarDecl function = new CVarDecl(getChild(1).getType(), CG.unique("filterfunc"), filterCtxt, getChild(1).calculate(filterCtxt));

				final Expr lvLength = listType.getLength(listValue);

				final FieldDecl indexArray = new FieldDecl(Type.INT.array(), null, 1);
				// Because this is a class field, the buffer survives between evaluations and
				// avoids allocating on every call.
				filterCtxt.getEnclosingClass().add(indexArray); // declare class-global array
				// Reallocates only when the buffer is missing or shorter than the list; for
				// example, a buffer of length 4 is replaced for a 10-element list but reused for a
				// 3-element one.
				final GenerationContext allocateCtxt = filterCtxt.startIf(new Op.Or(indexArray.isNull(),
						new Op.LT(new com.melnodor.sb.codegen.cg.expr.Length(indexArray), lvLength)));

				allocateCtxt.add(indexArray.assign(new NewArray(Type.INT, lvLength)));
				allocateCtxt.endIf(); // leaves filterCtxt active
				
				// Counts kept elements and is also the next free slot in indexArray.
				final VarDecl newLength = new VarDecl(Type.INT, null, CG.literal(0)).addTo(filterCtxt);					
				
				final VarDecl elementIndex = new VarDecl(Type.INT).addTo(filterCtxt);

				GenerationContext listLoop =
					filterCtxt.push(CListType.createElementLoop(elementIndex, lvLength, filterCtxt));
				
				final CValue elementValue = listType.getElementValue(listValue, elementIndex);
					
				CValue[] args = new CValue[] { elementValue };
				
				// The function is called with the current element as its only argument.
				final CValue result = new CFunctionCallExpr(Location.NOWHERE, function, args)
						.calculate(listLoop);
				final VarDecl resultCG = new VarDecl(Type.BOOLEAN, CG.unique("fnRet"),
						result.toExternalExpression(listLoop)).addTo(listLoop);

				// Only elements whose predicate result is true get their index recorded.
				listLoop = listLoop.startIf(resultCG);
					// if result is true then record the index of the retained element
				listLoop.add(indexArray.arrayElement(newLength).assign(elementIndex));
				listLoop.add(new Op.PreIncr(newLength));
				listLoop.endIf();
					
				// The result is allocated after the loop, at exactly the kept count.
				listType.generateNewArrays(res, newLength, filterCtxt );

				// Populate res from the recorded indices into listValue.
				final GenerationContext populateLoop = filterCtxt.startForCounter(CG.literal(0), newLength);

				// Only the first newLength entries of indexArray are read, so stale entries left
				// from earlier, longer evaluations do not matter; for [5,8,2] with predicate x >
				// 4, the recorded indices are [0,1] and res becomes [5,8].
				final Expr indexToCopy = indexArray.arrayElement(populateLoop.getForCounter());
				final CValue valueToCopy = listType.getElementValue(listValue, indexToCopy);
				listType.getElementLValue(res, populateLoop.getForCounter()).assignFrom(populateLoop, valueToCopy);
				return res;
			}
        };
    }
}
