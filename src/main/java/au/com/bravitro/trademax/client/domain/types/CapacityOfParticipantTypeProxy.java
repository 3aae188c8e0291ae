package au.com.bravitro.trademax.client.domain.types;

/**
 * The capacity in which a participant acts for an order.
 */
public enum CapacityOfParticipantTypeProxy {
    AGENCY, PRINCIPAL, MIXED
}
