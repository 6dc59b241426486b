/*
 * Represents object creation in generated code: the class type, the constructor arguments and an
 * optional enclosing-instance expression. The Class-based constructors check by reflection that a
 * public constructor with a matching argument count exists. InstanceBuilder offers a
 * configure-then-build route to the same kind of object. Refactoring is passed to the enclosing
 * instance and to each argument, and createRValue emits a Janino class instance creation.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class New extends Expr {

    /**
     * When set, the object is created as enclosing.new Inner(args).
     */
    private Expr enclosingClass = null;
    private Expr[] args;


    public New(Type type) {
        this(type, EMPTY_EXPR_ARRAY);
    }

    public New(Type type, Expr... arguments) {
        super(type);
        Util.assertNotNull(arguments);
        this.args = arguments;
    }

    public New(Expr enclosingClass, Type type, Expr... arguments) {
        super(type);
        Util.assertNotNull(arguments);
        this.args = arguments;
        this.enclosingClass = enclosingClass;
    }

    public New(Class<?> clazz) {
        this(clazz, EMPTY_EXPR_ARRAY);
    }

    public New(Class<?> clazz, boolean isVararg, Expr... arguments) {
        super(clazz);
        this.args = arguments;
        // getConstructors sees only public constructors; construction succeeds if one has a
        // parameter count equal to the argument count, or if a varargs one exists and isVararg is
        // true.
        final Constructor<?>[] constructors = clazz.getConstructors();
        for (final Constructor<?> c : constructors) {
            if ((c.getParameterTypes().length == arguments.length) ||
                    (c.isVarArgs() && isVararg)) {
                return;
            }
        }

        // The message gives the simple class name and the argument count, for example No
        // constructor for Foo has 2 arguments.
        throw new RuntimeException(MessageFormat.format("No constructor for {0} has {1} arguments",
                clazz.getSimpleName(), arguments.length));
    }

    public New(Class<?> clazz, Expr... arguments) {
        this(clazz, false, arguments);
    }

    public static New instance(Class<?> cls)
    {
        // Builds an instance with no arguments by passing a configuration that does nothing.
        return instance(cls, cfg->{});
    }

    public static New instance(Class<?> cls, Consumer<New.InstanceBuilder> instanceConfiguration)
    {
        final New.InstanceBuilder instanceBuilder = new New.InstanceBuilder(cls);
        // The consumer runs before build, so any withArgs call it makes shows up in the New that
        // is returned.
        instanceConfiguration.accept(instanceBuilder);
        return instanceBuilder.build();
    }

    public static class InstanceBuilder implements IBuilder<New>
    {
        private final Type type;
        private Expr[] args = EMPTY_EXPR_ARRAY;

        private InstanceBuilder(Type type)
        {
            this.type = type;
        }

        private InstanceBuilder(Class<?> cls) {
            this(Type.forClass(cls));
        }

        public New.InstanceBuilder withArgs(Expr... args)
        {
            // withArgs may be called only once and must not pass the shared EMPTY_EXPR_ARRAY
            // itself; a second call trips the assertion when assertions are enabled.
            assert
                    this.args == EMPTY_EXPR_ARRAY && args != EMPTY_EXPR_ARRAY :
                    "Args already set";
            this.args = args;
            return this;
        }

        @Override
        public New build()
        {
            // Uses the Type-based constructor, so builder-created instances get no reflective
            // constructor check.
            return new New(type, args);
        }
    }

    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if ((this.enclosingClass != null) && !this.enclosingClass.isRefactored()) {
            this.enclosingClass.doRefactorStatement(context, type, ins, isStatic);
        }
        for (Expr expr : this.args) {
            if (!expr.isRefactored()) {
                expr.doRefactorStatement(context, type, ins, isStatic);
            }
        }
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {                        
        // With an enclosing instance and a generation method other than bytecode, only the last
        // component of the type name is used, which matches the outer.new Inner(...) source form;
        // otherwise the full converted type is used.
        return new Java.NewClassInstance(getLocation(),                                          
                                         this.enclosingClass == null ? null : this.enclosingClass.createRValue(opCtxt),
                                         this.enclosingClass != null
                                         && CompilerProperties.getInstance().CODEGEN.GENERATION_METHOD != CompilerProperties.Codegen.GenerationMethod.bytecode
                                         ? JaninoUtil.getLastComponent(getType(), opCtxt)                
                                         : JaninoUtil.convertType(getType(), opCtxt),
                                         JaninoUtil.convertToRvalues(this.args, opCtxt));
    }
}
