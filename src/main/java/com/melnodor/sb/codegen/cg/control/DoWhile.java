/*
 * Builds a do-while loop from a body Block and a condition Expr and emits it as a Janino do
 * statement. Statements added to the loop go straight into the body block. refactor pushes the
 * loop as the parent while the body is refactored, so nested statements see it as their enclosing
 * container. The per-statement refactor handles the body and then the condition, skipping any part
 * already refactored.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IBreakable;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class DoWhile extends Stmt implements IStmtContainer, IRefactorable, IBreakable {
    /**
     * Holds every statement of the loop; add, insertFirst, getStatements and isEmpty all delegate
     * here.
     */
    private final Block block ;
    private final Expr condition ;
    /**
     * Set only by markAtomic and never cleared.
     */
    private boolean isAtomic = false ;
    
    public DoWhile(Expr condition) {
        this(condition, new Block());
    }

    private DoWhile(Expr condition, Block block) {
        this.condition = condition ;
        this.block = block ;
    }
    @Override
    public void refactor(RefactorContext ctxt) {
        // Push and pop must pair around the body so the context's parent stack is restored for
        // sibling statements.
        ctxt.pushParent(this);
        block.refactor(ctxt);
        ctxt.popParent(this);
    }
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
        if (!block.isRefactored()) {
            block.doRefactorStatement(context, type, ins, isStatic);
        }
        if (!condition.isRefactored()) {
            condition.doRefactorStatement(context, type, ins, isStatic);
        }
    }
    @Override
    public void markAtomic() {
        isAtomic = true ;
    }
    /**
     * A continue or an unlabeled break ends this loop's pass or the loop itself. A labeled break
     * may target an outer statement, so it returns false; for example, new Break("outer") gives
     * false.
     */
    @Override
    public boolean terminateThis(Stmt st) {
        if (st instanceof Continue) {
            return true ;
        } else if (st instanceof Break) {
            Break bk = (Break) st ;
            return bk.getLabel() == null ;
        } else {
            return false ;
        }
    }  
    @Override
    public boolean isAtomic() {
        return isAtomic ;
    }
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException { 
        return new Java.DoStatement(getLocation(), block.createBlockStatement(opCtxt), condition.createRValue(opCtxt));
    }
    @Override
    public <T extends Stmt> T add(T stmt) {
        return block.add(stmt) ;
    }
    @Override
    public List<Stmt> getStatements() {
        return block.getStatements() ;
    }
    @Override
    public void accept(IStatementContainerVisitor v) {
        for (Stmt st : block.getUnExpandedStatements()) {
            v.visit(st);
        }
    }
    @Override
    public void insertFirst(Stmt stmt) {
        block.insertFirst(stmt);
    }
    @Override
    public boolean isEmpty() {
        return block.isEmpty();
    }
}
