/*
 * Generates broadcast dispatch, where every parallel instance gets its own stream target. The
 * constructor adds a private StreamTarget array field with a uniquely mangled name to the
 * containing class. generateInitialAssignment emits code that allocates that array sized by the
 * instance count and registers each instance in a module-init loop. It also emits a stream-init
 * loop that creates one target per instance into the matching array slot. generateStreamDispatch
 * then builds a broadcast dispatch block over the same field.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.modulerefgen.BroadcastModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.appgen.modulerefgen.StreamTargetGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamTarget;

import java.lang.reflect.Modifier;

public class BroadcastDispatcher extends StreamDispatchGen {
    /**
     * Holds one slot per parallel instance; slot i is filled for module instance i by the
     * stream-init loop.
     */
    private FieldDecl targetField;

    public BroadcastDispatcher(ModuleReferenceGen moduleReferenceGen, ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor) {
        super(moduleReferenceGen, dispatchDescriptor);
        this.targetField = new FieldDecl(StreamTarget[].class,
            AppGenUtil.mangleUnique(dispatchDescriptor.getInnerName() + "StreamTarget"),
            Modifier.PRIVATE);
        moduleReferenceGen.getContainingModuleClazz().add(targetField);
    }

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        return BroadcastModuleDispatchBlock.create(genCtxt, this.targetField);
    }

    @Override
    public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {

        // Both loops iterate over this array's length, so the stream-init loop reads an
        // unallocated field unless this allocation has run first.
        moduleInitBlock.add(targetField.assign(new NewArray(StreamTarget.class, getModuleDeclGen().getParallelInstanceCount())));
        For moduleLoop = For.fromArray(moduleInitBlock, targetField);
        moduleInitBlock.add(moduleLoop);
        // The stream has no field mapper (null), passes false as the call-outputs flag, and uses
        // the generated class instance as the source module.
        StreamTargetGen targetGen = new StreamTargetGen(
            getModuleReferenceGen(),
            getDispatchDescriptor().getInnerName(),
                CG.Null,
            CG.BOOL_FALSE,
                new This(),
            getDispatchDescriptor().getOuterName());
        // The loop counter indexes the module array, so that array must hold at least as many
        // elements as the target array.
        targetGen.register(new Op.ArrayRef(getModuleDeclGen().getModuleDecl(), moduleLoop.getCounter()), moduleLoop);

        For streamLoop = For.fromArray(streamInitBlock, targetField);
        streamInitBlock.add(streamLoop);
        // Passing the loop element as the assignment target makes each iteration write
        // targetField[i].
        targetGen.create(
                new Op.ArrayRef(getModuleDeclGen().getModuleDecl(), streamLoop.getCounter()),
                new This(),
                streamLoop.getElement(),
                streamLoop);
    }
}
