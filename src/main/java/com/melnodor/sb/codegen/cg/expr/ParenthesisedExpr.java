/*
 * Wraps an expression so that the generated tree holds an explicit parenthesized expression around
 * it, with the same type as the inner expression.
 */
package com.melnodor.sb.codegen.cg.expr;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class ParenthesisedExpr extends Expr {

    private final Expr expr;


    public ParenthesisedExpr(Expr expr) {
        super(expr.getType());
        this.expr = expr;
    }

    @Override
    public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
        // The parentheses node reuses the location of the inner rvalue rather than this
        // expression's own location.
        Java.Rvalue exprRvalue = this.expr.createRValue(opCtxt);
        return new Java.ParenthesizedExpression(exprRvalue.getLocation(),
                                                                                 exprRvalue);
    }



    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        // Refactoring passes through unchanged to the inner expression if it has not been
        // refactored yet.
        if (!this.expr.isRefactored()) {
            this.expr.doRefactorStatement(context, type, ins, isStatic);
        }
    }
}
