/*
 * Lists the four modes a conditional order pad can be opened in.
 */
package au.com.bravitro.trademax.client.widget.conditional.orderpad;

public enum ConditionalOrderPadMode {
    NEW,
    CLONE,
    REPLACE,
    CANCEL
}
