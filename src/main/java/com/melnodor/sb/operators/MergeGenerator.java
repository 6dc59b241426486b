/*
 * Builds one input method per port that copies the tuple, computes its group key and order value,
 * and hands them to a MergeBuffer sized by the input count. The buffer returns the tuples that may
 * now be passed on, and each one goes to the single output in list order, so tuples leave only
 * when the buffer releases them.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operators.runtime.MergeBuffer;
import com.melnodor.sb.typecheck.MergeTypecheckInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Generates a merge operator: each input tuple goes, with its group and its value of the order
 * field, to a {@link MergeBuffer}, and the tuples it gives back are passed on in order.
 */
public class MergeGenerator extends HeldTuplesGenerator {

    @Override
    protected void generateForwards() {
        MergeTypecheckInfo ti = (MergeTypecheckInfo) getTypecheckInfo();
        Expr held = addHeld(MergeBuffer.class, new New(MergeBuffer.class, CG.literal(getInputCount())));
        int[] groupFields = ti.getGroupFields();
        for (int port = 0; port < getInputCount(); port++) {
            GenerationContext genCtxt = newGenerationContext(INPUT(port));
            VarDecl tuple = copyInput(genCtxt, port);
            // With no group fields, the buffer gets null as the group.
            Expr group = CG.Null;
            if (groupFields.length > 0) {
                Expr[] values = new Expr[groupFields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = fieldObject(genCtxt, port, groupFields[i]);
                }
                // The group is a list of the group fields' values in field order, so equal values
                // give equal lists under List equality.
                group = new StaticMethodCall(Arrays.class, "asList", new NewArray(Object[].class, values));
            }
            // add returns the tuples released by this arrival; an empty list sends nothing.
            VarDecl out = new VarDecl(List.class, null, held.call("add", CG.literal(port), group,
                    fieldObject(genCtxt, port, ti.getOrderField()), tuple)).addTo(genCtxt);
            GenerationContext each = genCtxt.startForCounter(CG.literal(0), out.call("size"));
            DataClassGen dc = dataClass(port);
            // Each released tuple is cast to the arriving port's data class before output.
            VarDecl next = dc.cast(each, out.call("get", each.getForCounter()));
            callOutputs(each, OUTPUT(0), dc.asMethodArgument(next));
        }
    }
}
