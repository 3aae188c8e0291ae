/*
 * Shiro security manager built by Guice from one injected realm. Its session manager is swapped
 * for the injected one straight after construction.
 */
package au.com.bravitro.trademax.client.security;

import com.google.inject.Inject;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.SessionManager;

public class ClientSecurityManager extends DefaultSecurityManager {

    @Inject
    public ClientSecurityManager(Realm realm, SessionManager sessionManager) {
        super(realm);
        setSessionManager(sessionManager);
    }
}
