package au.com.bravitro.trademax.client.domain.types;

/**
 * The status of a vetting message on an order instruction.
 */
public enum OrderInstructionMessageStatusProxy {
    NEW, ACCEPTED, REJECTED
}
