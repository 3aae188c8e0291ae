package au.com.bravitro.trademax.client.domain.types;

/**
 * The kinds of multi-factor authentication.
 */
public enum MFATypeProxy {
    TOTP
}
