/*
 * Two instrument filters: options only, or all but options.
 */
package au.com.bravitro.trademax.client.widget.orders;

public enum InstrumentTypeFilterType {

    OPTIONS_ONLY, EXCLUDE_OPTIONS;
}
