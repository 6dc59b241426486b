/*
 * Checks a sequence operator's ports and its field-name parameter. When they pass, it builds the
 * typecheck info from every input schema, the field name located at the parameters, and heap
 * storage; any failed check ends the typecheck with null.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.typecheck.SequenceTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a sequence operator: each tuple of each input goes out on the output of the same
 * port with a long field added, named by the field-name parameter, that numbers the tuples of all
 * inputs. A box of a type with no parameters of its own keeps them as properties.
 */
@TypeChecker("sequence")
public class SequenceTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        JavaParamsIr params = (JavaParamsIr) ctxt.getOperatorIr().getOpParams();
        String field = params.remainder().get("field-name");
        // The checks are joined with short-circuit ||, so only the first failing one is reported;
        // requireOutputs asks for exactly as many outputs as there are inputs.
        if (!errorIfTrue(ctxt.getInputCount() == 0, this, "A sequence operator needs an input")
                || !requireOutputs(ctxt.getInputCount())
                || !errorIfTrue(Util.isEmpty(field), this, "A sequence operator needs a field-name")) {
            return null;
        }
        return new SequenceTypecheckInfo(Arrays.asList(getInputSchemas()), LocatedString.wrap(field, params),
                StorageMethod.HEAP);
    }
}
