/*
 * Implements firstelement, which turns its single list argument into a BoundElementReference to
 * index 0.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.BoundElementReference;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.util.Location;

/**
 * firstelement: returns the first element in a list.
 *
 */
public class FirstElement extends CAnyListOp
{

	/**
	 * Name of this operation.
	 */
	public static final String NAME = "firstelement";

	@Override
	protected String getFunctionName()
	{
		return NAME;
	}
	
    @Override
	public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
	{
    	// The assertion only runs when assertions are enabled; otherwise extra arguments are
    	// silently ignored.
    	assert args.length == 1 : args;
    	// The index is the literal 0, fixed when the expression is built.
    	return new BoundElementReference(loc, args[0], CValue.literal(0));
    }

}
