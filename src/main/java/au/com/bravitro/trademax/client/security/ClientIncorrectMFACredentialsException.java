package au.com.bravitro.trademax.client.security;

import org.apache.shiro.authc.AuthenticationException;

/**
 * Exception thrown when an incorrect MFA code is provided by the user.
 */
public class ClientIncorrectMFACredentialsException extends AuthenticationException {
    /**
     * Separate type lets a catch tell a wrong MFA code from a wrong password.
     */
    public ClientIncorrectMFACredentialsException(String message) {
        super(message);
    }
}
