/*
 * Defines the compile and compile_unsafe operators, which turn a string of function source into a
 * function value at run time. score checks the shape of the call: a string body, a tuple giving
 * the argument schema, a non-builtin return type, and optionally a string name and an environment
 * tuple. instantiate builds a CCompileExpr whose function type comes from the tuple's schema and
 * the return type. That expression generates code which evaluates the body, name and environment,
 * then calls FunctionGen.compile inside a try block that rethrows any ExprException as an
 * EvalException. The unsafe flag selects both the reported function name and the options field
 * handed to FunctionGen.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * compile function
 * 
 */
public class Compile extends COp {

	public static final String NAME = "compile"; 
	public static final String NAME_UNSAFE = "compile_unsafe";

	/**
	 * Chooses between the two variants; it affects only getFunctionName and which FunctionGen
	 * options field the generated call reads.
	 */
	private final boolean unsafe;
	
	public Compile(boolean unsafe) {
		this.unsafe = unsafe;
	}
	
	@Override
	protected String getFunctionName() {
		return unsafe ? NAME_UNSAFE : NAME;
	}

	@Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
			throws ExprException {
		return new CCompileExpr(loc, ctxt, args);
	}

	@Override
	public long score(TypedExpr[] args, boolean canCoerceAll) {
		// Long.MAX_VALUE rejects the call, and 0 accepts it; for example, a four-argument call
		// whose fourth argument is an int is rejected by the name check below.
		if (args.length < 3 || args.length > 5)
			return Long.MAX_VALUE; // compile takes three to five arguments
		// The body uses an exact type match, while the name argument is checked only by its
		// DataType.
		if (!args[BODY_IND].getType().equals(CType.STRING))
			return Long.MAX_VALUE; // the function body must be a string
		if (args[ARGS_IND].getType().getDataType() != DataType.TUPLE)
			return Long.MAX_VALUE; // this argument must be a tuple
		if (args.length >= 4 && args[NAME_IND].getType().getDataType() != DataType.STRING)
			return Long.MAX_VALUE; // this is the name of the function, if used
		if (args.length == 5 && args[ENV_IND].getType().getDataType() != DataType.TUPLE)
			return Long.MAX_VALUE; // the closure environmental tuple, if used
		// The return-type argument is judged only by its type; its value is never evaluated in
		// calculateImpl.
		return checkReturnType(args[RET_IND]);
	}
	
	private long checkReturnType(TypedExpr arg) {
		// Dynamic typed functions are not allowed, and
		// function returned should never be NULL type (a quasi dynamic type)
		return arg.getType() instanceof CBuiltinType ? Long.MAX_VALUE : 0; 
	}
	
	/* definition of indices of the function arguments */
	/**
	 * Body index, like "(p1 :: string, p2 :: int) { ... body ... })"
	 */
	private static final int BODY_IND = 0;
    /** args index, like: "{p1, p1 :: string} ..." */
	private static final int ARGS_IND = 1;
    /** return type index, like: "... :: bool ...)" */
	private static final int RET_IND = 2;
	/** name of function */
	private static final int NAME_IND = 3;
	/** environment tuple. */
	private static final int ENV_IND = 4;
	
	private class CCompileExpr extends CopBasedCExpr
	{
		protected CCompileExpr(LocatedItem loc, ExprContext ctxt, AggregateExpr[] args) 
		{
			// The tuple and return-type arguments are used only for their types: the tuple's
			// complete data type supplies the argument schema, and the return-type argument's own
			// type becomes the function's return type.
			super(loc.getLocation(), ctxt, 
					new CFunctionType(args[ARGS_IND].getType().createCompleteDataType().getSchema(), args[RET_IND].getType()), 
					args);
		}
	
		@Override
		protected CValue calculateImpl(GenerationContext genCtxt) 
		{
			CFunctionType type = (CFunctionType)getType();
			// The generated variable that will hold the compiled function; it is also the value
			// returned from this method.
			CVarDecl ret = new CVarDecl(type);
			ret.add(genCtxt);

			// Receives the ExprException caught around the compile call, so it can be wrapped when
			// rethrown.
			VarDecl exceptionDecl = new VarDecl(ExprException.class);

			Expr name;
			// The name is present only in calls with four or more arguments; otherwise the
			// generated call passes null.
			if (NAME_IND < getChildCount())
			{
				name = CType.STRING.toExternalExpression(
						getChild(NAME_IND).calculate(genCtxt), 
						genCtxt, EvalException.class);
			} else {
				name = CG.Null;
			}
			
			Expr environmentTuple;
			// The environment tuple is converted and stored in a local before startTry, so
			// failures in evaluating it are not wrapped by the catch below.
			if (ENV_IND < getChildCount())
			{
				AggregateExpr envChild = getChild(ENV_IND);

				VarDecl envDecl = new VarDecl(com.melnodor.sb.Tuple.class, null, envChild.getType().toExternalExpression(
						envChild.calculate(genCtxt), genCtxt, EvalException.class));
				genCtxt.add(envDecl);
				
				environmentTuple = envDecl.ref();
			} else {
				environmentTuple = CG.Null;
			}
			
			// Everything added from here until addCatch, including evaluation of the body string,
			// goes inside the generated try block.
			genCtxt = genCtxt.startTry();

			// The schema and the complete return type are baked in as literals, and the class
			// loader of the generated class is passed along with the capture manager and runtime
			// environment.
			Expr compiled = new StaticMethodCall(
					FunctionGen.class,
					"compile", 
					name,
					CType.STRING.toExternalExpression(getChild(BODY_IND).calculate(genCtxt), genCtxt, EvalException.class),
					CG.literal(type.getArgumentSchema()),
					CG.literal(type.getReturnType().createCompleteDataType()),
					environmentTuple,
					new This().call("getClass").call("getClassLoader"),
					genCtxt.getCaptureManager(),
					genCtxt.getRuntimeEnv(),
					new StaticVarRef(
							FunctionGen.class, 
							unsafe ? "OPTIONS_FOR_COMPILE_UNSAFE" : "OPTIONS_FOR_COMPILE_FUNCTION"));
			genCtxt.add(ret.assign(0, compiled));
			
			// From here on, generated statements form the catch clause for exceptionDecl.
			genCtxt = genCtxt.addCatch(exceptionDecl);
			
			// Each ExprException from compiling surfaces as an EvalException that wraps it.
			genCtxt.add(new Throw(new New(EvalException.class, 
					new Expr[] { exceptionDecl.ref() })));
			
			genCtxt = genCtxt.endTry();
			
			return ret;
		}

		@Override
		public boolean isPurelyFunctional() {
			return true;
		}
	} 

}
