/*
 * Defines four singleton operators that share one instantiate: random, random(n), securerandom and
 * gaussianrandom. Each anonymous subclass supplies the class and static method to call. It may
 * also override the return type, argument scoring and argument coercion. instantiate wraps these
 * in a MethodCallOp marked IMPURE, which is never statically evaluatable or purely functional. The
 * private constructor limits the subclasses to those nested here.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.op.MethodCallOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.util.Location;

/**
 * Random functions, including:
 * <li> random()
 * <li> random(int)
 * <li> securerandom()
 * <li> gaussianrandom(double, double)
 */
public abstract class Random extends COp
{
    public static final String NAME = "random";  //$NON-NLS-1$

    /**
     * random()<br>
     * Returns a floating point pseudorandom number in the range [0.0,1.0).
     * <p>
     * Creates a function that returns a reference to <CODE>java.lang.Math.random</CODE>
     */
    public static final COp RANDOM = new Random()
    {
        @Override
        Class<?> getCalleeClass()
        {
            return Math.class;
        }

        @Override
        String getMethodName()
        {
            return "random"; //$NON-NLS-1$
        }

        @Override
        public String getFunctionName()
        {
            return NAME;
        }

    };

    /**
     * Expected argument type for random(n): a single INT.
     */
    private static final CType[] RANDOM_INT_EXPECTED = { CType.INT };

    /**
     * random(n)<br>
     * Returns a random integer number in the range [0, n)
     */
    public static final COp RANDOM_INT = new Random()
    {
        @Override
        protected CType getRetType()
        {
            return CType.INT;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll)
        {
            // A single argument is scored against RANDOM_INT_EXPECTED; any other count is
            // rejected. doCoerce is not overridden, so the argument reaches EvalUtil.randomInt
            // unchanged.
            if (args.length == 1)
                return CTypedOp.score(args, Random.RANDOM_INT_EXPECTED, true);

            return Long.MAX_VALUE;
        }

        @Override
        public String getFunctionName()
        {
            return NAME;
        }

        @Override
        Class<?> getCalleeClass()
        {
            return EvalUtil.class;
        }

        @Override
        String getMethodName()
        {
            return "randomInt"; //$NON-NLS-1$
        }

    };

    /**
     * securerandom()<br>
     * Returns a cryptographically secure floating point pseudo random number in the range [0.0,1.0).
     */
    public static final COp SECURE_RANDOM = new Random()
    {
        @Override
        public String getFunctionName()
        {
            return "securerandom"; //$NON-NLS-1$
        }

        @Override
        Class<?> getCalleeClass()
        {
            return EvalUtil.class;
        }

        @Override
        String getMethodName()
        {
            return "secureRandom"; //$NON-NLS-1$
        }
    };

    /**
     * Expected argument types for gaussianrandom: mean then standard deviation, both DOUBLE.
     */
    private static final CType[] GAUSSIAN_EXPECTED = new CType[] { CType.DOUBLE, CType.DOUBLE };

    /**
     * gaussianrandom(X, Y)<br>
     * Picks a pseudo random number from an gaussian distribution with mean X and standard deviation Y.
     */
    public static final COp GAUSSIAN_RANDOM = new Random()
    {
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll)
        {
            // Only two arguments are scored against GAUSSIAN_EXPECTED; any other count is
            // rejected.
            if (args.length == 2)
                return CTypedOp.score(args, Random.GAUSSIAN_EXPECTED, true);
            return Long.MAX_VALUE;
        }

        @Override
        public String getFunctionName()
        {
            return "gaussianrandom"; //$NON-NLS-1$
        }

        @Override
        Class<?> getCalleeClass()
        {
            return EvalUtil.class;
        }

        @Override
        String getMethodName()
        {
            return "gaussianRandom"; //$NON-NLS-1$
        }

        @Override
        AggregateExpr[] doCoerce(final AggregateExpr[] args)
        {
            // Both arguments are coerced to DOUBLE before the call, so gaussianrandom(0, 1) passes
            // 0.0 and 1.0.
            return CTypedOp.coerce(args, Random.GAUSSIAN_EXPECTED);
        }
    };

    /**
     * The constructor is private, so the only instances are the four constants in this class.
     */
    private Random()
    {
    }

    abstract Class<?> getCalleeClass();

    abstract String getMethodName();

    /**
     * By default the arguments are passed through uncoerced.
     */
    AggregateExpr[] doCoerce(final AggregateExpr[] args)
    {
        return args;
    }

    /**
     * The default return type is DOUBLE; only RANDOM_INT overrides it with INT.
     */
    CType getRetType()
    {
        return CType.DOUBLE;
    }

    @Override
    public final AggregateExpr instantiate(final Location loc, final ExprContext ctxt,
            final AggregateExpr[] args) throws ExprException
    {
        // The call is built from the subclass's callee class, method name and return type, with
        // the coerced arguments.
        return new MethodCallOp(getFunctionName(), loc, getCalleeClass(), getMethodName(), getRetType(),
                COpTable.Purity.IMPURE, doCoerce(args))
        {
            @Override
            public boolean isStaticallyEvaluatable()
            {
                // Returning false here and in isPurelyFunctional stops the call from being
                // evaluated ahead of time, so each evaluation draws a new number.
                return false;
            }

            @Override
            public boolean isPurelyFunctional()
            {
                return false;
            }
        };
    }

    @Override
    public long score(final TypedExpr[] args, boolean canCoerceAll)
    {
        // The default score accepts only zero arguments, which covers random and securerandom.
        if (args.length == 0)
            return 0;
        return Long.MAX_VALUE;
    }
}
