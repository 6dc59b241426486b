/*
 * Represents an instance or unqualified method call in generated code, with an optional receiver,
 * a name and argument expressions. During refactoring an unqualified call adopts the redirected
 * instance as its receiver, so createRValue later emits either receiver.name(args) or a bare
 * name(args). The nested SuperMethodCall emits super.name(args) only while no receiver has been
 * set. Calls named this or super are rejected when the object is built and must go through the
 * dedicated CG helpers.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.util.Msg;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class MethodCall extends Expr {

    private final String methodName;
    private final Expr[] args;
    /**
     * Not final because refactorStatement may fill it in when it starts out null.
     */
    private Expr object;


    public MethodCall(Expr object, String methodName, Expr... arguments) {
        this(object, methodName, (Type)null, arguments);
    }
    
    public MethodCall(Expr object, String methodName, Type returnType, Expr... arguments) {
        super(returnType);
        this.object = object;
        this.methodName = methodName;
        this.args = arguments;
        // Constructor and superclass invocation names are refused with an Error, because they need
        // different tree nodes than a method invocation.
        if (methodName.equals("this")) {
            throw new Error("please use CG.CallThis");
        }
        if (methodName.equals("super")) {
            throw new Error("please use CG.CallSuper");
        }
        // The argument array and each of its elements must be non-null, checked only when
        // assertions are enabled; the message names the method and the index of the first null
        // argument.
        assert arguments != null;
        for (int i = 0; i < arguments.length; i++) {
            assert arguments[i] != null : Msg.format("On method: {0}, argument {1} is null", methodName, i);
        }
    }

    public MethodCall(String methodName, Expr... arguments) {
        this(null, methodName, arguments);
    }

    public MethodCall(String method) {
        this(null, method, EMPTY_EXPR_ARRAY);
    }
    
    public MethodCall(Expr object, String method) {
        this(object, method, EMPTY_EXPR_ARRAY);
    }
    
    public static SuperMethodCall _super(String methodName, Expr... arguments) {
        return new SuperMethodCall(methodName, arguments);
    }
    
    public String getName() {
        return (this.methodName);
    }
            
    protected Expr[] getArgs() {
        return (this.args);
    }
    
    protected Expr getObject() {
        return (this.object);
    }
    
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        // A receiver that already exists is refactored itself, and a missing one is replaced by
        // the redirected instance, so foo() becomes ins.foo(). When both are null the call stays
        // unqualified.
        if (this.object != null) {
            if (!this.object.isRefactored()) {
                this.object.doRefactorStatement(context, type, instance, isStatic);
            }
        } else if (instance != null) {
            this.object = instance;
        }
        if (this.args != null) {
            for (Expr expr : this.args) {
                if (!expr.isRefactored()) {
                    expr.doRefactorStatement(context, type, instance, isStatic);
                }
            }
        }
    }
    
    @Override
    public Expr cast(Type type) {
        // Wraps the whole call in a Cast node rather than changing this call's own type.
        return new Cast(type, this);
    }
    
    @Override
    public Expr cast(Class<?> clazz) {
        return new Cast(clazz, this);
    }

    @Override 
    public String toString() { 
        return this.methodName + "(...)"; 
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // A null receiver yields an unqualified invocation, which is resolved in the generated
        // code's own scope.
        return new Java.MethodInvocation(getLocation(),  
                                             this.object == null ? null : this.object.createRValue(opCtxt), 
                                             this.methodName,
                                             JaninoUtil.convertToRvalues(args, opCtxt));
    }

    public static class SuperMethodCall extends MethodCall {
        
        public SuperMethodCall(String methodName, Expr... arguments) {
            super(null, methodName, arguments);                    
        }

        @Override
        public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
            // If refactorStatement has supplied a receiver, the result is an ordinary call on that
            // receiver rather than a super call; otherwise super.name(args) is emitted.
            return this.getObject() != null ? new Java.MethodInvocation(getLocation(), 
                                                                        getObject().createRValue(opCtxt), 
                                                                        getName(),
                                                                        JaninoUtil.convertToRvalues(getArgs(), opCtxt))
                                            : new Java.SuperclassMethodInvocation(getLocation(), 
                                                                                  getName(),
                                                                                  JaninoUtil.convertToRvalues(getArgs(), opCtxt));
        }
    }
}
