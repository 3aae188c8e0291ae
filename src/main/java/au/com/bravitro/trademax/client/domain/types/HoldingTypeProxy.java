package au.com.bravitro.trademax.client.domain.types;

/**
 * The holding kinds a holdings scan covers.
 */
public enum HoldingTypeProxy {
    ISSUER_SPONSORED, BROKER_SPONSORED
}
