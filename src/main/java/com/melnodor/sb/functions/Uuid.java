/*
 * Provides uuid(), which takes no arguments and returns a random UUID as a string. Each evaluation
 * of the generated code calls UUID.randomUUID().toString() and stores the result in a new string
 * variable.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.UUID;

/**
 * Generate a version 4 UUID.
 */
public class Uuid extends CFunction {

	/** uuid */
	public static final String NAME = "uuid";

	/**
	 * CTOR.
	 * 
	 * @param loc Location.
	 */
	public Uuid(Location loc) {
		super(loc, CType.STRING);
	}

	@Override
	public String getFunctionName() {
		return NAME;
	}

	@Override
	protected CValue calculateImpl(GenerationContext block) {
		CVarDecl ret = new CVarDecl(getLocation(), CType.STRING);
		ret.add(block);
		// The Java string returned by the UUID call is brought into the expression's STRING type
		// with fromExternalExpression before it is assigned.
		ret.assignFrom(block, getType().fromExternalExpression(block,
				new StaticMethodCall(UUID.class, "randomUUID").call("toString")));
		return ret;
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// With no children to replace, the expression itself serves as the copy.
		return this;
	}
	
}
