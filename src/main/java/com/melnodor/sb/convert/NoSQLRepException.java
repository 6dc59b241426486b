/*
 * Signals that an operator has no StreamSQL form; the message names the operator or is given
 * directly.
 */
package com.melnodor.sb.convert;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Msg;

/**
 * Thrown when an operator has no StreamSQL form.
 */
public class NoSQLRepException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public NoSQLRepException(Operator operator) {
        // The message is built with Msg.format, with the operator's name filling the single
        // placeholder.
        super(operator, Msg.format("Operator {0} cannot be represented in StreamSQL", operator.getName()));
    }

    public NoSQLRepException(String message) {
        super(message);
    }
}
