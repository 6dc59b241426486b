/*
 * Implements eval, which calls a function compiled from a string at run time. score accepts two to
 * four arguments: a string source, then either the return type alone, or a tuple-or-null argument
 * followed by the return type and an optional int-or-null fourth argument. instantiate maps the
 * arguments onto the four slots of a CEvalExpr and fills any missing slot with CNullValue.NULL.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CEvalExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CNullValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Evaluates an anonymously compiled function.
 *
 */
public class Eval extends COp {

	/**
	 * Name of this operator. 
	 */
	public static final String NAME = "eval"; 
	
	@Override
	protected String getFunctionName() {
		return NAME;
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
	    throws ExprException
	{
		// With two arguments the second is the return type, so it goes to the third slot and the
		// second slot gets null.
		if (args.length == 2) {
			return new CEvalExpr(loc, 
			(CExpr)args[0], CNullValue.NULL, (CExpr)args[1], CNullValue.NULL);
		} else if (args.length == 3) {
				return new CEvalExpr(loc, 
					(CExpr)args[0], (CExpr)args[1], (CExpr)args[2], CNullValue.NULL);
		} else {
			// Always reads four arguments; score rejects calls with more than four.
			return new CEvalExpr(loc, 
			(CExpr)args[0], (CExpr)args[1], (CExpr)args[2], (CExpr)args[3]);
		}
		
	}
	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		if (args.length < 2) {
			return Long.MAX_VALUE;
		}
		if (args.length == 2) {
			if (!CType.STRING.equals(args[0].getType())) {
				return Long.MAX_VALUE;
			}
			return checkReturnType(args[1]);
		}
		// else length >= 3
		if (!CType.STRING.equals(args[0].getType())) {
			return Long.MAX_VALUE;
		}
		// The second argument may be the NULL type as well as any tuple.
		if (!(CType.NULL.equals(args[1].getType())) && 
				!(args[1].getType().getDataType() == DataType.TUPLE))
		{
			return Long.MAX_VALUE;
		}
		// An optional fourth argument must be an int or the NULL type.
		if (args.length == 4 && !(CType.NULL.equals(args[3].getType())) && 
				!(args[3].getType().getDataType() == DataType.INT))
		{
			return Long.MAX_VALUE;
		}
		if (args.length > 4) {
			return Long.MAX_VALUE;
		}
		
		// if it gets here it is a valid argument list
		return (checkReturnType(args[2]));
	}
	
	/**
	 * Rejects builtin types as the return type, giving Long.MAX_VALUE; any other type scores 0.
	 */
	private long checkReturnType(TypedExpr arg) {
		// Dynamic typed functions are not allowed, and
		// function returned should never be NULL type (a quasi dynamic type)
		return arg.getType() instanceof CBuiltinType ? Long.MAX_VALUE : 0; 
	}


}
