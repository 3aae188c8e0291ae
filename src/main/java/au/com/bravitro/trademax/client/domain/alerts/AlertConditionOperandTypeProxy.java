package au.com.bravitro.trademax.client.domain.alerts;

/**
 * How the conditions of an alert combine.
 */
public enum AlertConditionOperandTypeProxy {
    AND, OR
}
