/*
 * Defines the putbson operator. score accepts exactly a blob, a string field name and a value
 * whose type has no capture. instantiate builds an expression that passes the three argument
 * values to BSONUtil.put and wraps the returned value as a BLOB.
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

/**
 * putbson(bsonBlob, fieldName, value) : Puts the given value with the given field name in a BSON
 * document and returns a BSON document representation as a blob.
 */
public class PutBSON extends COp
{
    public static final String NAME = "putbson"; //$NON-NLS-1$

    @Override
    protected String getFunctionName()
    {
        return NAME;
    }

    @Override
    public AggregateExpr instantiate(final Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException
    {
        // The anonymous CopBasedCExpr carries the three arguments as children and has the fixed
        // result type BLOB.
        return new CopBasedCExpr(loc, ctxt, CType.BLOB, args)
        {

            @Override
            protected CValue calculateImpl(GenerationContext block)
            {
                // Each child value is converted with toExternalListElement, with EvalException
                // named as the error type for that conversion. The children are passed to
                // BSONUtil.put in argument order: document, field name, value.
                return CType.BLOB.fromExternalExpression(block, new StaticMethodCall(BSONUtil.class, "put",
                        getChild(0).calculate(block).toExternalListElement(block, EvalException.class),
                        getChild(1).calculate(block).toExternalListElement(block, EvalException.class),
                        getChild(2).calculate(block).toExternalListElement(block, EvalException.class)));
            }

            @Override
            public boolean isPurelyFunctional()
            {
                return true;
            }

        };
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        // Long.MAX_VALUE rejects this overload. Any count other than three, a non-blob first
        // argument or a non-string second argument is rejected.
        if (args.length != 3) return Long.MAX_VALUE;
        if (args[0].getType().getDataType() != DataType.BLOB) return Long.MAX_VALUE;
        if (args[1].getType().getDataType() != DataType.STRING) return Long.MAX_VALUE;

        // don't allow putbson on capture
        if (SchemaUtil.hasCapture(args[2].getType().createCompleteDataType())) return Long.MAX_VALUE;
        // Once the capture check passes, the value may be of any type, and the match scores 0.
        return 0;
    }
}
