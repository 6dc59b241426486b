/*
 * Defines the per-tuple callback used by SimplePassthroughOperator, plus a default that copies
 * each incoming tuple into a fresh output-port-0 tuple and sends it on.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

public interface ITupleOperatorProcessor {
    void process(Operator operator, int inputPort, Tuple tuple) throws StreamBaseException;

    ITupleOperatorProcessor DEFAULT_PROCESSOR = (operator, inputPort, tuple) -> {
        Schema schema = operator.getRuntimeOutputSchema(0);
        assert schema != null : operator + " null runtime input schema for " + "port " + 0;
        Tuple result = schema.createTuple();
        // The field count comes from the output schema, so the input tuple needs at least that
        // many fields, read by position.
        for (int i = 0; i < result.getSchema().getFieldCount(); ++i) {
            result.setField(i, tuple.getField(i));
        }
        operator.sendOutput(0, result);
    };
}
