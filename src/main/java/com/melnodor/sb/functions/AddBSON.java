/*
 * Defines the addbson operator, which takes two arguments, the first a blob, and returns a blob
 * produced by BSONUtil.add. score accepts only that shape, and it rejects a second argument whose
 * complete data type contains capture fields. instantiate builds the expression that generates the
 * static call.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public class AddBSON extends COp
{
	public static final String NAME = "addbson";
	
    @Override
	protected String getFunctionName()
	{
		return NAME;
	}

    @Override
	public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
			throws ExprException
	{
		return new CopBasedCExpr(loc, ctxt, CType.BLOB, args)
        {
			@Override
            protected CValue calculateImpl(GenerationContext genCtxt)
            {
                // The generated code calculates both children, converts each to its external
                // list-element form, passes them to BSONUtil.add, and turns the returned Java
                // object back into a BLOB value, with EvalException as the declared failure type
                // of the conversions.
                return CType.BLOB.fromJavaObject(genCtxt,
                        new StaticMethodCall(BSONUtil.class, "add",
                        		getChild(0).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class),
                        		getChild(1).calculate(genCtxt).toExternalListElement(genCtxt, EvalException.class)),
                        EvalException.class);
            }

            @Override
            public boolean isPurelyFunctional()
            {
                // Reports that the same inputs always give the same result.
                return true;
            }
        };
	}

    @Override
	public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        // Long.MAX_VALUE marks a call this operator cannot take and 0 is a full match; for example
        // (blob, int) scores 0, while (string, int) or a single blob scores Long.MAX_VALUE.
        if(args.length != 2) {
            return Long.MAX_VALUE;
        }
        if(args[0].getType().getDataType() != DataType.BLOB) {
        	return Long.MAX_VALUE;
        }
        
        // values containing capture fields are not accepted
		if(SchemaUtil.hasCapture(args[1].getType().createCompleteDataType())) {
			return Long.MAX_VALUE;
		}
        
        return 0;
    }
}
