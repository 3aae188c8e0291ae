/*
 * Wires Apache Shiro for the client: the security manager, realm and credentials matcher
 * interfaces each map to a client class with one shared instance, and a provider method builds the
 * session manager.
 */
package au.com.bravitro.trademax.client.inject;

import au.com.bravitro.trademax.client.security.ClientCredentialsMatcher;
import au.com.bravitro.trademax.client.security.ClientSecurityManager;
import au.com.bravitro.trademax.client.security.ClientSecurityRealm;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.mgt.AuthorizingSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.session.mgt.SessionManager;

public class SecurityModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(AuthorizingSecurityManager.class).to(ClientSecurityManager.class).in(Singleton.class);
		bind(Realm.class).to(ClientSecurityRealm.class).in(Singleton.class);
		bind(CredentialsMatcher.class).to(ClientCredentialsMatcher.class).in(Singleton.class);

	}
	
	/**
	 * No scope is given here, so each injection of SessionManager gets a fresh
	 * DefaultSessionManager.
	 */
	@Provides
	public SessionManager sessionManager() {
		DefaultSessionManager s = new DefaultSessionManager();
		// In Shiro a negative global timeout means sessions never expire.
		s.setGlobalSessionTimeout(-1);
		return s;
		
	}
}
