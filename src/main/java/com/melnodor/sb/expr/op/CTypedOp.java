package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.Arrays;

/**
 * An operator that takes arguments of the listed types.
 * 
 */
public abstract class CTypedOp extends COp implements TypedOp {

	/** The type of each argument of this function. */
	public final CType[] types;

	private final String functionName;
	
	/**
	 * Instantiates an operator with required argument types.
	 * 
	 * @param functionName
	 *            name of this operator as it should appear in expressions and
	 *            error messages
	 * @param types
	 *            the types of the inputs it accepts
	 */
	public CTypedOp(String functionName, CType[] types) {
		this.types = types;
		this.functionName = functionName;
	}
	
	
	@Override
	protected String getFunctionName() {
		return functionName;
	}

	/**
	 * Compares whether other is a TypedOp with identical argument types as this
	 * 
	 * @param otherArg
	 *            another TypedOp
	 * @return true if other is a CTypedOp with identical argument types as this
	 */
	@Override
	public boolean matches(TypedOp otherArg) {
		// Only another CTypedOp can match. Arrays.equals compares element by element, so null
		// entries match only null.
		if (!(otherArg instanceof CTypedOp)) return false;
		CTypedOp other = (CTypedOp) otherArg;
		return Arrays.equals(types, other.types);
	}

	@Override
	public final AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
		throws ExprException {
		// This is final, so subclasses always receive arguments already converted to the types
		// listed in types.
		return instantiateExact(loc, ctxt, coerce(args, types));
	}

	/**
	 * Instantiates the expression from arguments already converted to the
	 * required types listed in {@link #types}.
	 * 
	 * @param loc
	 *            the location of the expression in the source code.
	 * @param ctxt
	 *            the enclosing ExprContext, with information about what tuples
	 *            and parameters are in lexical scope.
	 * @param args
	 *            the coerced arguments.
	 * @return the new expression.
	 * @throws ExprException
	 *             if a valid expression cannot be created with the given
	 *             arguments
	 */
	public abstract AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
		throws ExprException;

	public static AggregateExpr[] coerce(AggregateExpr[] args, CType[] types) {
		// A null table means no conversion at all. A null entry passes that one argument through
		// unchanged. types must have at least args.length entries.
		if (types == null) return args;
		AggregateExpr[] cargs = new AggregateExpr[args.length];
		for (int i = 0; i < args.length; i++) {
			CType type = types[i];
			cargs[i] = type == null ? args[i] : Coercer.coerce(args[i], type);
		}
		return cargs;
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		return score(args, types, canCoerceAll);
	}

	public static long score(TypedExpr[] args, CType[] types, boolean canCoerceAll) {
		int argCount = args.length;
		// An arity mismatch makes the overload unusable.
		if (types.length != argCount) return Long.MAX_VALUE;
		long score = 0;
		for (int i = 0; i < argCount; i++) {
			// A null entry accepts any type at a fixed cost of 1.
			if (types[i] == null) {
				score++;
				continue;
			}
			CType argType = args[i].getType();
			long partScore = Coercer.rateCoercion(argType, types[i]);
			// One impossible coercion rejects the whole overload. Returning here also keeps
			// MAX_VALUE from being added to the running sum and overflowing.
			if (partScore == Long.MAX_VALUE) return Long.MAX_VALUE;
			score += partScore;
		}
		return score;
	}
}
