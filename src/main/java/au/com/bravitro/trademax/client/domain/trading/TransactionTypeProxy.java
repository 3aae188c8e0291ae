package au.com.bravitro.trademax.client.domain.trading;

/**
 * Whether a combination order pays (debit) or receives (credit) its net price.
 */
public enum TransactionTypeProxy {
    CREDIT, DEBIT
}
