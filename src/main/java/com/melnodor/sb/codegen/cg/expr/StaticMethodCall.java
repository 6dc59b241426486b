/*
 * Represents a call to a static method on a named type, emitted as TypeName.method(args). The
 * Class-based constructor checks by reflection that a public static method of that name and a
 * fitting arity exists before the call is built, while the Type-based one only asserts non-null
 * inputs. Refactoring reaches every argument. The accessors let subclasses rebuild the call with a
 * different argument layout.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.BitOps;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Arrays;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class StaticMethodCall extends Expr {
    private final String methodName;
    private final Expr[] exprs; 
    private final Type calleeType;
    
    public StaticMethodCall(Type calleeType, String method, Expr... exprs) {
        this.calleeType = calleeType;
        this.methodName = method;
        this.exprs = exprs;
        assert calleeType != null;
        assert method != null;
        assert exprs != null;
        // No element of exprs may be null; this is checked only when assertions are enabled.
        assert !Arrays.asList(exprs).contains(null);
    }
    
    /** Checks that calleeClass has a public static method of this name
     * taking exprs.length arguments (or varargs).
     * */
    public StaticMethodCall(Class<?> calleeClass, String method, Expr... exprs) {
        this(Type.forClass(calleeClass), method, exprs);
        // getMethods covers public methods, inherited ones included; a name match with an equal
        // parameter count, or any varargs overload with that name, is enough.
        final Method[] methods = calleeClass.getMethods();
        for (final Method m : methods) {
            if (BitOps.isSet(m.getModifiers(), Modifier.STATIC) && method.equals(m.getName())) {
                if ((m.getParameterTypes().length == exprs.length) || m.isVarArgs()) {
                    return;
                }
            }
        }
        // For example Math.max with three expressions fails with java.lang.Math.max of arity 3
        // could not be found, because no overload takes three arguments.
        throw new RuntimeException(MessageFormat.format("{0}.{1} of arity {2} could not be found", calleeClass.getName(), method, exprs.length));
    }
    
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if (getExprs() != null) {
            for (Expr expr : getExprs()) {
                if (!expr.isRefactored()) {
                    expr.doRefactorStatement(context, type, ins, isStatic);
                }
            }
        }
    }
            
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {                        
        // getComponents gives the name parts of the type, and they are joined as an ambiguous name
        // for the call target.
        return new Java.MethodInvocation(getLocation(), 
                                         new Java.AmbiguousName(getLocation(), this.calleeType.getComponents(opCtxt)),
                                         getMethodName(),
                                         JaninoUtil.convertToRvalues(getExprs(), opCtxt));
    }

    public String getMethodName() {
        return this.methodName;
    }

    public Expr[] getExprs() {
        return this.exprs;
    }
}
