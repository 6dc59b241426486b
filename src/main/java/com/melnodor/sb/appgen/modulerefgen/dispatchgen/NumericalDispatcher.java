/*
 * Shared base for dispatchers that send each tuple to one parallel instance chosen by index. The
 * constructor adds a private StreamTarget array field to the containing class.
 * generateInitialAssignment emits code that allocates the array sized by the instance count and
 * registers each instance in a module-init loop. It also emits a stream-init loop that creates
 * each instance's target into its slot. The dispatch block indexes that array with the expression
 * from the subclass's generateDispatchNumber, which must evaluate to a value from 0 to count - 1.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.AppGenUtil;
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

/**
 * Abstract class for dispatching based on a number, either a key or a round robin
 */
abstract class NumericalDispatcher extends StreamDispatchGen {
    /**
     * Slot i holds the stream target for module instance i; dispatch reads it by the computed
     * number.
     */
    private final FieldDecl targetField;

    public NumericalDispatcher(ModuleReferenceGen moduleReferenceGen, ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor) {
        super(moduleReferenceGen, dispatchDescriptor);
        this.targetField = new FieldDecl(StreamTarget[].class,
            AppGenUtil.mangleUnique(dispatchDescriptor.getInnerName() + "StreamTarget"),
            Modifier.PRIVATE);
        moduleReferenceGen.getContainingModuleClazz().add(targetField);
    }

    /**
     * Generate the expression that will calculate the dispatch number
     */
    protected abstract Expr generateDispatchNumber(GenerationContext genCtxt, Expr module);

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        return generateNumericDispatch(genCtxt, module);
    }

    private ModuleDispatchBlock generateNumericDispatch(GenerationContext genCtxt, Expr module) {
        return new NumericalDispatchBlock(genCtxt, module);
    }

    @Override
    public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {

        // Sized by the same instance-count expression the subclasses use as their modulus, so any
        // index they produce falls inside the array.
        moduleInitBlock.add(targetField.assign(new NewArray(StreamTarget.class, getModuleDeclGen().getParallelInstanceCount())));

        // The generator holds only stream configuration, so one instance serves both loops.
        StreamTargetGen targetGen = new StreamTargetGen(
                getModuleReferenceGen(),
                getDispatchDescriptor().getInnerName(),
                CG.Null,
                CG.BOOL_FALSE,
                new This(),
                getDispatchDescriptor().getOuterName());


        // Each loop is added to its block before its body is filled, and register and create below
        // append into the loops as statement containers.
        For moduleLoop = For.fromArray(moduleInitBlock, targetField);
        moduleInitBlock.add(moduleLoop);

        For streamLoop = For.fromArray(streamInitBlock, targetField);
        streamInitBlock.add(streamLoop);

        // Counter i indexes the module array, pairing each module instance with target slot i.
        targetGen.register(new Op.ArrayRef(getModuleDeclGen().getModuleDecl(), moduleLoop.getCounter()), moduleLoop);
        targetGen.create(
                new Op.ArrayRef(getModuleDeclGen().getModuleDecl(), streamLoop.getCounter()),
                new This(),
                streamLoop.getElement(),
                streamLoop);
    }

    private final class NumericalDispatchBlock extends ModuleDispatchBlock {
        private final GenerationContext genCtxt;
        private final Expr module;

        private NumericalDispatchBlock(GenerationContext genCtxt, Expr module) {
            super(genCtxt);
            this.genCtxt = genCtxt;
            this.module = module;
        }

        @Override
        public Expr getDispatchInstance() {
            // The subclass may emit statements into genCtxt before returning the index (round
            // robin updates its counter there), so this call must come before the array reference
            // is used.
            Expr intValue = generateDispatchNumber(this.genCtxt, module);
            // The array is read through the module expression, so dispatch runs against the
            // generated instance passed in.
            return new Op.ArrayRef(targetField.ref(module), intValue);
        }

        @Override
        public Expr getCounter() {
            // The index is recomputed for each tuple, so no loop counter exists to report.
            throw new UnsupportedOperationException();
        }
    }
}
