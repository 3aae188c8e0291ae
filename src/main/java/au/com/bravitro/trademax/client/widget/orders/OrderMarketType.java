/*
 * Market groupings that OrderMarketTypeMapper assigns from an exchange market.
 */
package au.com.bravitro.trademax.client.widget.orders;

public enum OrderMarketType {

    DOMESTIC, INTERNATIONAL
}
