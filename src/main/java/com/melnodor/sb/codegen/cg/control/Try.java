/*
 * Models a Java try statement as a body block, catch blocks keyed by exception type and a finally
 * block, and turns them into a Janino try statement. Code is built by adding statements to
 * getBlock(), to the blocks from addCatch, promoteException or logException, and to
 * getFinallyBlock(). insertFirst, getStatements, isEmpty and accept only see the body. Both
 * refactoring passes visit the body, then the catches, then the finally block.
 * createBlockStatement drops the try wrapper entirely when there is nothing to catch and no
 * finally code.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * A try statement.
 */
public class Try extends Stmt
        implements IStmtContainer, IRefactorable {

    private final Block block = new Block();
    /**
     * Keyed by caught type so each type gets at most one catch; the linked map keeps insertion
     * order, which becomes the catch clause order, so a subclass must be added before its
     * superclass for the generated Java to compile.
     */
    private final LinkedHashMap<Type, CatchBlock> exceptions = new LinkedHashMap<>(2);
    private final Block finallyBlock = new Block();

    @Override
    protected void refactorStatement(final RefactorContext context, final Type type, final Expr ins,
            final boolean isStatic) {
        // Each part is skipped once it reports itself refactored, so a repeated call does not redo
        // parts already handled.
        if (!this.getBlock().isRefactored()) {
            this.getBlock().doRefactorStatement(context, type, ins, isStatic);
        }
        for (final CatchBlock catchBlock : this.exceptions.values()) {
            if (!catchBlock.isRefactored()) {
                catchBlock.doRefactorStatement(context, type, ins, isStatic);
            }
        }
        if (!this.finallyBlock.isRefactored()) {
            this.finallyBlock.doRefactorStatement(context, type, ins, isStatic);
        }
    }

    @Override
    public void refactor(final RefactorContext ctxt) {
        // The try is pushed as parent before any child is refactored and popped only after the
        // finally block, so all three parts see it as their enclosing node.
        ctxt.pushParent(this);
        // The body is refactored in a context pushed with no variables, with the set of caught
        // exception types and with the tag try_block.
        this.getBlock().refactor(ctxt.push((VarDecl[]) null,
                this.exceptions.keySet(), "try_block"));

        int i = 0;
        // Each catch gets its own pushed context holding its catch variable and
        // RefactorContext.EMPT_EXCEPTION, tagged catch_block0, catch_block1 and so on in the map's
        // order.
        for (final CatchBlock cb : this.exceptions.values()) {
            cb.refactor(ctxt.push(new VarDecl[] { cb.getException() },
                    RefactorContext.EMPT_EXCEPTION, "catch_block" + i++));
        }
        // The finally block reuses the outer context directly, without a push of its own.
        this.finallyBlock.refactor(ctxt);
        ctxt.popParent(this);
    }

    public Block getFinallyBlock() {
        return this.finallyBlock;
    }

    /**
     * @return true if the finally block for this is empty
     */
    private boolean emptyFinallyBlock() {
        return this.finallyBlock.isEmpty();
    }

    /**
     * Adds a new catch block for an object of the exception type named
     * variableName.
     *
     * @param exceptionType
     *            the type of the exception caught
     * @param variableName
     *            the name of the local variable standing for the caught
     *            exception
     * @return the new catch block
     * @throws IllegalStateException
     *             if there is already a catch block for exceptionType.
     */
    public CatchBlock addCatch(final Class<? extends Throwable> exceptionType,
            final String variableName) {
        return this.addCatch(new VarDecl(exceptionType, variableName));
    }

    /**
     * Adds a new catch block for an object of the exception type in the
     * local variable declaration.
     *
     * @param e
     *            the catch variable declaration
     * @return the new catch block
     * @throws IllegalStateException
     *             if there is already a catch block for e.getType().
     */
    public CatchBlock addCatch(final VarDecl e) {
        final CatchBlock catchBlock = new CatchBlock(e);
        // put stores the block and returns any block already stored for the type, so a non-null
        // result signals a second catch for the same type.
        if (this.exceptions.put(e.getType(), catchBlock) != null) {
            throw new IllegalStateException(
                    MessageFormat.format("Multiple catch blocks for exception type {0}",
                            e.getType()));
        }
        return catchBlock;
    }

    /**
     * Promotes the given exception to a non-checked RuntimeException.
     */
    public void promoteToRuntime(final Class<? extends Throwable> exception) {
        this.promoteException(exception, RuntimeException.class);
    }

    public void promoteException(final Class<? extends Throwable> from,
            final Class<? extends Throwable> to,
            final Expr... exprs) {
        final VarDecl v = new VarDecl(from);
        // The catch body is a Throw of type to, given exprs followed by a reference to the caught
        // variable, so the caught exception is always the last argument.
        this.addCatch(v).add(new Throw(to, Util.concat(exprs, new Expr[] { v.ref() })));
    }

    public void logException(final Class<? extends Throwable> exception) {
        final VarDecl var = new VarDecl(exception);
        // The catch holds only a call to Msg.error with the caught variable as its sole argument,
        // so the exception is not rethrown.
        this.addCatch(var).add(new StaticMethodCall(Msg.class, "error", var));
    }

    /* **************************************************
     * Statement Methods
     * ****************************************************** */

    @Override
    public Java.BlockStatement createBlockStatement(final OptimizationContext opCtxt)
            throws CompileException {

        // A try with no catch and no finally is not valid Java, so the body is emitted on its own
        // and a try lacking both is never produced.
        if (this.exceptions.isEmpty() && this.emptyFinallyBlock()) {
            return this.getBlock().createBlockStatement(opCtxt);
        }

        final List<Java.CatchClause> catches = new ArrayList<>();
        // Catch clauses follow the map's insertion order, each built from its variable's parameter
        // declarator and its own block.
        for (final CatchBlock cbs : this.exceptions.values()) {
            catches.add(new Java.CatchClause(this.getLocation(),
                    cbs.exception.getParameterDeclarator(opCtxt),
                    cbs.createBlockStatement(opCtxt)));
        }
        return new Java.TryStatement(this.getLocation(),
                this.getBlock().createBlockStatement(opCtxt), catches,
                this.emptyFinallyBlock() ? null
                        : this.finallyBlock.createBlockStatement(opCtxt));
    }

    /* ***************************************************************************************
     * Container methods
     ****************************************************************************************/

    @Override
    public <T extends Stmt> T add(final T stmt) {
        // Direct adds are rejected; statements go into getBlock(), a catch block or
        // getFinallyBlock() instead.
        throw new UnsupportedOperationException(
                "not supported for Try()");
    }

    @Override
    public void insertFirst(final Stmt stmt) {
        this.getBlock().insertFirst(stmt);
    }

    @Override
    public void accept(final IStatementContainerVisitor v) {
        // Only the body's statements are visited, not those of the catch or finally blocks.
        for (final Stmt st : this.getBlock().getUnExpandedStatements()) {
            v.visit(st);
        }
    }

    @Override public List<Stmt> getStatements() {
        return this.getBlock().getStatements();
    }

    /**
     * @return true if the underlying block is empty...i.e. has no
     * statements
     */
    @Override public boolean isEmpty() {
        return this.getBlock().isEmpty();
    }

    /* *******************************************************************
     * Block accessor
     **************************************************************************/
    public Block getBlock() {
        return this.block;
    }

    /* ** Inner Classes ************************************* */

    public static class CatchBlock
            extends Block {

        private final VarDecl exception;

        /**
         * Package-private, so catch blocks come from addCatch, which also registers them in the
         * map.
         */
        CatchBlock(final VarDecl exception) {
            this.exception = exception;
        }

        public VarDecl getException() {
            return this.exception;
        }
    }
}
