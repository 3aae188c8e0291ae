package au.com.bravitro.trademax.client.domain.types;

/**
 * The outcome of vetting an order instruction.
 */
public enum VettingResultTypeProxy {
    OK, WARNING, OPERATOR, AUTHORISE, ERROR, FATAL
}
