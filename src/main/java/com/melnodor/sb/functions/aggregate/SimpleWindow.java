/*
 * Turns any ISimpleWindow class into a double-valued aggregate by generating code against one
 * instance of that class. Each Impl declares a public final field initialised with a new
 * windowClass instance and registers it as aggregate state. Generated init code calls the window's
 * init, and incr code calls its incr only when every argument is non-null. Calculate code calls
 * its calculate and maps a NaN result to null, which is how an empty Median becomes null.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Modifier;
import java.util.List;

public class SimpleWindow extends CTypedOp
{
	private class Impl extends AggregateFunctionBase
	{
		final private AggregateExpr[] args;

        /**
         * The field is created per Impl, so a copy made by copyWithDifferentChildren gets its own
         * window instance.
         */
        FieldDecl window = new FieldDecl(windowClass, null, Modifier.PUBLIC+Modifier.FINAL, new New(windowClass));
		private Impl(String functionName, Location loc, AggregateExpr[] args)
		{
			super(functionName, loc, CType.DOUBLE, true, args);
			this.args = args;
			addState(window);
		}

		@Override
		protected CValue calculateImpl(GenerationContext genCtxt)
		{
			// The window field is reached through the generation context's window object, not
			// through this Impl.
			VarDecl decl = new VarDecl(Type.DOUBLE, null, window.ref(genCtxt.getWindowObj()).call("calculate"));
			genCtxt.add(decl);
			CVarDecl ret = new CVarDecl(getLocation(), CType.DOUBLE);
			ret.add(genCtxt);
			If ifstmt = new If();
			genCtxt.add(ifstmt);
			// a NaN result from the window means null
			ret.setNull(ifstmt.addCondition(new StaticMethodCall(Double.class, "isNaN", decl)));
			// Only reached when the result is not NaN, so any real double is passed through
			// unchanged.
			ret.assignFrom(ifstmt.getElseBlock(), CValue.simple(CType.DOUBLE, decl));
			return ret;
		}

		@Override
		public boolean isPurelyFunctional()
		{
			return true;  //does only depend on values in window
		}

		@Override
		protected void incrImpl(GenerationContext genCtxt)
		{
			int exprCount = args.length;
            final CValue[] values = new CValue[exprCount];
            for (int i = 0; i < exprCount; i++)
            {
                values[i] = args[i].calculate(genCtxt);
            }
            // Starts from true and ANDs in NOT null for each argument; with zero arguments incr is
            // therefore always called.
            Expr areNoneNull = CG.literal(true);
            for (int i = 0; i < exprCount; i++)
            {
            	areNoneNull = new Op.And(areNoneNull, Op.NOT(values[i].nullExpr()));
            }

			If ifstmt = new If();
			genCtxt.add(ifstmt);
	        final Expr[] simpleArgs = new Expr[exprCount];
	        for (int i = 0; i < exprCount; i++)
	        {
	            // One external expression per argument, passed positionally, so the window's incr
	            // must accept that many values in this order.
	            simpleArgs[i] = values[i].toExternalExpression(genCtxt);
	        }
	        ifstmt.addCondition(areNoneNull).add(window.ref(genCtxt.getWindowObj()).call("incr", simpleArgs));
		}


        @Override
        public void setupInnerDataClass(DataClassWrapperGen dataClass, String key)
        {
        	super.setupInnerDataClass(dataClass, key);
            // Registers this instance under a hash of the key and its string form, so that
            // setInnerDataClass can find it later.
            dataClass.putRef(prepareHash(key, getStringRepImpl()), this);
        }

        @Override
        public void setInnerDataClass(DataClassWrapperGen dataClass, String key)
        {
        	super.setInnerDataClass(dataClass, key);
        	// Looks up the instance registered under the same hash and adopts its window field, so
        	// both refer to one state field.
        	Impl agg = dataClass.getIns(prepareHash(key, getStringRepImpl()), this);
            this.window = agg.window;
        }

		@Override
		protected void initImpl(GenerationContext genCtxt)
		{
			genCtxt.add(window.ref(genCtxt.getWindowObj()).call("init"));
		}

		@Override
		public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException
		{
			return new Impl(getFunctionName(), getLocation(), children.toArray(new AggregateExpr[0]));
		}
	}

	final private Class< ? extends ISimpleWindow> windowClass;
	public SimpleWindow(String functionName, Class< ? extends ISimpleWindow> windowClass, CType[] types)
	{
		super(functionName, types);
		this.windowClass = windowClass;
	}

	@Override
	public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException
	{
		return new Impl(getFunctionName(), loc, args);
	}
}
