package au.com.bravitro.trademax.client.domain.types;

/**
 * What a double click on an order does for an operator.
 */
public enum OperatorDoubleClickActionType {
    SUBMIT, ACCEPT, ACCEPT_AND_WORK_THEN_SUBMIT
}
