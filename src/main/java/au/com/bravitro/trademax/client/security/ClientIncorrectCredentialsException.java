package au.com.bravitro.trademax.client.security;

import org.apache.shiro.authc.AuthenticationException;

/**
 * Exception thrown when a incorrect credentials are provided when attempting to authenticate.
 */
public class ClientIncorrectCredentialsException extends AuthenticationException {
    /**
     * The message is passed unchanged to Shiro's AuthenticationException.
     */
    public ClientIncorrectCredentialsException(String message) {
        super(message);
    }
}
