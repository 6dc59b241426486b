/*
 * Cycles tuples through the parallel instances in turn, using an int counter field on the
 * generated class that starts at -1. Each dispatch emits code that advances the counter modulo the
 * instance count and then reads it. With 3 instances, successive tuples go to slots 0, 1, 2, 0.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;

public class RoundRobinDispatcher extends NumericalDispatcher {

    private final FieldDecl nextModule;

    public RoundRobinDispatcher( ModuleReferenceGen moduleReferenceGen, ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor) {
        super(moduleReferenceGen, dispatchDescriptor);

        // Starting at -1 makes the first increment land on slot 0.
        nextModule = new FieldDecl(Type.INT,null, 0, CG.literal(-1));
        moduleReferenceGen.getContainingModuleClazz().add(nextModule);
    }

    @Override
    protected Expr generateDispatchNumber(GenerationContext genCtxt, final Expr module) {
        // The update is emitted into genCtxt before the returned read, so each tuple indexes with
        // the already-advanced value.
        genCtxt.add(nextModule.assign(module,
                Op.MOD(Op.ADD(nextModule.ref(module), CG.literal(1)), getModuleDeclGen().getParallelInstanceCount())));
        return nextModule.ref(module);
    }
}
