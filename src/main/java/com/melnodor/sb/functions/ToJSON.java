/*
 * Builds the tojson() operator, which turns a tuple into a JSON string by generating a call into
 * TupleJSONUtil. score accepts one to three arguments: a tuple, an optional boolean, and an
 * optional string for the timestamp format. instantiate returns an expression whose calculateImpl
 * declares a string result, handles a null tuple, and then branches at run time on the boolean.
 * When the boolean is true it calls the map-style method, otherwise the list-style one. The single
 * shared instance is TO_JSON_OP.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CStringValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.util.Location;

/**
 * Singleton op for JSON conversion.
 */
public class ToJSON extends COp {

	/** tojson */
	public static final String NAME = "tojson";

	/**
	 * tojson.
	 */
	public static final COp TO_JSON_OP = new ToJSON(NAME);

	/**
	 * Method names on TupleJSONUtil. Both take the tuple and the timestamp format, so the two
	 * branches differ only in which name is called.
	 */
	private static final String VERBOSE_JSON = "toJSONMapString";

	private static final String TERSE_JSON = "toJSONListString";

	private final String functionName;

	private ToJSON(String functionName) {
		this.functionName = functionName;
	}

	@Override
	protected String getFunctionName() {
		return this.functionName;
	}

	@Override
	public AggregateExpr instantiate(final Location loc, ExprContext ctxt, final AggregateExpr[] args) throws ExprException {
		return new CopBasedCExpr(loc, ctxt, CType.STRING, args) {
			@Override
			public CValue calculateImpl(GenerationContext block) {
				/*
				 * This function has either one, two, or three args: (0) the
				 * tuple to convert; (1) if true, revert to the verbose JSON
				 * representation; (2) the format to use for timestamps.
				 */
				CVarDecl ret = new CVarDecl(getLocation(), CType.STRING)
						.add(block);

				CValue tuple = getChild(0).calculate(block);
				// With only one argument, verbose falls back to a true literal, so tojson(t)
				// produces the map-style output. The timestamp format falls back to a null string
				// value.
				CValue verbose = getChildCount() > 1 ? getChild(1).calculate(
						block) : new CBoolLiteralValue(loc, true);
				CValue timeStampFormat = getChildCount() > 2 ? getChild(2)
						.calculate(block) : new CStringValue(null);

				// The tuple's null test and the result variable go to ExprUtil.genHandleNullCase,
				// and generation continues in the block it returns. The result is declared before
				// this step so the null path and both later branches all assign the same variable.
				block = ExprUtil.genHandleNullCase(block, tuple.nullExpr(), ret);
				Expr tupleExpr = tuple.toExternalExpression(block);
				Expr timeStampFormatExpr = timeStampFormat
						.toExternalExpression(block);

				// The branch is chosen in the generated code, not here, so a non-literal boolean
				// argument still works. After endIf, ret holds whichever string the taken branch
				// assigned.
				block = block.startIf(verbose.toExternalExpression(block));
				Expr jsonString = new StaticMethodCall(TupleJSONUtil.class, VERBOSE_JSON, tupleExpr, timeStampFormatExpr);
				ret.assignFrom(block, StrGen.toCV(loc, jsonString));
				block = block.addElse();
				Expr jsonString1 = new StaticMethodCall(TupleJSONUtil.class, TERSE_JSON, tupleExpr, timeStampFormatExpr);
				ret.assignFrom(block, StrGen.toCV(loc, jsonString1));
				block = block.endIf();
				return ret;
			}

			@Override
			public boolean isPurelyFunctional() {
				return true;
			}
		};
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// A score of Long.MAX_VALUE rejects the call, and zero accepts it. For example, tojson(t,
		// false, "fmt") with t a tuple gives three arguments, a boolean-assignable argument 1 and
		// a string-assignable argument 2, so it scores 0.
		if (args.length > 3 || args.length == 0) {
			return Long.MAX_VALUE;
		}
		// Three arguments check both optional types, while two arguments check only the boolean.
		// Argument 0 must be tuple-typed in every case.
		if (args.length > 2) {
			if (!args[1].getType().canAssignFrom(CType.BOOL) ||
					!args[2].getType().canAssignFrom(CType.STRING)) {
				return Long.MAX_VALUE;
			}
		} else if (args.length > 1) {
			if (!args[1].getType().canAssignFrom(CType.BOOL)) {
				return Long.MAX_VALUE;
			}
		}
		return (args[0].getType() instanceof CTupleType) ? 0
				: Long.MAX_VALUE;
	}
}
