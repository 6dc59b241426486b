package com.melnodor.sb.sbd;

import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.xmlrpc.AuthenticationException;

import java.net.InetAddress;
import java.util.List;

/**
 * Decides whether a caller may run a server command.
 */
public interface AuthService {
    /**
     * @param remoteAddress where the request comes from
     * @param username the caller's user name, null if none was given
     * @param password the caller's password, null if none was given
     * @param command the command asked for
     * @param additionalParams the parameters of the request
     * @return true if the caller may run the command
     */
    boolean hasPermission(InetAddress remoteAddress, String username, String password, XmlRpcCommands command,
            List<String> additionalParams) throws AuthenticationException;

    /** Forgets whatever was cached about callers. */
    void reset();

    /** Releases the service. */
    void close();

    /**
     * @return the URI clients are to use, given the server's own
     */
    StreamBaseURI rewriteURI(StreamBaseURI baseURI) throws URIException;
}
