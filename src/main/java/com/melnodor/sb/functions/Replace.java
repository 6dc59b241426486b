/*
 * Implements the three-argument replace function over strings. The generated code yields null when
 * any argument is null, and otherwise calls replace on the converted first argument, passing the
 * converted pattern and replacement string. The second constructor lets the same logic be
 * registered under another function name.
 */
package com.melnodor.sb.functions;

import java.util.List;

import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

public class Replace extends InstanceNamedCFunction {

	public static final String NAME = "replace";

	public Replace(Location loc, AggregateExpr string, AggregateExpr replacePattern, AggregateExpr replaceString) {
		this(NAME, loc, string, replacePattern, replaceString);
	}

	public Replace(String functionName, Location loc, AggregateExpr string, AggregateExpr replacePattern, AggregateExpr replaceString) {
		super(functionName, loc, CType.STRING, string, replacePattern, replaceString);
	}

	@Override
	public boolean isPurelyFunctional() {
		return true;
	}

	@Override
	public CValue calculateImpl(GenerationContext genCtxt) {
		CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);
		CValue stringValue = getChild(0).calculate(genCtxt);
		CValue replacePattern = getChild(1).calculate(genCtxt);
		CValue replaceString = getChild(2).calculate(genCtxt);
		Expr isNull = Op.OR(stringValue.nullExpr(), replacePattern.nullExpr());
		isNull = Op.OR(isNull, replaceString.nullExpr());
		// The result is set to null in the if branch, and the else block becomes the context for
		// the rest, so the replace call is generated only where all three values are non-null.
		If ifNull = new If().addTo(genCtxt);
		ret.setNull(ifNull.addCondition(isNull));
		genCtxt = genCtxt.push(ifNull.getElseBlock());

		Expr expr = StrGen.toCG(stringValue);
		MethodCall methodCall = expr.call("replace", StrGen.toCG(replacePattern), StrGen.toCG(replaceString));
		ret.assignFrom(genCtxt, getType(), methodCall);
		return ret;
	}
	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// Only three children are accepted and any other count throws. The copy is built with the
		// constructor that uses NAME, so it carries the name replace.
		if(children.size() == 3) {
			return new Replace(getLocation(), children.get(0), children.get(1), children.get(2));
		}
		else {
			throw new RuntimeException("Wrong number of argument in string replace, expected 3 got " + children.size());
		}
	}
}
