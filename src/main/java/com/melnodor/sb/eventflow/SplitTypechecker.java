/*
 * Checks that a split operator has one input and that its output-count parameter matches the
 * number of its output ports, then gives every output the schema of input 0.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.parameters.SplitParamsIr;
import com.melnodor.sb.typecheck.SplitTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a split operator: each tuple of its one input goes to each of its output-count
 * output ports, in port order. Every output has the schema of the input.
 */
@TypeChecker(SplitParamsIr.TYPE)
public class SplitTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        SplitParamsIr params = (SplitParamsIr) ctxt.getOperatorIr().getOpParams();
        String count = params.outputCount().get();
        // The count text is trimmed and compared as text with the port count: with 3 outputs, " 3
        // " fits, but "03" or a missing value does not.
        boolean countFits = count != null && count.trim().equals(Integer.toString(ctxt.getOutputCount()));
        // The non-short-circuit | runs both checks, so a wrong input count and a wrong output
        // count are both reported.
        if (!requireInputs(1) | !errorIfTrue(!countFits, params.outputCount().getLocated(),
                Messages.getString("App.Operator.OutputPortCount"), ctxt.getName(), ctxt.getType(), count,
                ctxt.getOutputCount())) {
            return null;
        }
        Schema[] outputSchemas = new Schema[ctxt.getOutputCount()];
        // Every slot refers to the same input Schema object.
        Arrays.fill(outputSchemas, ctxt.getInputSchema(INPUT(0)));
        return new SplitTypecheckInfo(outputSchemas);
    }
}
