/*
 * Builds a C-style for loop from an initializer statement, a condition, an optional increment and
 * a body Block, and emits it as a Janino for statement. The static factories first declare an int
 * index variable in the enclosing container, so the index lives outside the loop. They then fill
 * in the condition and step for the chosen direction. Loops built from an array also keep the
 * element reference and the counter, which getElement and getCounter return. Refactoring pushes
 * the loop as the parent while the body is handled, and body statements are delegated to the
 * block.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IBreakable;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class For extends Stmt implements IStmtContainer, IRefactorable, IBreakable {
    private final Block block ;
    private final Expr condition ;
    private final Expr increment ;
    private final Stmt initialize ;
    /**
     * Set only by fromArray; null for every other way of building the loop.
     */
    private final Op.ArrayRef arrayRef ;
    /**
     * The index variable for loops built by fromArray or forCounter; null when the public
     * constructors are used.
     */
    private final Expr counter ;
    private boolean isAtomic = false;

    private For(Stmt init, Expr condition, Expr incr, Block block, Op.ArrayRef arrayRef, Expr counter) {
        this.initialize = init ;
        this.condition = condition ;
        this.increment = incr ;
        this.block = block ;
        this.arrayRef = arrayRef ;
        this.counter = counter ;
    }
        
    private For(Stmt init, Expr condition, Expr incr, Block block) {
        this(init, condition, incr, block, null, null) ;
    }

    public For(Stmt init, Expr condition) {
        this(init, condition, null, new Block()) ;
    }
    public For(Stmt init, Expr condition, Expr incr) {
        this(init, condition, incr, new Block()) ;
    }

    /**
     * Adds the index declaration to ctxt and builds the loop for (i = 0; i < array.length; ++i)
     * with array[i] as its element. An array of length 3 runs with i at 0, 1 and 2, and an empty
     * array skips the body.
     */
    public static For fromArray(IStmtContainer ctxt, Expr array) {
        VarDecl elementIndex = new VarDecl(Type.INT) ;
        ctxt.add(elementIndex) ;
        For ret = new For(elementIndex.assign(CG.literal(0)), 
            Op.LT(elementIndex, new FieldRef(array, "length")), 
            new Op.PreIncr(elementIndex), new Block(), 
            new Op.ArrayRef(array, elementIndex), elementIndex) ;
        return ret ;
    }
    
    /**
     * Ascending runs from startIndex up to endIndex, excluding endIndex; for example, bounds 2 and
     * 5 give 2, 3, 4. Descending visits the same values in reverse: 4, 3, 2. No element reference
     * is kept.
     */
    public static For forCounter(Expr startIndex, Expr endIndex, IStmtContainer ctxt, boolean ascending) {
        if (ascending) {
            VarDecl index = new VarDecl(Type.INT).addTo(ctxt) ;
            return new For(index.assign(startIndex), new Op.LT(index, endIndex), new Op.PreIncr(index), new Block(), null, index) ;
        } else {
            // counts down from endIndex - 1 to startIndex inclusive
            VarDecl index = new VarDecl(Type.INT).addTo(ctxt) ;
            return new For(
                index.assign(new Op.BinArithOp("-", endIndex, CG.literal(1))), 
                new Op.GTE(index, startIndex), 
                new Op.PreDecr(index), new Block(), null, index) ;
        }
    }
            
    @Override
    public void refactor(RefactorContext ctxt) {
    	ctxt.pushParent(this);
        block.refactor(ctxt);
        ctxt.popParent(this);
    }
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
        condition.doRefactorStatement(context, type, instance, isStatic);
        // The increment is optional, so it is checked for null before it is refactored.
        if (increment != null) {
            increment.doRefactorStatement(context, type, instance, isStatic);
        }
        if (!block.isRefactored()) {
            block.doRefactorStatement(context, type, instance, isStatic);
        }
    }
    @Override
    public void markAtomic() {
        isAtomic = true ;
    }
    @Override
    public boolean isAtomic() {
        return isAtomic ;
    }
    @Override
    public boolean terminateThis(Stmt st) {
        if (st instanceof Continue) {
            // C-style for loops have increment/condition in loop below continue
            return true ;
        } else if (st instanceof Break) {
            Break bk = (Break) st ;
            return bk.getLabel() == null ;
        } else {
            return false ;
        }
    }     
    public Op.ArrayRef getElement() {
        return arrayRef ;
    }
    public Expr getCounter() {
        return counter ;
    }
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException { 
        // A null increment gives an empty update section; a present one is wrapped as a
        // one-element update array.
        return new Java.ForStatement(getLocation(), initialize.createBlockStatement(opCtxt), condition.createRValue(opCtxt), 
            increment == null ? null : new Java.Rvalue[] { increment.createRValue(opCtxt) }, block.createBlockStatement(opCtxt));
    }
    @Override
    public <T extends Stmt> T add(T stmt) {
        return block.add(stmt) ;
    }
    @Override
    public void accept(IStatementContainerVisitor v) {
        for (Stmt st : block.getUnExpandedStatements()) {
            v.visit(st);
        }
    }
    @Override
    public List<Stmt> getStatements() {
        return block.getStatements() ;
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
