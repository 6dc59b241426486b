/*
 * Resolves calljava(className, methodName, args...) into a method-call expression at typecheck
 * time. score accepts only calls with at least two arguments whose first two can be coerced to
 * string. instantiate requires those two to be constants, evaluates them in a typecheck runtime
 * env, loads the class through the typecheck env and rejects non-public classes. The remaining
 * arguments go to CallJavaMethodCallExpr to build the call. Evaluation, class-loading and platform
 * failures are rethrown as ExprException.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CallJavaMethodCallExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;

public class CallJava extends COp {

    public static final String NAME = "calljava";
    /**
     * Shared instance; the class has no instance fields.
     */
    public static final com.melnodor.sb.expr.op.COp INSTANCE = new CallJava();

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public AggregateExpr instantiate(Location loc,
                                     ExprContext ctxt,
                                     AggregateExpr[] args)
            throws ExprException {

        String className = null;
        String methodName = null;
        try {
            // args[0] and args[1] are read without a length check, relying on score having
            // rejected calls with fewer than two arguments.
            if (!args[0].isStaticallyEvaluatable() || !args[1].isStaticallyEvaluatable()) {
                throw new ExprException(args[0].getLocation(), "class-name and method-name arguments must be known at typecheck time");
            }
            RuntimeEnv env = RuntimeEnv.createForUseDuringTypecheck(ctxt, false);
            className = (String) args[0].getCurrentValue(env);
            methodName =  (String) args[1].getCurrentValue(env);
            
            // A constant that evaluates to null is rejected here instead of reaching loadClass.
            if (className == null || methodName == null) {
                throw new ExprException(loc,
                        Msg.format("First two arguments to calljava functions must be constant strings"));
            }
            Class<?> clazz = ctxt.getTypecheckEnv().loadClass(className);
            if(!Modifier.isPublic(clazz.getModifiers())) {
                throw new ExprException(loc, Msg.format("Java class {0} is not public", className));
            }

            // Drops the class and method names: calljava("C", "m", a, b) gives cargs [a, b], and
            // exactly two arguments give an empty array.
            AggregateExpr[] cargs = new AggregateExpr[args.length - 2];
            for (int n = 0, m = 2; n < cargs.length; n++, m++) {
                cargs[n] = args[m];
            }

            return CallJavaMethodCallExpr.makeMethodCallOp(loc, clazz, methodName, cargs);
        } catch (EvalException e) {
            throw new ExprException(loc, e);
        } catch (ClassNotFoundException e) {
            // className is already set when loadClass fails, so the message names the class that
            // was not found.
            throw new ExprException(loc, Msg.format("Unable to find Java class {0}", className));
        } catch (ExprException e) {
            // Errors already of this type are rethrown unchanged.
            throw e;
        } catch (StreamBaseException sbEx) {
            throw new ExprException(sbEx.getLocation(), sbEx);
        }
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Long.MAX_VALUE marks the call as not matching; any acceptable call scores 1, whatever
        // its remaining arguments or canCoerceAll.
        if (args.length < 2) {
            return Long.MAX_VALUE;
        }
        if (!Coercer.canCoerce(args[0].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }
        if (!Coercer.canCoerce(args[1].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }
        return 1;
    }
}
