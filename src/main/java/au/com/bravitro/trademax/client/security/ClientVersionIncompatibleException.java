/*
 * Shiro AuthenticationException subtype carrying only a message, so this login failure can be told
 * apart by its type.
 */
package au.com.bravitro.trademax.client.security;

import org.apache.shiro.authc.AuthenticationException;

public class ClientVersionIncompatibleException extends AuthenticationException {
    public ClientVersionIncompatibleException(String message) {
        super(message);
    }
}
