/*
 * Four auction choices for a VWAP order: open, close, all or none.
 */
package au.com.bravitro.trademax.client.widget.orderpad.params.instinet;

public enum InstinetVwapAuctionType {
  OPEN, CLOSE, ALL, NONE;
}
