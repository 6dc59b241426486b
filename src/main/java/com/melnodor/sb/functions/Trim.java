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
 * Trim function.
 * Used to remove characters other than space from strings.  
 * By default, does trim() function.  Operation can be specified to be ltrim
 * or rtrim, which trim left side or right side of string respectively.
 * Optionally specify a "trim string", set of chars to trim from string.
 * Default "trim string" is " " (space char).
 */
public class Trim extends CFunction {

	/** trim */
	public final static String NAME = "trim";

	/**
	 * CTOR.
	 * For default function "trim".  Behavior: operates on both left and right
	 * side of string, trimming off spaces.  Removes "space" from string.
	 * 
	 * @param loc Location.
	 * @param string String.
	 */
	public Trim(Location loc, AggregateExpr string) {
		// The result type is taken from the input string expression, not fixed to STRING.
		super(loc, string.getType(), string);
	}

	/**
	 * CTOR.
	 * Allows you to specify "trim string" description.  
	 * 
	 * @param loc Location.
	 * @param string String.
	 * @param whitespace Trim string.
	 */
	public Trim(Location loc, AggregateExpr string, AggregateExpr whitespace) {
		super(loc, string.getType(), string, whitespace);
	}

	@Override
	public String getFunctionName() {
		return NAME;
	}
	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		// Only one or two children are valid; copyWithDifferentChildren enforces the same rule
		// when rebinding.
		assert getChildCount() == 1 || getChildCount() == 2 :
			"TrimFunction should only be able to be called with one or two arguments";
		
		CValue stringValue = getChild(0).calculate(genCtxt);
		CValue wsValue = null;
		if (getChildCount() == 2) {
			wsValue = getChild(1).calculate(genCtxt);
		} else {
			// Without a second argument only the space character is trimmed, per the class
			// contract.
			wsValue = CValue.literal(" "); // Only trim spaces.
		}

        // The actual trimming is offloaded to the static method trim() in StrUtil.
		CVarDecl ret = new CVarDecl(getLocation(),
				                    CType.STRING, 
				                    null,
				                    genCtxt,
				                    StrGen.toCV(
				                    CG.staticCall(StrUtil.class, "trim",
				                    		StrGen.toCG(stringValue),
				                    		StrGen.toCG(wsValue),                                            
				                            CG.literal(isTrimLeft()),
				                            CG.literal(isTrimRight()))));
		// The trim set and both side flags are passed to StrUtil.trim at runtime; the flags are
		// generated as boolean literals.
		return ret;
	}

	/**
	 * Returns true for both ltrim() and trim() function.
	 * 
	 * @return true for function trim() and ltrim(), false for function rtrim()
	 */
	protected boolean isTrimLeft() {
		// Returning false skips the left side; since the value is emitted as a literal, the side
		// is fixed at code generation time.
		return true; // both Trim and LTrim do left trim.
	}
	
	/**
	 * Returns true for both rtrim() and trim() function.
	 * 
	 * @return true for function trim() and rtrim(), false for function ltrim()
	 */
	protected boolean isTrimRight() {
		// Returning false skips the right side; both flags true gives the full trim.
		return true; // both Trim and RTrim do right trim.
	}

	@Override
	public boolean isPurelyFunctional() {
		return true;
	}

	@Override
	public Trim copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		if (children.size() == 1) {
			// One child rebuilds the one-argument form, so the default space set still applies.
			return new Trim(getLocation(), children.get(0));
		} else if (children.size() == 2) {
			return new Trim(getLocation(), children.get(0), children.get(1));
		} else {
			// Any other child count is a RuntimeException, not an ExprException.
			throw new RuntimeException("Wrong number of args to bind TrimFunction");
		}
	}
}
