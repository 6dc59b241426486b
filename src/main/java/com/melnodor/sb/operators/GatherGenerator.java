/*
 * Generates the gather operator's code in a fixed order. A held GatherBuffer shared by all ports
 * comes first, then the emit step, then the timer when timer mode is on. Last comes one input
 * handler per port, which passes the port, key, copied tuple and time to the buffer.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operators.runtime.GatherBuffer;
import com.melnodor.sb.typecheck.GatherTypecheckInfo;

/**
 * Generates a gather operator: each input tuple goes, under its key, to a {@link GatherBuffer},
 * and the gatherings it gives back are emitted; with a timeout on a timestamp field, a timer ends
 * the gatherings whose time passed.
 */
public class GatherGenerator extends HeldTuplesGenerator {

    @Override
    protected void generateForwards() {
        GatherTypecheckInfo ti = (GatherTypecheckInfo) getTypecheckInfo();
        // The buffer is sized by the input count and takes its timeout from the typecheck info.
        Expr held = addHeld(GatherBuffer.class,
                new New(GatherBuffer.class, CG.literal(getInputCount()), CG.literal(ti.getTimeout())));
        generateEmit(ti.getTargets(), null);
        if (ti.isOnTimer()) {
            generateTimer();
        }
        for (int port = 0; port < getInputCount(); port++) {
            GenerationContext genCtxt = newGenerationContext(INPUT(port));
            VarDecl tuple = copyInput(genCtxt, port);
            // A negative time field index means this port has no timestamp, so null is passed as
            // the time.
            Expr time = ti.getTimeField(port) < 0 ? CG.Null : fieldObject(genCtxt, port, ti.getTimeField(port));
            genCtxt.add(emit(held.call("add", CG.literal(port), fieldObject(genCtxt, port, ti.getKeyField(port)),
                    tuple, time)));
            // In timer mode, every input arms the timer after its add.
            if (ti.isOnTimer()) {
                genCtxt.add(armTimer());
            }
        }
    }
}
