/*
 * Wraps a constant value with its cg type and emits it as a Janino literal through that type.
 * Boolean constants also fold under negation.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.janino.Java;

/**
 * A constant of a primitive type. The Java literal is made by the type's literal creator, so
 * a long gets its "L" and a byte its cast.
 */
public final class Literal extends Expr {

    private final Object value;

    public Literal(final Type type, final Object value) {
        super(type);
        this.value = value;
    }

    /**
     * A boolean literal negates to the other boolean literal.
     */
    @Override
    protected Expr negate() {
        if (this.value instanceof Boolean) {
            // For !true this builds the false literal through CG.literal, so NOT on a constant
            // condition yields another constant instead of a Not node.
            return CG.literal(!((Boolean) this.value).booleanValue());
        }
        // Non-boolean constants, such as numbers or strings, get the default negation of Expr.
        return super.negate();
    }

    @Override
    protected void refactorStatement(final RefactorContext context, final Type type, final Expr ins,
            final boolean isStatic) {
        // nothing to refactor in a constant
    }

    @Override
    public String toString() {
        // String.valueOf gives "null" for a null value.
        return String.valueOf(this.value);
    }

    @Override
    public Java.Rvalue createRValue(final OptimizationContext opCtxt) {
        // The cg type decides the Janino form of the value, so the same number prints differently
        // for int, long or byte.
        return this.getType().createLiteralRValue(opCtxt, this.getLocation(), this.value);
    }
}
