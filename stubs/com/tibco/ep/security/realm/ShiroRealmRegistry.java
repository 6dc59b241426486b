// Stand-in for the host platform's com.tibco.ep.security.realm.ShiroRealmRegistry (not served by any registry).
package com.tibco.ep.security.realm;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.io.ResourceUtils;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;

/**
 * The authentication realms the node's security configuration defines, by name. Here they are
 * the realms of the process's Shiro security manager ({@link SecurityUtils#setSecurityManager});
 * in a process that sets none, the realms of Shiro's default configuration {@value #CONFIG}
 * (its [main] section names them), if there is one.
 */
public final class ShiroRealmRegistry {
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    static final String CONFIG = "classpath:shiro.ini";

    /** The security manager built from {@link #CONFIG}, once; null if there is no such resource. */
    private SecurityManager configured;
    private boolean configLoaded;

    private ShiroRealmRegistry() {
    }

    public static ShiroRealmRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @return the realm of that name, or null
     */
    public AuthorizingRealm getRealm(String name) {
        SecurityManager sm;
        try {
            sm = SecurityUtils.getSecurityManager();
        } catch (UnavailableSecurityManagerException e) {
            sm = configuredSecurityManager();
        }
        if (sm instanceof RealmSecurityManager && ((RealmSecurityManager) sm).getRealms() != null) {
            for (Realm r : ((RealmSecurityManager) sm).getRealms()) {
                if (r instanceof AuthorizingRealm && r.getName().equals(name)) {
                    return (AuthorizingRealm) r;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private synchronized SecurityManager configuredSecurityManager() {
        if (!configLoaded) {
            configLoaded = true;
            if (ResourceUtils.resourceExists(CONFIG)) {
                configured = new IniSecurityManagerFactory(CONFIG).getInstance();
            }
        }
        return configured;
    }
}
