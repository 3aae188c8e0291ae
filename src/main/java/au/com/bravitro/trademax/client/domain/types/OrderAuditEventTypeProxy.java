package au.com.bravitro.trademax.client.domain.types;

/**
 * What an order audit event records.
 */
public enum OrderAuditEventTypeProxy {
    ORDER, ORDER_INSTRUCTION
}
