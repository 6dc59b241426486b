package com.melnodor.sb.operator.internal;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.TypecheckException;

/**
 * What an {@link com.melnodor.sb.operator.Operator} asks of the runtime that hosts it: its ports,
 * their schemas, and sending output.
 */
public interface OperatorCaretaker {

    int getInputPortCount();

    /** @return the schema of the input port: the typecheck schema before init, else the runtime one */
    Schema getInputSchema(int port);

    /** Sets the schema of the next output port; ports are set in order from 0. */
    Schema setOutputSchema(int port, Schema schema) throws TypecheckException;

    /** @return the schema of tuples to send on the output port; only from init on */
    Schema getRuntimeOutputSchema(int port);

    void sendOutput(int port, Tuple tuple) throws StreamBaseException;
}
