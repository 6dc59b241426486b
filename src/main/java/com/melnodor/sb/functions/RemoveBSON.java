/*
 * Defines the removebson operation, which takes a BLOB followed by any number of INT or STRING
 * arguments and yields a BLOB. score accepts only that argument shape. instantiate returns an
 * expression whose generated code collects every argument after the first into a HashSet, then
 * passes the first argument and that set to BSONUtil.remove.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.EnumSet;
import java.util.HashSet;

public class RemoveBSON extends COp {

	public static final String NAME = "removebson";

	@Override
	protected String getFunctionName() {
		return NAME;
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		return new CopBasedCExpr(loc, ctxt, CType.BLOB, args) {

			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
				// first create the necessary set to store values
				VarDecl set = new VarDecl(HashSet.class, null,  new New(HashSet.class ));
				// The set is declared before the loop so that each add call below targets it; a
				// call with only the BLOB argument passes an empty set.
				genCtxt.add(set);
				for(int i = 1 ; i < getChildCount() ; i++) {
					genCtxt.add(set.call("add", getChild(i).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class)));
				}
				return CType.BLOB.fromExternalExpression(genCtxt,
						new StaticMethodCall(BSONUtil.class, "remove",
								getChild(0).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class),
								set));
			}

			@Override
			public boolean isPurelyFunctional() {
				return true;
			}			
		};
	}


	/**
	 * Zero marks a match and Long.MAX_VALUE rejects the call, with no score in between. For
	 * instance (BLOB, INT, STRING) scores 0 and (BLOB, BOOL) is rejected.
	 */
	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		if(args.length < 1) {
			return Long.MAX_VALUE;
		}
		if(args[0].getType().getDataType() != DataType.BLOB) {
			return Long.MAX_VALUE;
		}
		for(int i = 1 ; i < args.length ; i++) {
			if(!EnumSet.of(DataType.INT,DataType.STRING).contains(args[i].getType().getDataType())) {
				return Long.MAX_VALUE;
			}
		}
		return 0;
	}

}
