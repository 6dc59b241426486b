/*
 * Type-checks and builds the argument-free now() call, choosing one of three current-time sources
 * from the typecheck environment's now-implementation setting. The system and thread choices
 * become impure static calls into TimestampOps. The time-service choice reads the module's target
 * time into a new variable on each evaluation. A separate static helper produces the same kind of
 * timestamp value directly for a given implementation, without an expression tree.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.MethodCallOp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

/**
 * The SB "now()" function.  The behavior of the function depends on the now-implementation
 * setting of the typecheck environment:
 *
 * <ul>
 * <li>IMPL_SYSTEM: "now" always returns the current system time.</li>
 * <li>IMPL_THREAD: "now" always returns the current thread time.</li>
 * <li>IMPL_TIME_SERVICE: "now" delegates to the module's time service.</li>
 * </ul>
 */
public class Now extends COp
{
    /** The SB language name */
    public static final String NAME = "now";

    /** {@inheritDoc} */
    @Override
    protected String getFunctionName ()
    {
        return NAME;
    }

    /** The default now implementation */
    public static final NowImplementation IMPL_DEFAULT = NowImplementation.IMPL_TIME_SERVICE;

    @Override
    public CExpr instantiate (Location loc, ExprContext ctxt, AggregateExpr []args) throws ExprException
    {
        // A null argument array counts as no arguments, so only a non-empty array is rejected.
        if (args != null && args.length > 0) {
            throw new ExprException (loc, "'now' function does not accept any arguments");
        }

        // The implementation is fixed when the expression is built, so changing the setting later
        // does not affect expressions that already exist.
        final NowImplementation nowImpl = ctxt.getTypecheckEnv ().getNowImpl ();
        switch (nowImpl) {
        case IMPL_SYSTEM:
            // Marked impure because each call can return a different time, which keeps the call
            // from being treated as a constant value.
            return new MethodCallOp
                (getFunctionName (),
                 loc,
                 TimestampOps.class, "Timestamp_now_system", CType.TIMESTAMP,
                 COpTable.Purity.IMPURE,
                 args);
        case IMPL_THREAD:
            return new MethodCallOp
                (getFunctionName (),
                 loc,
                 TimestampOps.class, "Timestamp_now_thread", CType.TIMESTAMP,
                 COpTable.Purity.IMPURE,
                 args);
        case IMPL_TIME_SERVICE:
            // The time comes from the module in the current generation block, not from a static
            // helper.
            return new COp.CopBasedCExpr (loc, ctxt, CType.TIMESTAMP) {
                @Override
                public CValue calculateImpl (GenerationContext block)
                {
                    return new CVarDecl (
                        getLocation (),
                        getType (),
                        null,
                        block,
                        new MethodCall (block.getModule (), "getTimeServiceTargetTimeAsTimestamp"));
                }
                // Not cacheable, so two now() calls in one expression each read the time anew
                // instead of sharing one stored value.
                @Override
                public boolean isCacheable()
                {
                    return false;
                }
                @Override
                public boolean isPurelyFunctional()
                {
                    return false;
                }
            };
        default:
            // Reached only for an enum value not handled above, and reported against the call's
            // source location.
            throw new ExprException (
                loc,
                MessageFormat.format (
                    "Unrecognized value for now-implementation: {0}",
                    nowImpl));
        }
    }

    /**
     * Generates a timestamp value for the current time using the given now implementation.
     */
    public static CValue generateNow (NowImplementation nowImpl)
    {
        // Unlike instantiate, the time-service case here calls the Long-returning variant on the
        // generated class itself, so this helper is only valid where that class provides the
        // method.
        Expr nowExpr;
        switch (nowImpl) {
        case IMPL_SYSTEM:
            nowExpr = new StaticMethodCall (TimestampOps.class, "Timestamp_now_system");
            break;
        case IMPL_THREAD:
            nowExpr = new StaticMethodCall (TimestampOps.class, "Timestamp_now_thread");
            break;
        case IMPL_TIME_SERVICE:
            nowExpr = new MethodCall (new This (), "getTimeServiceTargetTimeAsTimestampLong");
            break;
        default:
            // No source location is available here, so an unchecked exception is thrown instead of
            // an ExprException.
            throw new RuntimeException (
                MessageFormat.format (
                    "Unrecognized value for now-implementation: {0}",
                    nowImpl));
        }
        return CValue.simple (CType.TIMESTAMP, nowExpr);
    }

    /** {@inheritDoc} */
    @Override
    public long score (TypedExpr []args, boolean canCoerceAll)
    {
        // Any argument rules this overload out: now() scores 0, while now(x) scores
        // Long.MAX_VALUE.
        return args.length == 0 ? 0 : Long.MAX_VALUE;
    }
}
