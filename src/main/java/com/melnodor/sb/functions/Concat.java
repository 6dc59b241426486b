/*
 * Implements concat, which joins two or more lists into one list of their common list type.
 * scoreRemainder accepts a call only when there are at least two arguments and getSuperType finds
 * a common type. The generated code coerces every argument to that type and yields null only when
 * all arguments are null. Otherwise it sums the lengths of the non-null lists, allocates the
 * result once, and copies each non-null list in at a running offset.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * concat: concatenates two or more lists, coerced to their common
 * list type, into a new list. Null arguments contribute no elements;
 * the result is null only when all arguments are null.
 *
 * <pre>
 *   concat(X,Y)
 * </pre>
 *
 */
public class Concat extends CAnyListOp
{

	/**
	 * Name of this operation.
	 */
	public static final String NAME = "concat";
	
    @Override
	public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
	{
		// The common type is computed once and captured by the generated expression, so coercion
		// and allocation always use the same type.
		final CListType listType = getSuperType(args);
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
				List<CValue> kids = new ArrayList<CValue>();
				for (AggregateExpr child : getChildren())
				{
					// Coercing before calculating lets lists of different but compatible types
					// share the single copy routine below.
					kids.add(Coercer.coerce(child, listType).calculate(genCtxt));
				}
				
				// Starting from true and ANDing each child's null test makes the result null only
				// when every argument is null; for example, concat(null, [1,2]) is not null.
				Expr nullExpr = CG.BOOL_TRUE;
				for (CValue k : kids)
				{
					nullExpr = Op.AND(nullExpr, k.nullExpr());
				}

			    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
				GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);
				
				// Null children add 0, so for [1,2], null, [3] the total length is 2 + 0 + 1 = 3.
				VarDecl len = new VarDecl(Type.INT, null, CG.literal(0));
				nonNullCtxt.add(len);
				for (CValue k : kids)
				{
					nonNullCtxt.add(new Op.PlusAssign(len, 
						Op.TERNARY(k.nullExpr(), CG.literal(0), listType.getLength(k))));
				}

				listType.generateNewArrays(res, len, nonNullCtxt);
				// len is reused as the write offset: [1,2] is copied at offset 0, len becomes 2,
				// and [3] is copied at offset 2, giving [1,2,3].
				nonNullCtxt.add(len.assign(CG.literal(0)));
				for (CValue k : kids)
				{
					// A null child is skipped, so it neither copies nor advances the offset.
					If kidNull = new If().addTo(nonNullCtxt);
					Block b = kidNull.addCondition(Op.NOT(k.nullExpr()));
					
					listType.generateArrayCopy(b, k, CG.literal(0), res, len, listType.getLength(k));
					b.add(new Op.PlusAssign(len, listType.getLength(k)));
				}
				return res;
			}
        };
	}

	@Override
	protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll)
	{
		// A single list is rejected; with two or more, the call is accepted only when a common
		// list type exists.
		if (args.length<2)
			return Long.MAX_VALUE;
		CType supertype = getSuperType(args);
		return supertype == null ? Long.MAX_VALUE : 0; 
	}

	@Override
	protected String getFunctionName()
	{
		return NAME;
	}
}
