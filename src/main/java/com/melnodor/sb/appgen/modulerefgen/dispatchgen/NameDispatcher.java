/*
 * Routes tuples to interface-module instances by a name computed from a key expression at run
 * time. At init it walks the concrete types of the InterfaceModuleDecl. For each one it registers
 * a stream target for the module at the matching array index and stores the target in the lookup
 * map under the instance name plus "_" plus the inner port name. The generated dispatch code
 * evaluates the key as a string, appends the same suffix, and looks the target up. If no entry
 * exists it throws EvalException. The module declaration generator must be an InterfaceModuleDecl.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.InterfaceModuleDecl;
import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.appgen.modulerefgen.StreamTargetGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;

public class NameDispatcher extends StreamDispatchGen {

    /**
     * Evaluated in the dispatch context for each tuple and coerced to a string to form the lookup
     * name.
     */
    private final CExpr key;
    
    public NameDispatcher(ModuleReferenceGen moduleReferenceGen, ModuleDispatchDescriptor.PortDispatchDescriptor dispatchDescriptor, CExpr key) {
        super(moduleReferenceGen, dispatchDescriptor);
        this.key = key;
    }

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        return new NameBasedDispatchBlock(genCtxt, module);
    }

    @Override
    public void generateInitialAssignment(GenerationContext moduleInitBlock, GenerationContext streamInitBlock) {
        
        // A ClassCastException here means this dispatcher was paired with a module declaration
        // that is not interface-based.
        InterfaceModuleDecl intDecl = (InterfaceModuleDecl)getModuleDeclGen();
        // Counts positions in keySet iteration order, pairing each instance name with module array
        // index i; the module array must follow that same order.
        int i = 0;
        // One temporary is shared by all iterations: each create assigns it and the following put
        // reads it before the next iteration overwrites it.
        VarDecl streamBlockTmpDecl = new VarDecl(StreamTarget.class);
        streamInitBlock.add(streamBlockTmpDecl);
        for(String instanceName : intDecl.getConcreteTypes().keySet()) {
            Expr streamTargetExpr = intDecl.getModuleDecl().arrayElement(CG.literal(i));
            
            StreamTargetGen targetGen = new StreamTargetGen(
                    getModuleReferenceGen(),
                    getDispatchDescriptor().getInnerName(),
                    CG.Null,
                    CG.BOOL_FALSE,
                    new This(),
                    getDispatchDescriptor().getOuterName());
            targetGen.register(streamTargetExpr, moduleInitBlock);
            Expr targetExpr = targetGen.create(streamTargetExpr, new This(), streamBlockTmpDecl, streamInitBlock);
            // For instance name "a" and inner port "in", the target is stored under the key
            // "a_in".
            streamInitBlock.add(
                intDecl.getLookupMap().ref().call("put", CG.literal(instanceName+"_"+getDispatchDescriptor().getInnerName()), targetExpr));
            i++;
        }
    }

    private final class NameBasedDispatchBlock extends ModuleDispatchBlock {
        private final GenerationContext genCtxt;
        private final Expr module;

        private NameBasedDispatchBlock(GenerationContext genCtxt, Expr module) {
            super(genCtxt);
            this.genCtxt = genCtxt;
            this.module = module;
        }

        @Override
        public boolean shouldDispatch() {
            // Dispatch code is generated only when the reference has extension-point sub-apps;
            // with none, no name lookup is emitted.
            return !getModuleReferenceGen().getModuleReference().getExtensionPointSubApps().isEmpty();
        }
        
        @Override
        public Expr getDispatchInstance() {
            InterfaceModuleDecl intDecl = (InterfaceModuleDecl) getModuleDeclGen();
            CValue keyValue = Coercer.coerce(key.calculate(genCtxt), CType.STRING).calculate(genCtxt);
            // If the key evaluates to "a" and the inner port is "in", this yields "a_in", the key
            // used by the put at init.
            final Expr dispatchName =
                Op.ADD(
                        CType.STRING.stringExpr(keyValue, genCtxt),
                    CG.literal("_"+getDispatchDescriptor().getInnerName()));
            VarDecl dispatchValue = new VarDecl(StreamTarget.class,
                    "dispatchInstance",
                    intDecl.getDispatch(module, dispatchName));
            genCtxt.add(dispatchValue);
            {
                // A name with no map entry yields null, so the generated code throws with the name
                // in the message instead of failing later on a null target.
                If errorCond = new If();
                IStmtContainer throwError = errorCond.addCondition(new Op.Equal(CG.Null, dispatchValue));
                throwError.add(new Throw(EvalException.class,
                        new MsgCall.MsgFormat("Unable to dispatch tuple, no module instance with name \"{0}\" exists", dispatchName)));
                genCtxt.add(errorCond);
            }
            return dispatchValue.ref();
        }

        @Override
        public Expr getCounter() {
            // Selection is by name, so there is no numeric counter to report.
            throw new UnsupportedOperationException();
        }
    }
}
