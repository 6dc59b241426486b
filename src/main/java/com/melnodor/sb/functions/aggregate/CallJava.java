/*
 * Registers the calljava aggregate operator, which names a Java class with a constant string as
 * its first argument and hands the remaining arguments to CallJavaAggregateCallExpr to build the
 * aggregate call. During overload resolution, score rejects a call whose first argument cannot
 * coerce to a string, or whose other argument types findForTypes refuses for that class.
 * instantiate then loads the class through the typecheck environment, requires it to be public and
 * builds the call.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CallJavaAggregateCallExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.lang.reflect.Modifier;
import java.text.MessageFormat;

public class CallJava extends COp {
	public static final String NAME = "calljava";
	public static final COp INSTANCE	= new CallJava();
	
    @Override
    protected String getFunctionName() {
        return "calljava";
    }
    
    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // The class must be known when the expression is compiled, so the first argument has to be
        // a statically evaluatable string; anything else is reported as an error at loc.
        if (args[0].isStaticallyEvaluatable() && CType.STRING.equals(args[0].getType())) {
            String className = null;
            try {
                className = (String) args[0].getStaticValue();
                Class<?> clazz = ctxt.getTypecheckEnv().loadClass(className);
                
                if (!Modifier.isPublic(clazz.getModifiers())) {
                    throw new ExprException(loc, MessageFormat.format("Java class {0} is not public", className));
                }
                
                // Shift over the function name argument
                int argCount = args.length-1;
                // The class-name argument is dropped, so calljava('C', x, y) passes cargs {x, y}
                // to the call builder.
                CExpr[] cargs = new CExpr[argCount];
                System.arraycopy(args, 1, cargs, 0, argCount);
                
                return CallJavaAggregateCallExpr.makeAggregateCallOp(getFunctionName(), loc, clazz, cargs);
            }
            catch (ClassNotFoundException e) {
                throw new ExprException(loc, MessageFormat.format("Unable to find Java class {0}", className));
            } catch (EvalException e) {
                throw new ExprException(loc, e);
            }
        }
        else {
            throw new ExprException(loc, "The first argument to a calljava aggregate function must be a constant string");
        }
    }
    
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // A score of Long.MAX_VALUE means this operator does not match; 0 means it does.
        if (args.length < 1) {
            return Long.MAX_VALUE;
        }
        
        if (!Coercer.canCoerce(args[0].getType(), CType.STRING)) {
            return Long.MAX_VALUE;
        }
        
        try {
            // The class is probed only when the first argument is an aggregate expression with a
            // non-null static value; other cases score 0 without checking argument types.
            if (args[0] instanceof AggregateExpr) {
                AggregateExpr expr = (AggregateExpr)args[0];
                String className = (String)expr.getStaticValue();
                if (className != null) {
                    Class<?> clazz = Class.forName(className);
                    CType[] types = new CType[args.length-1];
                    for (int i=1; i<args.length; i++) {
                        types[i-1] = args[i].getType();
                    }
                    // The return value is not used: the call only checks whether the argument
                    // types fit the class, and a thrown ExprException or EvalException turns the
                    // score into Long.MAX_VALUE.
                    CallJavaAggregateCallExpr.findForTypes(Location.NOWHERE, clazz, types);
                }
            }
            
            return 0;
        }
        catch (ExprException e) {
            return Long.MAX_VALUE;
        }
        catch (EvalException e) {
            return Long.MAX_VALUE;
        }
        catch (ClassNotFoundException e) {
            // A class that Class.forName cannot find still scores 0, so instantiate, which loads
            // through the typecheck environment, is the step that reports a missing class.
            return 0;
        }
    }
}
