/*
 * Raised by StreamBaseURI when its text cannot be made into a server address.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

/**
 * A server URI that is malformed or cannot be used.
 */
public class URIException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public URIException(String message) {
        super(message);
    }
}
