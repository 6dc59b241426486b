/*
 * Models a while loop whose condition becomes an rvalue and whose body is a Block, emitted as a
 * Janino while statement. The container calls add, insertFirst, getStatements, isEmpty and accept
 * all forward to the body. terminateThis reports true for a continue or an unlabelled break and
 * false for any other statement.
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

/**
 * Represents a while statement.
 */
public class While extends Stmt
implements IStmtContainer, IRefactorable, IBreakable {

    private final Expr condition;
    private final Block block;
    /**
     * Set only by markAtomic and never cleared.
     */
    private boolean isAtomic = false;

    public While(final Expr condition) {
        this(condition, new Block());
    }

    private While(final Expr condition, final Block block) {
        this.condition = condition;
        this.block = block;
    }

    @Override
    protected void refactorStatement(final RefactorContext context, final Type type, final Expr ins,
            final boolean isStatic) {
        // Unlike refactor, this pass covers the condition as well as the body.
        if (!this.condition.isRefactored()) {
            this.condition.doRefactorStatement(context, type, ins, isStatic);
        }
        if (!this.block.isRefactored()) {
            this.block.doRefactorStatement(context, type, ins, isStatic);
        }
    }

    @Override
    public void markAtomic() {
        this.isAtomic = true;
    }

    @Override
    public boolean isAtomic() {
        return this.isAtomic;
    }

    @Override
    public boolean terminateThis(final Stmt st) {
        // A continue always counts, as does a break without a label, e.g. break; but not break
        // outer;, because a labelled break targets the statement carrying that label.
        if (st instanceof Continue) {
            return true;
        } else if (st instanceof Break) {
            final Break bk = (Break) st;
            return bk.getLabel()==null;
        }
        return false;
    }

    @Override
    public void refactor(final RefactorContext ctxt) {
        // Only the body is refactored here, with the loop pushed as parent for the duration.
        ctxt.pushParent(this);
        this.block.refactor(ctxt);
        ctxt.popParent(this);
    }

    @Override
    public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
            throws CompileException {
        return new Java.WhileStatement(this.getLocation(),
                this.condition.createRValue(opCtxt),
                this.block.createBlockStatement(opCtxt));
    }

    @Override
    public <T extends Stmt> T add(final T stmt) {
        return this.block.add(stmt);
    }

    @Override
    public void accept(final IStatementContainerVisitor v) {
        for (final Stmt st : this.block.getUnExpandedStatements()) {
            v.visit(st);
        }
    }

    @Override
    public List<Stmt> getStatements() {
        return this.block.getStatements();
    }

    @Override
    public void insertFirst(final Stmt stmt) {
        this.block.insertFirst(stmt);
    }

    @Override
    public boolean isEmpty() {
        // True when the body has no statements, whatever the condition is.
        return this.block.isEmpty();
    }
}
