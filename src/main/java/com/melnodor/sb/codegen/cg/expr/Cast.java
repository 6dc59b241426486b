package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * Represents a cast of an {@link Expr} to a type.
 */
public final class Cast extends Expr {

    private final Expr expression;

    /**
     * Creates a Cast of an Expr to the desired type.
     */
    public Cast(final Type type, final Expr expr) {
        super(type);
        // super(type) has already run when this check rejects a null target type.
        if (type==null) {
            throw new IllegalArgumentException("Casting to null type is not supported.");
        }
        this.expression = expr;
    }

    public Cast(final Class<?> clazz, final Expr expr) {
        this(Type.forClass(clazz), expr);
    }

    /**
     * Returns the given Expr coerced to the given type. If the Expr is null or
     * already has the target type, it is returned unchanged. Otherwise, the
     * Expr is cast to the type.
     */
    public static Expr coerce(final Expr expr, final Type type) {
        // A Null literal is never cast. expr.cast also returns expr unchanged when its type is
        // identical.
        return (expr instanceof Null) || expr.getType() == type ? expr
                : expr.cast(type);
    }

    @Override
    protected void refactorStatement(final RefactorContext context, final Type type,
            final Expr ins, final boolean isStatic) {
        if (!this.expression.isRefactored()) {
            this.expression.doRefactorStatement(context, type, ins, isStatic);
        }
    }

    @Override
    public String toString() {
        return "(" + this.getType().toString() + " " + this.expression + ")";
    }

    @Override
    public Java.Rvalue createRValue(final OptimizationContext opCtxt) throws CompileException {
        return new org.codehaus.janino.Java.Cast(this.getLocation(),
                JaninoUtil.convertType(this.getType(), opCtxt),
                this.expression.createRValue(opCtxt));
    }
}
