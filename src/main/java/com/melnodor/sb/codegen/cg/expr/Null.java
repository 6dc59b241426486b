/*
 * Represents the null literal in generated code; it converts to any type unchanged and has nothing
 * to refactor.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.janino.Java;

public final class Null extends Expr {
    public Null() {
        super(Type.NULL);
    }
    
    @Override
    protected Expr toType(Type type) {
        return this; // nothing required
    }
    
    @Override 
    public String toString() { 
        return "null"; 
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) {                        
        // Emits a Janino null literal whose text is null.
        return new Java.NullLiteral(getLocation(), "null");
    }

    @Override
    public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {}
}
