// Stand-in for the host platform's com.tibco.ep.security.realm.ShiroRealmRegistry (not served by any registry).
package com.tibco.ep.security.realm;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.Realm;

/**
 * The authentication realms the node's security configuration defines, by name. Here they are
 * the realms of the process's Shiro security manager ({@link SecurityUtils#setSecurityManager});
 * a process that sets none has none.
 */
public final class ShiroRealmRegistry {
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    private ShiroRealmRegistry() {
    }

    public static ShiroRealmRegistry getInstance() {
        return INSTANCE;
    }

    /** @return the realm of that name, or null */
    public AuthorizingRealm getRealm(String name) {
        SecurityManager sm;
        try {
            sm = SecurityUtils.getSecurityManager();
        } catch (UnavailableSecurityManagerException e) {
            return null;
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
}
