package au.com.bravitro.trademax.client.domain.alerts;

/**
 * How an alert condition compares its value with the trigger value.
 */
public enum AlertConditionOperatorTypeProxy {
    NO_OP, GREATER_THAN_VALUE, LESS_THAN_VALUE, PERCENTAGE_INCREASE, PERCENTAGE_DECREASE
}
