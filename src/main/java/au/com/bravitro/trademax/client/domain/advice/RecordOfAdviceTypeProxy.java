package au.com.bravitro.trademax.client.domain.advice;

/**
 * Whether a record of advice stands alone or came with an order.
 */
public enum RecordOfAdviceTypeProxy {
    ADVICE_ONLY, ORDER
}
