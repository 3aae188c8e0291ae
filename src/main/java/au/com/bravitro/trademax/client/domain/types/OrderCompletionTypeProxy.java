package au.com.bravitro.trademax.client.domain.types;

/**
 * How a closed order came to be closed.
 */
public enum OrderCompletionTypeProxy {
    FILLED, CANCELLED, EXPIRED, REJECTED, BACK_OFFICE
}
