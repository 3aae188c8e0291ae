package au.com.bravitro.trademax.client.security;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;

/**
 * Matcher whose check passes for any token and info, including null ones.
 */
public class ClientCredentialsMatcher implements CredentialsMatcher {

    @Override
    public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
        // Credentials are not checked here; every token is accepted
        return true;
    }
}
