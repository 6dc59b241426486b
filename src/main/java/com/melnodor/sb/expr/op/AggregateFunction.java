/*
 * Base for aggregate expressions identified by a function name, which serves as the display name
 * and the head of the string form. The name also takes part in equality and hashing, on top of the
 * parent's checks.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.google.common.base.Objects;
import com.melnodor.sb.util.Location;

public abstract class AggregateFunction extends AggregateExpr {

	private final String functionName;
	/**
	 * The hash is cached lazily; a separate flag is needed because 0 is a valid hash and cannot
	 * mark a value as not yet computed.
	 */
	private boolean computed = false;
	private int hashVal = 0;

	public AggregateFunction(String functionName, Location loc, CType type, AggregateExpr... children) {
		super(loc, type, children);
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}

	@Override
	public String getNameString() {
		return functionName;
	}

	@Override
	public final boolean isAggregateFunction() {
		return true;
	}

	@Override
	protected String getStringRepImpl() {
		return createFunctionStringRep(getFunctionName(), getChildrenArray());
	}

	@Override
	public boolean exprEquals(TypedExpr o) {
		if (o instanceof AggregateFunction) {
			AggregateFunction that = (AggregateFunction) o;
			return super.exprEquals(o) &&
					Objects.equal(functionName, that.functionName);
		}
		return false;
	}

	@Override
	public int exprHashCode() {
		if (computed) {
			return hashVal;
		}
		// Combines the parent's hash with the name's hash by XOR, so different functions over the
		// same children usually hash apart.
		hashVal = super.exprHashCode() ^ functionName.hashCode();
		computed = true;
		return hashVal;
	}
}
