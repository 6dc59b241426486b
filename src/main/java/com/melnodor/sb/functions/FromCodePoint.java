/*
 * Defines the fromCodePoint expression function. It takes one int and produces a string. The
 * generated code passes the argument to Character.toChars and hands the resulting char array to
 * String.valueOf. The shared OP object lets the expression layer score a call and build an
 * instance from its children.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Build a string from a given code point value.
 *
 */
public class FromCodePoint extends CFunction {
	public static final String NAME = "fromCodePoint";

	public static final COp OP = new COp() {
		@Override
		protected String getFunctionName() {
			return FromCodePoint.NAME;
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] children)
				throws ExprException {
			return new FromCodePoint(loc, children[0]);
		}

		// A single int argument scores 0. Any other arity or type, for example a long or two ints,
		// scores Long.MAX_VALUE, the worst possible match.
		@Override
		public long score(TypedExpr[] children, boolean upcastingAllowed) {
			// Only one form, fromCodePoint(int)
			if (children.length == 1 && CType.INT.equals(children[0].getType()))
				return 0;
			else {
				return Long.MAX_VALUE;
			}
		}
	};

	public FromCodePoint(Location loc, AggregateExpr num) {
		super(loc, CType.STRING, num);
	}

	@Override
	public String getFunctionName() {
		return FromCodePoint.NAME;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		// At run time Character.toChars throws IllegalArgumentException for a value that is not a
		// valid code point, for example -1. A supplementary code point yields two chars, so the
		// resulting string has length 2.
		CValue codepoint = getOnlyChild().calculate(genCtxt);
		CVarDecl ret = new CVarDecl(getLocation(), getType(), genCtxt);
		return ret.assignFrom(genCtxt, getType(), new StaticMethodCall(String.class, "valueOf",
				new StaticMethodCall(Character.class, "toChars", codepoint.toExternalExpression(genCtxt))));
	}

	/**
	 * Reports the function as pure: the same code point always maps to the same string.
	 */
	@Override
	public boolean isPurelyFunctional() {
		return true;
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren) throws ExprException {
		return new FromCodePoint(getLocation(), newChildren.get(0));
	}
}
