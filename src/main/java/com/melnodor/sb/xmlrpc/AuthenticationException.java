/*
 * Exception for a refused XML-RPC call. Its message names the user and the description of the
 * handler's method, and the user is kept for callers to read.
 */
package com.melnodor.sb.xmlrpc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

/**
 * Thrown when a caller may not run an XML-RPC method: the credentials were not
 * accepted or the user lacks the permission.
 */
public class AuthenticationException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    private final String user;

    public AuthenticationException(XmlRpcManager.XmlRpcHandler handler, String user) {
        // A null handler, or a handler without a method, gives an empty description instead of a
        // NullPointerException.
        super(Msg.format("User {0} is not authorized to run {1}", user,
                         handler == null || handler.getMethod() == null ? "" : handler.getMethod().getDescription()));
        this.user = user;
    }

    /** The user that was refused. */
    public String getUser() {
        return user;
    }
}
