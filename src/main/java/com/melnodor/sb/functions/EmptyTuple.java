package com.melnodor.sb.functions;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.Location;

import java.util.Arrays;

/**
 * emptytuple: creates a tuple with the empty schema. Takes no
 * arguments.
 * 
 */
public class EmptyTuple extends Tuple
{
	/**
	 * Name of this operation, which is the literal function
	 * name used in c-expressions.
	 */
	public static final String NAME = "emptytuple";

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll)
	{
		// Only a call with no arguments matches.
		if (args.length == 0)
			return 0;
		return Long.MAX_VALUE;
	}

	@Override
	public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
	{
		// Scoring admits only zero arguments, so the tuple always has the empty schema and no
		// fields.
		return new CTupleExpr(loc, SchemaUtil.EMPTY_SCHEMA, Arrays.asList(args));
	}

}
