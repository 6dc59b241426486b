package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Path;

/**
 * An error while evaluating an expression or processing a tuple at run time. It may carry the
 * tuple being processed (as text), the operator that failed and the input port the tuple came
 * in on, so that an error stream can report them.
 */
public class EvalException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    private String tupleString;
    private String operatorPath;
    private int inputPort = -1;

    public EvalException(String message) {
        super(message);
    }

    public EvalException(Throwable cause) {
        super(cause);
    }

    public EvalException(String message, Throwable cause) {
        super(message, cause);
    }

    /** @return the text of the tuple being processed when the error happened, or null */
    public String getTupleString() {
        return tupleString;
    }

    public void setTupleString(String tupleString) {
        this.tupleString = tupleString;
    }

    /** @return the path of the operator in error, or null */
    public String getOperatorPath() {
        return operatorPath;
    }

    public void setOperatorPath(String operatorPath) {
        this.operatorPath = operatorPath;
    }

    public void setOperatorPath(Path operatorPath) {
        this.operatorPath = operatorPath == null ? null : operatorPath.toString();
    }

    /** @return the input port the tuple came in on, or -1 */
    public int getInputPort() {
        return inputPort;
    }

    public void setInputPort(int inputPort) {
        this.inputPort = inputPort;
    }
}
