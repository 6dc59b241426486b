/*
 * Gathers what a Java operator's info needs from the context and the parameters: the tuple item of
 * each input port, the leftover parameters as properties, and the cluster and partition settings.
 * It hands all of these, together with the error sink, to JavaTypecheckInfo.createTypecheckInfo,
 * which does the actual checking and builds the result.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks a Java operator: its class is loaded and given its properties, and it declares its
 * ports and output schemas itself.
 */
@TypeChecker(JavaParamsIr.TYPE)
public class JavaOperatorTypechecker extends OpTypechecker {

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        JavaParamsIr params = (JavaParamsIr) ctxt.getOperatorIr().getOpParams();
        // One tuple item per input port, indexed by port number.
        TupleItem[] inputs = new TupleItem[ctxt.getInputCount()];
        for (int i = 0; i < inputs.length; ++i) {
            inputs[i] = ctxt.getInputTupleItem(i);
        }
        // A LinkedHashMap keeps the properties in the order the parameters give them. Each key and
        // value is wrapped with the parameters' location so that errors can point at them.
        Map<LocatedString, LocatedString> properties = new LinkedHashMap<LocatedString, LocatedString>();
        for (Map.Entry<String, String> e : params.remainder().entrySet()) {
            properties.put(LocatedString.wrap(e.getKey(), params), LocatedString.wrap(e.getValue(), params));
        }
        // Null partitions stay null. Otherwise the text is trimmed and split at commas along with
        // any spaces around them, so " a , b " gives ["a", "b"].
        String partitions = params.activePartitions().get();
        return JavaTypecheckInfo.createTypecheckInfo(ctxt.getName(), ctxt.newExprContext(), ctxt.getApp(), inputs,
                params.javaClass().getLocated(), params.startWithApp().getLocated(), params.clusterAware().get(),
                params.quorumLost().get(), params.activeZone().get(), params.activeNodes().get(),
                partitions == null ? null : partitions.trim().split("\\s*,\\s*"), StorageMethod.NONE, StorageMethod.HEAP,
                properties, null, getErrors());
    }
}
