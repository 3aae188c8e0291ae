/*
 * Supplies a TradeMaxWindow through a single no-argument method.
 */
package au.com.bravitro.trademax.client.inject.factories;

import au.com.bravitro.trademax.client.TradeMaxWindow;

public interface WindowFactory {

    TradeMaxWindow getTradeMaxWindow();
}
