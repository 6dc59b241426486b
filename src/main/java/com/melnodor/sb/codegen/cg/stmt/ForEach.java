/*
 * Builds an iterator loop in place of a for-each. An outer block declares an iterator from
 * container.iterator(), followed by a while loop on hasNext() whose body first declares the
 * element as next() cast to the element type. Statements given through the container methods go
 * into the loop body, while emission, refactoring and getStatements work on the outer block.
 * removeAndContinue produces a body that drops the current element through the iterator and moves
 * to the next one.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IBreakable;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;

import java.util.Iterator;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class ForEach extends Stmt implements IStmtContainer, IRefactorable, IBreakable {

    /**
     * block and loop refer to the same While object.
     */
    private final While block;

    private final Expr var;

    private final VarDecl iter;

    private final While loop;

    private final Block outer = new Block();

    /**
     * Set by markAtomic. Block.refactorMethod moves an atomic loop into a sub-method of its own
     * instead of splitting it.
     */
    private boolean isAtomic;

    public ForEach(Expr container, Type elementType) {

        iter = new VarDecl(Iterator.class, null, container.call("iterator"));

        outer.add(iter);

        loop = new While(iter.ref().call("hasNext"));

        outer.add(loop);

        VarDecl vardecl = new VarDecl(elementType, null, iter.call("next").cast(elementType));

        loop.add(vardecl);

        var = vardecl.ref();

        this.block = loop;
    }

    public Expr getVariable() {
        return var;
    }

    @Override
    public void markAtomic() {
        isAtomic = true;
    }

    @Override
    public boolean isAtomic() {
        return isAtomic || loop.isAtomic();
    }

    /**
     * Only continue and an unlabeled break end this loop; a labeled break can target an enclosing
     * statement, so it is not claimed here.
     */
    @Override
    public boolean terminateThis(Stmt st) {
        if (st instanceof Continue) {
            return true;
        }
        if (st instanceof Break) {
            Break bk = (Break) st;
            return bk.getLabel() == null;
        }
        return false;
    }

    /**
     * Returns a new block. When pool is given, the block and the loop variable are first passed to
     * pool.free; then the block calls remove on the iterator and continues, which removes the
     * current element without breaking iteration.
     */
    public Stmt removeAndContinue(ObjectPoolGenerator pool) {

        Block block = new Block();

        if (pool != null) {
            pool.free(block, var);
        }

        block.add(iter.call("remove"));

        block.add(new Continue());

        return block;
    }

    public Stmt removeAndContinue() {
        return removeAndContinue(null);
    }

    /**
     * Left empty; the loop's contents are handled in refactor through the outer block.
     */
    @Override
    public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException {

        return outer.createBlockStatement(opCtxt);
    }

    /**
     * This loop is pushed as parent while the outer block is refactored, the same way the
     * pre-analysis visitor wraps containers.
     */
    @Override
    public void refactor(RefactorContext ctxt) {

        ctxt.pushParent(this);
        outer.refactor(ctxt);
        ctxt.popParent(this);
    }

    @Override
    public <T extends Stmt> T add(T stmt) {
        return block.add(stmt);
    }

    @Override
    public void accept(IStatementContainerVisitor v) {
        block.accept(v);
    }

    @Override
    public List<Stmt> getStatements() {
        return outer.getStatements();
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
