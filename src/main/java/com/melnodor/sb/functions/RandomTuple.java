/*
 * Implements random_tuple(t), which returns a tuple with the same schema as t, filled by
 * TupleUtil.randomTuple. score and instantiate both require exactly one tuple-typed argument. Only
 * the argument's type is used: its value is never calculated. Generated code creates an empty
 * tuple from the schema, calls randomTuple on it with the literal 20, and promotes
 * StreamBaseException to EvalException.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * random_tuple(t)
 * <p>
 * Generate a random tuple based on the input schema
 */
public class RandomTuple extends COp
{
    public static final String NAME = "random_tuple"; //$NON-NLS-1$

    @Override
    protected String getFunctionName()
    {
        return NAME;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll)
    {
        // Long.MAX_VALUE rejects the operator unless there is exactly one argument and that
        // argument is tuple-typed.
        if (args.length != 1)
            return Long.MAX_VALUE;


        if (!(args[0].getType() instanceof CTupleType))
            return Long.MAX_VALUE;

        return 1;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException
    {
        // Applies the same checks as score, but reports a failure as a usage error naming the
        // function.
        if (args == null || args.length != 1 || !(args[0].getType() instanceof CTupleType))
            throw new ExprException(loc, Msg.format("usage: {0}(<tuple>)", getFunctionName()));

        // The result type is the argument's tuple type, so the generated tuple has the argument's
        // schema.
        return new CopBasedCExpr(loc, ctxt, args[0].getType(), args)
        {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt)
            {
                CTupleType tupleType = (CTupleType) getType();
                Schema schema = tupleType.getSchema();

                // The schema is embedded as a literal, and createTuple is called on it at run time
                // to get an empty tuple.
                VarDecl tupleDecl = new VarDecl(Tuple.class, null, CG.literal(schema).call("createTuple"));
                genCtxt.add(tupleDecl);

                Try wrappingTry = new Try();
                genCtxt.add(wrappingTry);
                // randomTuple fills the tuple in place and is passed the literal 20 as its second
                // argument.
                wrappingTry.getBlock().add(
                    new StaticMethodCall(TupleUtil.class, "randomTuple", tupleDecl, CG.literal(20)));
                wrappingTry.promoteException(StreamBaseException.class, EvalException.class);

                // The tuple variable is converted to a value, with EvalException named as the
                // error type for that conversion.
                return tupleType.fromExternalExpression(genCtxt, tupleDecl, EvalException.class);
            }

            @Override
            public boolean isPurelyFunctional()
            {
                // Not purely functional and not statically evaluatable, so every evaluation builds
                // a new random tuple.
                return false;
            }

            @Override
            public boolean isStaticallyEvaluatable()
            {
                return false;
            }
        };
    }

}
