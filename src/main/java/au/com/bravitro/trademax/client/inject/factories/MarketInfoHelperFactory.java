/*
 * Produces a MarketInfoHelper bound to the MarketInfoWidget given as its parent.
 */
package au.com.bravitro.trademax.client.inject.factories;

import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoHelper;
import au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo.MarketInfoWidget;

public interface MarketInfoHelperFactory {
	MarketInfoHelper getMarketInfoHelper(MarketInfoWidget widgetParent);
}
