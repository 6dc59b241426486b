/*
 * A StreamBaseException for failed conversions between client protocols, carrying a message and
 * optionally the cause it wraps.
 */
package com.melnodor.sb.proxy;

import com.melnodor.sb.StreamBaseException;

/**
 * Thrown when a request or response cannot be converted between the current
 * client protocol and an older one.
 */
public class ProtocolConversionException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public ProtocolConversionException(String message) {
        super(message);
    }

    public ProtocolConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
