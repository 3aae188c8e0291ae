/*
 * Overlap states of an order line, which starts at NO_OVERLAP.
 */
package au.com.bravitro.trademax.client.marketdata.data;

public enum OverlapState {

    NO_OVERLAP, OVERLAP, PARTIAL_OVERLAP;
}
