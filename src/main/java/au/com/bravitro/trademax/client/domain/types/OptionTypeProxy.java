package au.com.bravitro.trademax.client.domain.types;

/**
 * Call or put.
 */
public enum OptionTypeProxy {
    CALL, PUT
}
