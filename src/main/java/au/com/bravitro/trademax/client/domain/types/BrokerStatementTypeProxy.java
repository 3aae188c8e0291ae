package au.com.bravitro.trademax.client.domain.types;

/**
 * The kinds of broker statement.
 */
public enum BrokerStatementTypeProxy {
    CLIENT, PORTFOLIO, SPONSORED
}
