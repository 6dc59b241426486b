/*
 * Builds an if / else-if / else chain as parallel lists of conditions and branch blocks plus one
 * else block, then folds them into nested Janino if statements when code is emitted. Callers get
 * each branch's Block from addCondition or the fluent _elseIf and _else methods and fill it
 * themselves, because add and insertFirst on the If itself throw. The two lists must stay the same
 * length; both grow together, and asserts check this before refactoring and emission.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class If extends Stmt implements IStmtContainer, IRefactorable {
    /**
     * The condition at index i guards the block at index i of ifBlocks.
     */
    private final List<Expr> conditions = new ArrayList<Expr>() ;
    private final List<Block> ifBlocks = new ArrayList<Block>() ;
    private final Block elseBlock = new Block() ;
    
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        assert (conditions.size() == ifBlocks.size()) : this ;
        for (Expr c : conditions) {
            if (!c.isRefactored()) {
                c.doRefactorStatement(context, type, instance, isStatic);
            }
        }
        for (Block b : ifBlocks) {
            if (!b.isRefactored()) {
                b.doRefactorStatement(context, type, instance, isStatic);
            }
        }
        if (!getElseBlock().isRefactored()) {
            getElseBlock().doRefactorStatement(context, type, instance, isStatic);
        }
    }
    @Override
    public void refactor(RefactorContext ctxt) {
        ctxt.pushParent(this);
        for (Block b : ifBlocks) {
            b.refactor(ctxt);
        }
        // The else block is refactored after the branches, even when it is empty.
        getElseBlock().refactor(ctxt);
        ctxt.popParent(this);
    }
    public Block addCondition(Expr expr) {
        Block block = new Block() ;
        Expr condition = expr.removeParenthesis() ;
        // A condition identical to CG.BOOL_FALSE can never run, so its branch is dropped. The
        // caller still gets a new Block, but it is detached and nothing added to it is emitted.
        if (condition != CG.BOOL_FALSE) {
            conditions.add(condition) ;
            ifBlocks.add(block) ;
        }
        return block ;
    }
    /**
     * Keeps the branch even when the condition is the false constant.
     */
    public Block addConditionNoOptimize(Expr expr) {
    	Block block = new Block() ;
    	Expr condition = expr.removeParenthesis() ;
    	conditions.add(condition) ;
    	ifBlocks.add(block) ;
    	return block ;
    }
    public If addTo(IStmtContainer block) {
        block.add(this);
        return this ;
    }
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException { 
        assert (conditions.size() == ifBlocks.size()) : this ;
        // An empty else block gives no else clause at all.
        Java.BlockStatement elseClause = getElseBlock().isEmpty() ? null : getElseBlock().createBlockStatement(opCtxt);
        // Building from the last branch backwards nests each if inside the else of the one before
        // it. For conditions a and b with blocks A and B and else block e, this yields if (a) A
        // else if (b) B else e.
        for (int i = conditions.size() - 1; i >= 0; i--) {
            Expr c = conditions.get(i) ;
            Block b = ifBlocks.get(i) ;
            elseClause = new Java.IfStatement(getLocation(), c.createRValue(opCtxt), 
                b.createBlockStatement(opCtxt), elseClause);
        }
        return elseClause;
    }
    @Override
    public <T extends Stmt> T add(T stmt) {
        throw new UnsupportedOperationException("not supported for if") ;
    }
    @Override
    public void insertFirst(Stmt stmt) {
        throw new UnsupportedOperationException("not supported for if") ;
    }
    @Override
    public void accept(IStatementContainerVisitor v) {
        // Visits the else-block statements first, then each branch in order.
        for (Stmt s : getElseBlock().getUnExpandedStatements()) {
            v.visit(s);
        }
        for (Block b : ifBlocks) {
            for (Stmt s : b.getUnExpandedStatements()) {
                v.visit(s);
            }
        }
    }
    @Override
    public List<Stmt> getStatements() {
        // Returns the branch blocks themselves followed by the else block, not the statements
        // inside them.
        List<Stmt> ret = new LinkedList<Stmt>() ;
        ret.addAll(ifBlocks) ;
        ret.add(getElseBlock()) ;
        return ret ;
    }
    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("not supported for if") ;
    }
    public Block getElseBlock() {
        return elseBlock;
    }
    
    // fluent API for if conditions
    public If _elseIf(Expr condition, Consumer<Block> elseIfBlockConfig) {
        elseIfBlockConfig.accept(addCondition(condition)) ;
        return this ;
    }
    public If _elseIf(Expr condition, Stmt... statements) {
        // Each statement goes into a new branch through addCondition, so a false-constant
        // condition drops these statements too.
        return _elseIf(condition, block -> block.addAll(statements));
    }

    public If _else(Consumer<Block> elseBlockConfig) {
        elseBlockConfig.accept(getElseBlock());
        return this ;
    }
    public If _else(Stmt... statements) {
        return _else(elseBlock -> elseBlock.addAll(statements)); 
    }
}
