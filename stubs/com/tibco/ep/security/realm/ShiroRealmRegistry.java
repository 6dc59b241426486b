// Stand-in for the host platform's com.tibco.ep.security.realm.ShiroRealmRegistry (not served by any registry).
package com.tibco.ep.security.realm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.realm.AuthorizingRealm;

/**
 * The authentication realms the node's security configuration defines, by name. A local node
 * without security configuration has none.
 */
public final class ShiroRealmRegistry {
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    private final Map<String, AuthorizingRealm> realms = new ConcurrentHashMap<>();

    private ShiroRealmRegistry() {
    }

    public static ShiroRealmRegistry getInstance() {
        return INSTANCE;
    }

    /** @return the realm of that name, or null */
    public AuthorizingRealm getRealm(String name) {
        return realms.get(name);
    }
}
