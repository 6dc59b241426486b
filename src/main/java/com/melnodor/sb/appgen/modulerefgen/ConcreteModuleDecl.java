package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleReference;

import java.lang.reflect.Modifier;

/**
 * The mangled code for a concrete module class if any number (including 0) of module instances can
 * be in the list of module references.
 */
class ConcreteModuleDecl extends OneTypeModuleDecl {

    /** holds how many copies of this module are in this reference */
    private final FieldDecl count = new FieldDecl(Type.INT, CG.unique("InstanceCount"), 0);;

    ConcreteModuleDecl(ModuleReferenceGen referenceGen, TypecheckEnv typecheckEnv,
            AppGenResults genResults, int passThroughFlags)
            throws TypecheckException, AppGenerationException
    { 
        super(referenceGen, typecheckEnv, genResults, passThroughFlags);
    }
    /**
     * @see com.melnodor.sb.appgen.modulerefgen.ModuleDeclGen#generateInitialAssignment(com.melnodor.sb.expr.GenerationContext, com.melnodor.sb.expr.GenerationContext)
     */
    @Override
    public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {

        ClassDecl containingModuleClazz = getModuleReferenceGen().getContainingModuleClazz();
        ModuleReference moduleReference = getModuleReferenceGen().getModuleReference();

        // The count field is declared and assigned before the array is created, because the array
        // length on the next lines reads it.
        containingModuleClazz.add(count);
        // The parallel count is evaluated in the module init context, so the generated code holds
        // its value at runtime rather than a constant.
        CValue countVal = moduleReference.getParallelCount().calculate(moduleInitBlock);
        moduleInitBlock.add(count.assign(countVal.toExternalExpression(moduleInitBlock)));

        String declName = AppGenUtil.getModuleRefFieldName(moduleReference);
        setModuleDecl(new FieldDecl(com.melnodor.sb.runtime.Module[].class, declName, Modifier.PRIVATE));
        // The array is sized by count. A count of 0 gives an empty array, and both dispatch loops
        // below then run no iterations.
        moduleInitBlock.add(getModuleDecl().assign(new NewArray(com.melnodor.sb.runtime.Module.class, count)));
        containingModuleClazz.add(getModuleDecl());

        // Both loops walk the same module array. One runs in module init, to construct instances,
        // and one runs in stream init, to connect streams.
        setModuleDispatchBlock(BroadcastModuleDispatchBlock.create(moduleInitBlock, getModuleDecl()));
        setStreamDispatchBlock(BroadcastModuleDispatchBlock.create(streamInitBlock, getModuleDecl()));

        //each instance is named "<reference name>:<index>"
        generateNewModule(getModuleInitBlock(), getModuleInitBlock().getDispatchInstance(), Op.ADD(CG.literal(moduleReference.getName() + ":"), getModuleInitBlock().getCounter()));
    }

    /**
     * @return the field declaration for the variable which counts how many submodules are in the
     * module reference
     */
    @Override
    public Expr getParallelInstanceCount() {
        // The field itself is returned, so callers read the runtime count rather than a
        // generation-time literal.
        return count;
    }

}
