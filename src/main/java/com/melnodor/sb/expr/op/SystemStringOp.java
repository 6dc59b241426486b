/*
 * Provides the `systemenv` and `systemproperty` functions, which generate code calling a static
 * `EvalUtil` method whose name each constant supplies. `score` accepts one or two arguments that
 * can be coerced to STRING. `instantiate` builds an expression that evaluates the name and an
 * optional default value. It then declares a STRING variable and assigns it the result of the
 * static call made with those values.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public abstract class SystemStringOp extends COp {
	/**
	 * The two constants differ only in the `EvalUtil` method they call and the function name they
	 * are registered under.
	 */
	public static final SystemStringOp ENVIRONMENT = new SystemStringOp() {
		protected String getEvalUtilFunctionName() {
			return "systemEnv";
		};
		public String getFunctionName() {
			return "systemenv";
		};
	};
	public static final SystemStringOp PROPERTY = new SystemStringOp() {
		protected String getEvalUtilFunctionName() {
			return "systemProperty";
		};
		public String getFunctionName() {
			return "systemproperty";
		};
	};
	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// An arity outside one to two is rated `Long.MAX_VALUE`, the score that rules this op out.
		if (args.length < 1 || args.length > 2) {
			return Long.MAX_VALUE;
		}
		long score = Coercer.rateCoercion(args[0].getType(), CType.STRING);
		// A `MAX_VALUE` rating is returned at once rather than added, so the sum cannot overflow;
		// costs such as 0 and 3 add up to 3.
		if (score == Long.MAX_VALUE) {
			return score;
		}
		if (args.length > 1) {
			long arg1Score = Coercer.rateCoercion(args[1].getType(), CType.STRING);
			if (arg1Score == Long.MAX_VALUE) {
				return arg1Score;
			}
			score += arg1Score;
		}
		return score;
	}
	
	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
		return new CopBasedCExpr(loc, ctxt, CType.STRING, args) {
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
				List<Expr> cgArgs = new ArrayList<Expr>();
				CValue sysName = args[0].calculate(genCtxt);
				// Each argument may consist of several component expressions, and all of them are
				// flattened into one call argument list: the name's first, then the default's.
				Util.addAll(cgArgs, sysName.componentRefs());
				if (getChildCount() == 2) {
					CValue defVal = args[1].calculate(genCtxt);
					Util.addAll(cgArgs, defVal.componentRefs());
				}
				
				CVarDecl ret = new CVarDecl(getLocation(), CType.STRING);
				ret.addTo(genCtxt);
				Expr[] cgArgArray = cgArgs.toArray(new Expr[cgArgs.size()]);
				final Expr javaCheck;
				// The method is looked up by name on `EvalUtil`, so the name a subclass returns
				// must match a static method there.
				javaCheck = CG.staticCall(EvalUtil.class, SystemStringOp.this.getEvalUtilFunctionName(), cgArgArray);
				ret.assignFrom(genCtxt, StrGen.toCV(javaCheck));
				return ret;
			}
			@Override
			public boolean isPurelyFunctional() {
				return false;
			}
		};
	}

	protected abstract String getEvalUtilFunctionName();
}
