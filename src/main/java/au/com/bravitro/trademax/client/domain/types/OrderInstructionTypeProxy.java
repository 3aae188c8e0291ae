package au.com.bravitro.trademax.client.domain.types;

/**
 * What an order instruction asks for.
 */
public enum OrderInstructionTypeProxy {
    CREATE, AMEND, CANCEL
}
