/*
 * Runtime check lowered into ordinary code. Refactoring passes through the condition and the
 * optional message, and code generation builds an If whose branch runs when the condition is false
 * and holds a Throw for RuntimeException with the message. Because it is emitted as a plain if,
 * the check does not depend on whether Java assertions are enabled.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class Assert extends Stmt {
    private final Expr expr;
    private final Expr msg;

    public Assert(Expr expr, Expr msg) {
        this.expr = expr;
        this.msg = msg;

    }
    
    public Assert(Expr expr) {
        this(expr,null);
    }

    @Override
    public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if (!this.expr.isRefactored())
            this.expr.doRefactorStatement(context, type, ins, isStatic);
        // The message is optional, so it is refactored only when one was given.
        if (this.msg != null && !this.msg.isRefactored())
            this.msg.doRefactorStatement(context, type, ins, isStatic);
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        If ifForm = new If();
        // The negated condition makes the throw branch run only when the asserted expression is
        // false.
        Block b = ifForm.addCondition(Op.NOT(expr));
        b.add(new Throw(RuntimeException.class, msg));
        return ifForm.createBlockStatement(opCtxt);
    }
        
        

}
