/*
 * Binds a generation context to one fixed target expression, so dispatching never emits code that
 * chooses among instances.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;

/**
 * Dispatch block for a single module instance; the counter is always zero.
 */
public final class SingleModuleDispatchBlock extends ModuleDispatchBlock {
    private final Expr moduleInstance;

    public SingleModuleDispatchBlock(GenerationContext block, Expr moduleInstance) {
        super(block);
        this.moduleInstance = moduleInstance;
    }
    
    /**
     * Returns the same expression on every call, so no selection code is generated before it is
     * used.
     */
    public Expr getDispatchInstance() {
        return moduleInstance;
    }

    public Expr getCounter() {
        return CG.literal(0);
    }}
