/*
 * Lists the four actions a settlement row can request when its details are opened.
 */
package au.com.bravitro.trademax.client.widget.broker.settlement;

public enum ActionType {
    CHARGES, SETTLEMENT, ALLOCATION, EDIT_SCRIP
}
