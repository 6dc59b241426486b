/*
 * Implements the server's AuthService on top of an Apache Shiro AuthorizingRealm, looked up by
 * name from the security configuration when the object is built. hasPermission first authenticates
 * the username and password against that realm. It then turns the command's action text into a
 * Shiro permission string and asks the realm whether that user holds it. Nothing is cached, so
 * reset, close and URI rewriting do no work, and each check goes straight to the realm.
 */
package com.melnodor.sb.security;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.AuthService;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.xmlrpc.AuthenticationException;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.net.InetAddress;
import java.util.List;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * Shiro (as directed by the Security module) is in control of authorization.
 */
public class SecurityAuthService implements AuthService {

    /**
     * Resolved once in the constructor and shared by every hasPermission call.
     */
    private final AuthorizingRealm authorizingRealm;

    /**
     * Create a <code>SecurityAuthService</code> bound to the configured authentication realm.
     * 
     * @throws StreamBaseException if the configured realm does not exist
     */
    public SecurityAuthService(ConfFile conf) throws StreamBaseException {
        // Asserts run only when assertions are enabled; otherwise a null conf fails inside
        // SecurityProperties.
        assert conf != null : "required parameter \"conf\" is null";

        // The properties are closed in the finally block, so they are released even when the realm
        // lookup throws.
        SecurityProperties secProps = new SecurityProperties(conf);
        try {
            assert secProps.getAuthenticationRealmName() != null : "authentication requested with null authentication realm name";
            authorizingRealm = ShiroRealmRegistry.getInstance().getRealm(secProps.getAuthenticationRealmName());
            // A null lookup means no realm is registered under the configured name; construction
            // fails here rather than on the first permission check.
            if (authorizingRealm == null) {
                throw new StreamBaseException("internal error: authentication realm \"" + secProps.getAuthenticationRealmName() + "\" does not exist");
            }
        } finally {
            secProps.close();
        }

        // Logged only after a realm was found.
        Msg.notice("Enhanced Authentication is enabled");
    }

    @Override
    public boolean hasPermission(InetAddress remoteAddress, String username, String password, XmlRpcCommands command, List<String> additionalParams) throws AuthenticationException {
        assert remoteAddress != null : "required parameter \"remoteAddress\" is null";
        assert username != null : "required parameter \"username\" is null";
        assert command != null : "required parameter \"command\" is null";

        // Test that we can authenticate
        try {
            // The remote host address goes into the token as its host, and a null password is
            // passed as a null char array. A Shiro AuthenticationException from this or later
            // realm calls is caught below and reported as false, so bad credentials never surface
            // as an exception.
            AuthenticationInfo ai = authorizingRealm.getAuthenticationInfo(
                    new UsernamePasswordToken(username,
                            password == null ? null : password.toCharArray(),
                            remoteAddress.getHostAddress()));
            // A null info object means the realm did not authenticate the user.
            if (ai == null) {
                // realm considers us unauthenticated
                return false;
            }

            // Test if we have authorization
            String sbAction = command.action.rewrite(additionalParams);
            // Only the first space becomes a colon. Example: "enqueue in1" gives "enqueue:in1",
            // while "a b c" gives "a:b c"; text with no space is used as it is.
            int idx = sbAction.indexOf(' ');
            String shiroPermission;
            if (idx != -1) {
                shiroPermission = sbAction.substring(0, idx) + ":" + sbAction.substring(idx + 1);
            } else {
                shiroPermission = sbAction;
            }
            // A principal collection is built from the username and the realm's name on every
            // call, so no subject or session is kept between checks.
            return authorizingRealm.isPermitted(
                    new SimplePrincipalCollection(username, authorizingRealm.getName()),
                    shiroPermission);
        } catch (org.apache.shiro.authc.AuthenticationException e) {
            // treat like a failed authentication
            return false;
        }
    }

    @Override
    public void reset() {
        // do nothing, nothing cached here
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public StreamBaseURI rewriteURI(StreamBaseURI baseURI) throws URIException {
        // do nothing, all handled in hasPermission()
        return baseURI;
    }

}
