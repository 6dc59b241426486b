/*
 * Models a continue statement with an optional label and emits it as a Janino continue statement;
 * it holds no expressions, so its refactor step does nothing.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class Continue extends Stmt { 
    /**
     * Null produces an unlabeled continue; unlike break, DoWhile and For count any continue,
     * labeled or not, as ending their current pass.
     */
    private final String label ;
    public Continue() {
        this(null) ;
    }
    public Continue(String label) {
        this.label = label ;
    }
    @Override
    public void refactorStatement(RefactorContext context, Type type,
            Expr ins, boolean isStatic) {
    }	
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        return new Java.ContinueStatement(getLocation(), label);
    }

}
