/*
 * Models a break statement with an optional label and emits it as a Janino break statement; it
 * holds no expressions, so its refactor step does nothing.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class Break extends Stmt {
    /**
     * Null means an unlabeled break; DoWhile and For count only unlabeled breaks as ending
     * themselves.
     */
    private final String label ;
    
    public Break() {
        this(null)  ;
    }
    public Break(String label) {
        this.label = label ;
    }
    @Override
    public void refactorStatement(RefactorContext context, Type type,
            Expr ins, boolean isStatic) {
    }
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException { 
        return new Java.BreakStatement(getLocation(), getLabel());
    }
    public String getLabel() { return label ;  }
}
