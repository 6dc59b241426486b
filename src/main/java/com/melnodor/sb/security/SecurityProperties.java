/*
 * Reads the authentication realm name once, at construction, from the optional server section of a
 * configuration file, and keeps it until close clears it.
 */
package com.melnodor.sb.security;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Xml;

/**
 * The security settings of a server configuration, read from its
 * &lt;server&gt; section.
 */
public class SecurityProperties {

    private String authenticationRealmName;

    public SecurityProperties(ConfFile conf) throws StreamBaseException {
        // The section and the parameter are both optional; if either is missing, the realm name
        // stays null.
        ConfTag server = conf.getModuleTag(Xml.NOT_REQUIRED, SBDConf.Server.TAG);
        if (server != null)
            authenticationRealmName = server.getParameter(Xml.NOT_REQUIRED, SBDConf.Server.PARAM_AUTH_REALM_NAME);
    }

    /** The name of the realm that authenticates users, or null if none is configured. */
    public String getAuthenticationRealmName() {
        return authenticationRealmName;
    }

    /** Forgets the settings. */
    public void close() {
        // After close the getter returns null, the same as when no realm was configured.
        authenticationRealmName = null;
    }
}
