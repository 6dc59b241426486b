/*
 * Runtime side of an operator's hosting. Operator's final port methods (getInputSchema,
 * setOutputSchema, getRuntimeOutputSchema, sendOutput) and requireInputPortCount forward to it
 * once OperatorInternal.setCaretaker has installed it. It also gives the operator's path, storage
 * method and parallel root.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.util.Path;

/**
 * What an {@link com.melnodor.sb.operator.Operator} asks of the runtime that hosts it: its path,
 * its ports and their schemas, sending output, where its data is kept, the parallel region it
 * runs in.
 */
public interface OperatorCaretaker {

    /**
     * Read by Operator.requireInputPortCount to check the declared port count.
     */
    int getInputPortCount();

    /**
     * @return the schema of the input port: the typecheck schema before init, else the runtime one
     */
    Schema getInputSchema(int port);

    /** Sets the schema of the next output port; ports are set in order from 0. */
    Schema setOutputSchema(int port, Schema schema) throws TypecheckException;

    /**
     * @return the schema of tuples to send on the output port; only from init on
     */
    Schema getRuntimeOutputSchema(int port);

    void sendOutput(int port, Tuple tuple) throws StreamBaseException;

    Path getPath();

    /**
     * @return where the operator keeps its data
     */
    StorageMethod getDataStorageMethod();

    /**
     * @return the module at the root of the operator's parallel region
     */
    ParallelModule getParallelRoot();
}
