package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CListExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A zero length list that is otherwise typed (for StreamBase
 * there is only one view of "zero length" or "empty" lists;
 * elementlist, tuplelist, and foreignlist are just illusions).
 * 
 */
public class EmptyList extends COp
{

	/**
	 * Name of this operation. This is the literal name of the function
	 * to use in c-expressions.
	 */
	public static final String NAME = "emptylist";

	@Override
	protected String getFunctionName()
	{
		return NAME;
	}

	@Override
	public AggregateExpr instantiate(Location loc, final ExprContext ctxt, AggregateExpr[] args) throws ExprException
	{
		// The single argument supplies only the element type; its value is never used.
		final CListType retType = CListType.forType(args[0].getType());
		return new CListExpr(loc, retType, args)
		{

			@Override
			protected int getLengthInElements()
			{
				// Length is always zero, whatever the element type.
				return 0;
			}


			@Override
			public String getFunctionName()
			{
				return NAME;
			}


			@Override
			public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
					throws ExprException
			{
				// Rebuilds through the enclosing op so the list type is derived again from the new
				// child.
				return EmptyList.this.instantiate(loc, ctxt, children.toArray(new AggregateExpr[children.size()]));
			}

			
		};
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll)
	{
		// Exactly one argument, and its type must yield a complete data type for the element.
		if ((args.length) != 1 || args[0].getType().createCompleteDataType() == null)
			return Long.MAX_VALUE;
		return 0;
	}
}
