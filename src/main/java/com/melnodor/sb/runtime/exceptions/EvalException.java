/*
 * Run-time error that can carry context for an error stream. The code that catches it fills in the
 * context through setters after it is built. The tuple text, operator path and port start unset.
 * Type and action have getters that substitute defaults, so a reader always gets a usable value.
 */
package com.melnodor.sb.runtime.exceptions;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.util.Path;

/**
 * An error while evaluating an expression or processing a tuple at run time. It may carry the
 * tuple being processed (as text), the operator that failed and the input port the tuple came
 * in on, so that an error stream can report them.
 */
public class EvalException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    /**
     * Null until a handler records the tuple; never filled in by the constructors.
     */
    private String tupleString;
    private String operatorPath;
    /**
     * Ports count from 0, so -1 marks "no port recorded".
     */
    private int inputPort = -1;
    /**
     * Null means unset; getType then reports the eval-error type.
     */
    private String type;
    /**
     * Null means unset; getActionOrDefault then reports "continue".
     */
    private String action;

    public EvalException(String message) {
        super(message);
    }

    public EvalException(Throwable cause) {
        super(cause);
    }

    public EvalException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return the text of the tuple being processed when the error happened, or null
     */
    public String getTupleString() {
        return tupleString;
    }

    public void setTupleString(String tupleString) {
        this.tupleString = tupleString;
    }

    /**
     * @return the path of the operator in error, or null
     */
    public String getOperatorPath() {
        return operatorPath;
    }

    public void setOperatorPath(String operatorPath) {
        this.operatorPath = operatorPath;
    }

    public void setOperatorPath(Path operatorPath) {
        // Stores the path's text form, so both setters leave the same kind of value; a null path
        // clears the field instead of failing.
        this.operatorPath = operatorPath == null ? null : operatorPath.toString();
    }

    /**
     * @return the input port the tuple came in on, or -1
     */
    public int getInputPort() {
        return inputPort;
    }

    public void setInputPort(int inputPort) {
        this.inputPort = inputPort;
    }

    /**
     * @return the kind of error (as set, else "eval-error") for the error tuple, a name Errors.getType knows
     */
    public String getType() {
        // Falls back to the text of Errors.Type.EVAL_ERROR, so a caller never gets null.
        return type != null ? type : Errors.Type.EVAL_ERROR.toString();
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return what was done about the error (as set, else "continue": the flow goes on)
     */
    public String getActionOrDefault() {
        // No setAction call leaves the action null, which reads as "continue".
        return action == null ? "continue" : action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
