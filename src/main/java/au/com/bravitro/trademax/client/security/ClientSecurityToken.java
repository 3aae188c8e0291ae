/*
 * Shiro username and password token that also carries a multi-factor verification code. A realm
 * can read that code through getMfaVerificationCode.
 */
package au.com.bravitro.trademax.client.security;

import org.apache.shiro.authc.UsernamePasswordToken;

public class ClientSecurityToken extends UsernamePasswordToken {

    private final String mfaVerificationCode;

    public ClientSecurityToken(String username, String password, String mfaVerificationCode) {
        super(username, password);
        this.mfaVerificationCode = mfaVerificationCode;
    }

    public String getMfaVerificationCode() {
        return mfaVerificationCode;
    }
}
