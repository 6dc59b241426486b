package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;

/**
 * The dispatch block when all instances in the list of modules should receive the same call.
 */
public final class BroadcastModuleDispatchBlock extends ModuleDispatchBlock {

    private final For loop;

    private BroadcastModuleDispatchBlock(GenerationContext block, For loop) {
        super(block);
        this.loop = loop;
    }

    /**
     * Create a dispatch block for broadcasting the same statements or an entire statement block to
     * each instance in moduleField.
     * 
     * @param block you should add code to this block (not the block in which you find
     *            moduleDispatchBlock) e.g. <code>getModuleDispatchBlock().add(...)</code>
     * @param moduleField the modules to broadcast the same statements to
     * @return a ModuleDispatchBlock containing a for loop that dispatches to each module in
     *         moduleField
     */
    public static ModuleDispatchBlock create(GenerationContext block, FieldDecl moduleField) {
        For loop = For.fromArray(block, moduleField.copyDeclaration());
        block.add(loop);
        // The loop is added to the caller's block first, and then the context is pushed into it.
        // Anything added through the returned dispatch block therefore lands inside the loop body,
        // once per module.
        return new BroadcastModuleDispatchBlock(block.push(loop), loop);
    }

    @Override
    public Expr getDispatchInstance() {
        // This is the loop's element variable, so each iteration it refers to the module at the
        // current counter index.
        return loop.getElement();
    }

    @Override
    public Expr getCounter() {
        return loop.getCounter();
    }

}
