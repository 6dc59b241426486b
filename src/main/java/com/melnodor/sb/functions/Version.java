/*
 * Provides version(), a zero-argument operator that resolves to one constant string literal. The
 * literal is taken from the VERSION constant of com.melnodor.sb.util.Version when this class is
 * initialized.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.util.Location;

/**
 * A singleton version() function that returns a string containing the compile-time version of StreamBase.  
 */
public class Version extends COp {

	/** version */
	public static final String NAME = "version";

	@Override
	protected String getFunctionName() {
		return NAME;
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// Any argument at all rejects the call.
		if (args.length != 0) return Long.MAX_VALUE;
		return 0;
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
			throws ExprException {
		return VERSION;
	}
	
	/**
	 * The same literal is returned by every instantiation, whatever the location or context.
	 */
	private static final CValue VERSION = CValue.literal(com.melnodor.sb.util.Version.VERSION);
}
