package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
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
 * A debugging function that prints its string argument and then
 * generates code referring to a nonexistent class, so that compiling
 * the generated code fails.
 *
 */
public class CompileError extends CFunction {

	/**
	 * Name of this operator.
	 */
	public static final String NAME = "compile_error"; 
	
	/**
	 * @param loc source location
	 * @param label expression of a string that is to be printed.
	 */
	public CompileError(Location loc, AggregateExpr label) {
		// The result type is STRING because the label value itself is returned.
		super(loc, CType.STRING, label);
	}
	
	@Override
	public String getFunctionName() {
		return NAME;
	}
	
	@Override
	protected CValue calculateImpl(GenerationContext genCtxt)  {
		// The label is printed in the generated code and passed through unchanged.
		CValue ret = getChild(0).calculate(genCtxt);
		genCtxt.add(CG.println(ret.toExternalExpression(genCtxt)));
		// "foobarclass" names no class, so compiling the generated code fails. That failure is the
		// purpose of this function.
		VarDecl arrayDecl = new VarDecl(Type.INT, "nullArrayLen", 
				new NewArray(Type.forName("foobarclass"), CG.literal(2)).field("length"));
		genCtxt.add(arrayDecl);

		return ret;
	}

	/**
	 * Operator that instantiates this function.
	 */
	public static final COp OP = new COp() {
		@Override
		protected String getFunctionName() {
			return NAME;
		}
		
		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
			return new CompileError(loc, args[0]);
		}
		
		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			// Accepts exactly one string argument.
			return (args.length == 1 && CType.STRING.equals(args[0].getType()) ? 0 : Long.MAX_VALUE);
		}
	};
	
	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
		// Only the first child is kept, matching the single-argument rule in OP.
		return new CompileError(getLocation(), children.get(0));
	}

}
