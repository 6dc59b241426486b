/*
 * Models a return statement with an optional value and an optional finally statement that must run
 * first. Without a finally statement it emits a plain Janino return; with one, it emits the
 * finally code followed by the return inside a block. hasReturn and getRetVal expose the value,
 * and stayInParent reports the flag given to the three-argument constructor.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public final class Return extends Stmt {
    private final Expr expr ;
    private final boolean stayInParent ;
    /**
     * Set at most once through setFinally; when assertions are enabled, the assert rejects a
     * second call.
     */
    private Stmt finallyStmt = null ;
    
    public Return() {
        this.expr = null ;
        stayInParent = false ;
    }
    public Return(Expr expr) {
        this.expr = expr ;
        stayInParent = false ;
    }
    public Return(Expr expr, boolean s) {
        this.expr = expr ;
        stayInParent = s ;
    }
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if (expr != null && !expr.isRefactored()) {
            expr.doRefactorStatement(context, type, ins, isStatic);
        }
    }
    
    @Override
    public boolean stayInParent() {
        return stayInParent ;
    }
    @Override
    public boolean hasReturn() {
        return true ;
    }
    @Override
    public Expr getRetVal() {
        return expr ;
    }
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        if (finallyStmt == null) {
            // A null expr gives a bare return, so Return() emits a return with no value.
            return new Java.ReturnStatement(getLocation(), expr == null ? null : expr.createRValue(opCtxt));
        } else {
            // run the finally statement, then return, wrapped in an always-true if
            Java.Block block = new Java.Block(getLocation()) ;
            Java.BlockStatement finallyBlock = finallyStmt.createBlockStatement(opCtxt) ;
            block.addStatement(finallyBlock) ;
            // The value is evaluated after the finally code has run, so that code's side effects
            // are visible to it.
            block.addStatement(new Java.ReturnStatement(getLocation(), expr == null ? null : expr.createRValue(opCtxt))) ;
            Java.IfStatement fakeIf = new Java.IfStatement(getLocation(), new Java.BooleanLiteral(getLocation(), "true"), block, null) ;
            return fakeIf ;
        }
    }
    public void setFinally(Stmt stmt) {
        assert (finallyStmt == null) : "already set  to " + finallyStmt ;
    
        finallyStmt = stmt ;
    }
}
