/*
 * Generates dispatch for a port with exactly one target: a single StreamTarget field on the
 * containing class, with no array. At init it registers the stream with the module declaration in
 * module-init code. In stream-init code it creates the target and assigns it to the field through
 * a local variable typed as the containing class and set to this. Dispatch returns a
 * single-instance block that always reads that field.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.appgen.modulerefgen.SingleModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.StreamTargetGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamTarget;

import java.lang.reflect.Modifier;

public class SingletonDispatcher extends StreamDispatchGen {

    /**
     * Holds the only stream target for this port and is assigned once during stream init.
     */
    private FieldDecl targetField;

    public SingletonDispatcher(ModuleReferenceGen moduleReferenceGen, ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor) {
        super(moduleReferenceGen, dispatchDescriptor);
        this.targetField = new FieldDecl(StreamTarget.class,
            AppGenUtil.mangleUnique(dispatchDescriptor.getInnerName() + "StreamTarget"),
            Modifier.PRIVATE);
        moduleReferenceGen.getContainingModuleClazz().add(targetField);
    }


    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        // The this is typed as the containing class so the field reference resolves against that
        // generated class.
        return new SingleModuleDispatchBlock(genCtxt, targetField.ref(new This(getModuleReferenceGen().getContainingModuleClazz().getType())));
    }

    @Override
    public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
        StreamTargetGen targetGen = new StreamTargetGen(
                getModuleReferenceGen(),
                getDispatchDescriptor().getInnerName(),
                CG.Null,
                CG.BOOL_FALSE,
                new This(),
                getDispatchDescriptor().getOuterName());
        // The module declaration is used directly rather than indexed, since there is one
        // instance.
        targetGen.register(getModuleDeclGen().getModuleDecl(), moduleInitBlock);
        // Declares a local of the containing class type set to this, so the field assignment below
        // goes through that typed reference.
        VarDecl targetVar = streamInitBlock._let(getModuleReferenceGen().getContainingModuleClazz().getType(), null)._eq_(new This());
        targetGen.create(getModuleDeclGen().getModuleDecl(), new This(), targetField.ref(targetVar), streamInitBlock);
    }
}
