/*
 * Provides upper(), which returns its single string argument converted to upper case. The
 * generated code declares a string variable initialized from a call to StrUtil.toUpperCase on the
 * child's value.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Upper() function.
 */
public class Upper extends CFunction {

	/** upper */
	public final static String NAME = "upper";

	/**
	 * CTOR.
	 * 
	 * @param loc Location of function.
	 * @param string String to upcase.
	 */
	public Upper(Location loc, AggregateExpr string) {
		super(loc, CType.STRING, string);
	}

	@Override
	public String getFunctionName() {
		return NAME;
	}

	@Override
	public boolean isPurelyFunctional() {
		return true;
	}
	
	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		// There is only one child, and its value is computed first so that its code comes before
		// the conversion that uses it.
		CValue v = getOnlyChild().calculate(genCtxt);
		return new CVarDecl(CType.STRING, null, genCtxt,
		StrGen.toCV(
		CG.staticCall(StrUtil.class,"toUpperCase",
		StrGen.toCG(v))
		));
	}

	@Override
	public Upper copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// Only the first element of the new children is used. Any further elements are ignored.
		return new Upper(getLocation(), children.get(0));
	}
}
