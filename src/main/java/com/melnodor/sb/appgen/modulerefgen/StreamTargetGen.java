/*
 * Generates the code that connects a named stream to a destination module. The constructor decides
 * once whether the module reference is parallel. If it is, the constructor resolves a queue
 * storage method and prepares a QueueInitGen. register emits a registration statement only in that
 * parallel case. create always emits an assignment of a target expression to streamBlockRef,
 * either a queue-backed target or a direct newStreamTarget call. Callers pass module-init code to
 * register and stream-init code to create.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.StreamGen;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.sbd.SBDConf;

/**
 * Since target stream generation changes depending upon whether the containing
 * module is parallel or not, this class encapsulates that logic.
 *
 */
public class StreamTargetGen {
    private final CharSequence destStream;
    private final Expr fieldMapperDecl;
    private final Expr callOutputsExpr;
    /**
     * Null exactly when the module reference is not parallel; register and create both branch on
     * this instead of re-checking the reference.
     */
    private final StreamGen.QueueInitGen queueGen;

    public StreamTargetGen(
        ModuleReferenceGen moduleReferenceGen,
        CharSequence destStream,
        Expr fieldMapperDecl,
        Expr callOutputsExpr,
        Expr sourceModule,
        CharSequence sourceStream
    ) {
        this.destStream = destStream;
        this.fieldMapperDecl = fieldMapperDecl;
        this.callOutputsExpr = callOutputsExpr;
        ModuleReference moduleReference = moduleReferenceGen.getModuleReference();
        ItemGenerationContext itemGenCtxt = moduleReferenceGen.getItemGenCtxt();

        if (moduleReference.isParallel()) {
            SBDConf sbConf = itemGenCtxt.getAppgen().getApp().getTypecheckEnv().getSBDConf();
            // The storage method comes from the system compiler properties, which are given the
            // SBD configuration and the parallel descriptor's own queue storage setting.
            StorageMethod sm =
                CompilerProperties.getInstance().SYSTEM.getParallelRegionQueueStorageMethod(
                    sbConf,
                    moduleReference.getParallelDescriptor().getParallelRegionQueueStorageMethod()
                );
            this.queueGen = new StreamGen.QueueInitGen(itemGenCtxt, CG.literal(destStream), callOutputsExpr, fieldMapperDecl,
                sourceModule, CG.literal(sourceStream), sm);
        } else {
            this.queueGen = null;
        }
    }

    public void register(Expr destModule, IStmtContainer moduleBlock) {
        // A non-parallel destination needs no queue registration, so nothing is emitted.
        if (queueGen != null) {
            moduleBlock.add(queueGen.generateStreamRegisterExpr(destModule));
        }
    }

    public Expr create(Expr destModule, Expr sourceModule, Expr streamBlockRef, IStmtContainer streamBlock) {
        Expr target;
        if( queueGen != null ) {
            target = queueGen.generateStreamTargetExpr(destModule, sourceModule, streamBlockRef);
        }
        else {
            // Direct path: the target is obtained from the destination module itself with RAW
            // capture, and sourceModule and streamBlockRef play no part in building it.
            target = new MethodCall(
                destModule,
                "newStreamTarget",
                CG.literal(destStream),
                callOutputsExpr,
                fieldMapperDecl,
                CG.literal(CaptureTransformStrategy.RAW)
            );
        }

        // streamBlockRef must be assignable (a field or variable reference), otherwise this cast
        // throws ClassCastException during generation. Returning it lets callers use the stored
        // target as an expression.
        streamBlock.add(((IAssignable)streamBlockRef).assign(target));
        return streamBlockRef;
    }
}
