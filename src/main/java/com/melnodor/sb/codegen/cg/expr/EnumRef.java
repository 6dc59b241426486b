/*
 * Produces a reference to one enum constant, written as the qualified name of its enum type
 * followed by the constant name.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.janino.Java;

public class EnumRef
        extends Expr {
    private final Enum enumeration;
    private final Type containingType;

    public EnumRef(final Enum enumeration) {
        this.enumeration=enumeration;
        // getClass() gives the constant's runtime class, which is why createRValue has to handle a
        // numbered subclass.
        this.containingType=Type.forClass(enumeration.getClass());
    }

    @Override
    public void
            refactorStatement(final RefactorContext context, final Type type,
                    final Expr ins, final boolean isStatic) {
    }

    @Override
    public org.codehaus.janino.Java.Rvalue createRValue(final OptimizationContext opCtxt) {
        String[] subComp = this.containingType.getComponents(opCtxt);
        int length = subComp.length;
        // constant-specific enum bodies are numbered classes; refer to the enclosing enum type
        if (this.containingType.getLastComponent().matches("\\d+")) {
            length--;
        }
        // For components [a, b, Color] and constant RED the result is a.b.Color.RED; with [a, b,
        // Color, 1] length drops to 3 and the result is the same.
        final String[] components=new String[length + 1];
        System.arraycopy(subComp, 0, components, 0, length);
        components[length]=this.enumeration.name();
        return new org.codehaus.janino.Java.AmbiguousName(this.getLocation(), components);
    }
}
