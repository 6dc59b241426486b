/*
 * Produces a class literal such as Foo.class for a given type, written with its fully qualified
 * name.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.janino.Java;

public class ClassLiteralRef
        extends Expr {
    /**
     * Held here rather than passed to Expr, so getType() of this expression stays null.
     */
    private final Type type;

    public ClassLiteralRef(final Type type) {
        this.type=type;
    }
    public ClassLiteralRef(final Class <?> type) {
        this.type=Type.forClass(type);
    }

    /**
     * There is nothing to refactor because the literal has no subexpressions.
     */
    @Override
    public void
            refactorStatement(final RefactorContext context, final Type type,
                    final Expr ins, final boolean isStatic) {
    }

    @Override
    public Java.Rvalue createRValue(final OptimizationContext opCtxt) {
        return new org.codehaus.janino.Java.ClassLiteral(this.getLocation(),
                this.type.getFullyQualifiedTypeName(opCtxt).toType());
    }
}
