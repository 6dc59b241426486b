/*
 * Abstract base for code generators that emit stream dispatch for one port. It keeps the port's
 * dispatch descriptor and the module reference generator. Subclasses supply the dispatch block
 * built around a module expression, and the initial assignment between two generation contexts.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleDeclGen;
import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;

public abstract class StreamDispatchGen {
    private final ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor;
    private final ModuleReferenceGen moduleReferenceGen;

    public StreamDispatchGen(ModuleReferenceGen moduleReferenceGen, ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor) {
        this.dispatchDescriptor = dispatchDescriptor;
        this.moduleReferenceGen = moduleReferenceGen;
    }

    public abstract ModuleDispatchBlock generateStreamDispatch(GenerationContext genContext, Expr moduleExpr);

    public abstract void generateInitialAssignment(GenerationContext genContext, GenerationContext callerGenContext);

    /**
     * Delegates to the module reference generator, so the result is whatever that object returns
     * at call time rather than a value stored here.
     */
    public ModuleDeclGen getModuleDeclGen() {
    	return moduleReferenceGen.getModuleDeclGen();
    }
    
    public ModuleDispatchDescriptor.PortDispatchDescriptor getDispatchDescriptor() {
        return dispatchDescriptor;
    }

	public ModuleReferenceGen getModuleReferenceGen() {
		return moduleReferenceGen;
	}	

}
