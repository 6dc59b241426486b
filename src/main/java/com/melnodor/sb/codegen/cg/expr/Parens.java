/*
 * Marks an expression as parenthesised but emits it without any parentheses node, and it takes its
 * type from the wrapped expression.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class Parens extends Expr {

    private final Expr expr;


    public Parens(Expr expr) {
        super(expr.getType());
        this.expr = expr;
    }

    @Override
    public Expr removeParenthesis() {
        // Unwraps recursively, so nested Parens collapse to the innermost expression that is not a
        // Parens.
        return this.expr.removeParenthesis();
    }
    
    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // Delegates directly, so the generated tree gets no extra grouping; ParenthesisedExpr is
        // the variant that emits the brackets.
        return this.expr.createRValue(opCtxt);
    }



    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if (!this.expr.isRefactored()) {
            this.expr.doRefactorStatement(context, type, ins, isStatic);
        }
    }
}
