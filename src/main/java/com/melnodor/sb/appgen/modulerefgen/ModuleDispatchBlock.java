package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.GenerationContext;

import java.util.List;

/**
 * Represents the range of code that should happen during that dispatch of the same information to
 * some chosen instance or instances within a module. This will have a place to add code.
 */
public abstract class ModuleDispatchBlock implements IStmtContainer {
    /**
     * Every IStmtContainer method delegates to this context, so statements go wherever it points,
     * such as a loop body.
     */
    private final GenerationContext block;

    protected ModuleDispatchBlock(GenerationContext block) {
        this.block = block;
    }

    /**
     * @return An expression representing each suffix that dispatch depends upon.
     */
    public abstract Expr getCounter();


    /**
     * @return an instance of a module which should receive the dispatch
     */
    public abstract Expr getDispatchInstance();

    /**
     * @return true if there are any conditions that will be required to enter this block
     */
    public boolean shouldDispatch() {
        // The default places no condition on entering the block; subclasses may override this to
        // add one.
        return true;
    }

    GenerationContext getGenerationContext() {
        return block;
    }

    @Override
    public <T extends Stmt> T add(T stmt) {
        block.add(stmt);
        // The statement that was passed in is returned, so callers can keep a reference while
        // adding it.
        return stmt;
    }

    @Override
    public void doRefactorStatement(RefactorContext parentCtxt, Type type, Expr expr,
            boolean bInterface) {
        block.doRefactorStatement(parentCtxt, type, expr, bInterface);
    }

    @Override
    public void addComment(String comment) {
        block.addComment(comment);
    }

    @Override
    public List<Stmt> getStatements() {
        return block.getStatements();
    }

    @Override
    public void accept(IStatementContainerVisitor visitor) {
        block.accept(visitor);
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
