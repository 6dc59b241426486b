/*
 * Checked StreamBaseException whose constructor takes the message first, then passes the location
 * first to the superclass.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedItem;

/**
 * A parameter reference or value that cannot be interpreted, such as a reference to a parameter
 * that is not defined.
 */
public class ParameterInterpretationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public ParameterInterpretationException(String message, LocatedItem location) {
        super(location, message);
    }
}
