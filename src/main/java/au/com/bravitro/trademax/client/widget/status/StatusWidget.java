/*
 * A horizontal bar of two connection status buttons, one for ASX and one for CXA, centred and
 * spaced four pixels apart. The ASX button is told to repeat disconnect notices. The CXA button
 * repeats them only when the app context enables its market data. The owner must call destroy so
 * that both buttons stop their timelines and detach their listeners.
 */
package au.com.bravitro.trademax.client.widget.status;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

public class StatusWidget extends HBox {

  private final ExchangeMarketStatusWidget asxStatusWidget;
  private final ExchangeMarketStatusWidget chixStatusWidget;

  @Inject
  public StatusWidget(final MarketData marketData, final EventBus eventBus, final AppContext appContext, @Assisted final TradeMaxWindow tradeMaxWindow, @Assisted final WidgetContextFactory widgetContextFactory) {
    getStyleClass().add("statusWidget");
    asxStatusWidget = new ASXStatusWidget(marketData, eventBus, ExchangeMarket.ASX, true, tradeMaxWindow, widgetContextFactory);
    chixStatusWidget = new CXAStatusWidget(marketData, eventBus, ExchangeMarket.CXA, appContext.isChixMarketDataEnabled(), tradeMaxWindow, widgetContextFactory);
    setSpacing(4);
    setAlignment(Pos.CENTER);
    getChildren().addAll(asxStatusWidget, chixStatusWidget);
  }

  public void destroy() {
    // Each child is torn down separately, because neither is destroyed just by leaving the scene.
    asxStatusWidget.destroy();
    chixStatusWidget.destroy();
  }
}
