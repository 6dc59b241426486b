/*
 * Declares and creates the generated field holding one non-parallel module instance, along with
 * the dispatch blocks that send work to it. generateInitialAssignment adds a private Module field,
 * named from the module reference, to the containing generated class. It then wraps the
 * module-init and stream-init contexts in single-instance dispatch blocks that point at that
 * field. Last, it hands the field and the reference's name to generateNewModule so that the
 * module-init code creates the instance.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;

import java.lang.reflect.Modifier;

class SingleModuleDecl extends OneTypeModuleDecl {

    public SingleModuleDecl(ModuleReferenceGen moduleReferenceGen, TypecheckEnv typecheckEnv,
            AppGenResults genResults, int passThroughFlags) throws TypecheckException, AppGenerationException {
        super(moduleReferenceGen, typecheckEnv, genResults, passThroughFlags);
    }

    public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
        String declName = AppGenUtil.getModuleRefFieldName(getModuleReferenceGen().getModuleReference());
        
        setModuleDecl(new FieldDecl(com.melnodor.sb.runtime.Module.class, declName, Modifier.PRIVATE));
        getModuleReferenceGen().getContainingModuleClazz().add(getModuleDecl());

        // Both blocks reuse the same field reference, so code dispatched from either context
        // reaches the one instance.
        setModuleDispatchBlock(new SingleModuleDispatchBlock(moduleInitBlock, getModuleDecl().ref()));
        setStreamDispatchBlock(new SingleModuleDispatchBlock(streamInitBlock, getModuleDecl().ref()));

        generateNewModule(getModuleInitBlock(),
                getModuleDecl(),
                CG.literal(getModuleReferenceGen().getModuleReference().getName()));
    }

    
    /**
     * Returned as a generated expression rather than an int, so callers can embed it directly in
     * emitted code such as array sizes or modulo arithmetic.
     */
    public Expr getParallelInstanceCount() {
        return CG.literal(1);
    }

    
}
