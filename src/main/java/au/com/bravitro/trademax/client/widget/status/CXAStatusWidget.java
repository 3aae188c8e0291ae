/*
 * A status button that shows only the market's display name with a disabled-button style and never
 * reads trading states. The base class still toggles on/off classes and posts disconnect notices.
 * The empty hook keeps those connection changes from triggering anything further here.
 */
package au.com.bravitro.trademax.client.widget.status;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;

import com.google.common.eventbus.EventBus;

public class CXAStatusWidget extends ExchangeMarketStatusWidget {

  public CXAStatusWidget(final MarketData marketData, final EventBus eventBus, final ExchangeMarket exchangeMarket, final boolean showDisconnected, final TradeMaxWindow tradeMaxWindow, final WidgetContextFactory widgetContextFactory) {
    super(marketData, eventBus, exchangeMarket, showDisconnected, tradeMaxWindow, widgetContextFactory);

    getStyleClass().add("disabledButton");

    setText(exchangeMarket.getDisplayName());
  }

  @Override
  protected void connectionStatusChanged() {
    // no reaction
  }


}
