/*
 * The base button for one exchange market's connection status. It listens to the market's
 * connection property and swaps the on/off style classes. On each disconnect it posts an urgent
 * red ticker notice. Each update ends with the subclass hook connectionStatusChanged, and destroy
 * stops the repeats and detaches the listener.
 */
package au.com.bravitro.trademax.client.widget.status;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.events.TickerRequestEvent;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.ticker.TickerRequest;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;

import com.google.common.eventbus.EventBus;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

abstract class ExchangeMarketStatusWidget extends Button {

  protected final MarketData marketData;
  protected final ExchangeMarket exchangeMarket;
  private final EventBus eventBus;

  /**
   * Whether a disconnect repeats its notice, as given to the constructor.
   */
  private boolean showDisconnected;

  /**
   * Passes the constructor's showDisconnected flag, so a later disconnect repeats its notice only
   * when asked to.
   */
  private final ChangeListener<Boolean> emsListener = (arg0, oldValue, newValue) -> updateConnectionStatus(newValue, showDisconnected);

  /**
   * Repeats the disconnected notification while the market is disconnected.
   */
  protected final Timeline disconnectedNotificationTimeline;

  ExchangeMarketStatusWidget(final MarketData marketData, final EventBus eventBus, final ExchangeMarket exchangeMarket, final boolean showDisconnected, final TradeMaxWindow tradeMaxWindow, final WidgetContextFactory widgetContextFactory) {
    this.showDisconnected = showDisconnected;
    this.eventBus = eventBus;
    this.exchangeMarket = exchangeMarket;
    this.marketData = marketData;
    this.getStyleClass().addAll("marketStatusLabel");
    // Added before the initial update so later changes are caught; it is removed in destroy.
    marketData.getExchangeMarketConnectionStatus(exchangeMarket).addListener(emsListener);

    // The timeline is created stopped; updateConnectionStatus plays and stops it.
    disconnectedNotificationTimeline = new Timeline(new KeyFrame(Duration.seconds(30.0), actionEvent -> notifyNotConnected()));
    disconnectedNotificationTimeline.setCycleCount(Animation.INDEFINITE);

    // This runs the subclass hook before the subclass constructor has set its own fields.
    updateConnectionStatus(marketData.getExchangeMarketConnectionStatus(exchangeMarket).get(), showDisconnected);
  }

  void destroy() {
    if (disconnectedNotificationTimeline != null) {
      disconnectedNotificationTimeline.stop();
    }
    marketData.getExchangeMarketConnectionStatus(exchangeMarket).removeListener(emsListener);
  }

  /**
   * Called at the end of every updateConnectionStatus, including the one inside this constructor.
   */
  protected abstract void connectionStatusChanged();

  /**
   * The parameter, not the field, decides whether repeats play. A reconnect stops them either way.
   */
  protected void updateConnectionStatus(boolean marketConnected, boolean showDisconnected) {
    getStyleClass().removeAll("off", "on");
    if (marketConnected) {
      getStyleClass().add("on");
      disconnectedNotificationTimeline.stop();
    } else {
      getStyleClass().add("off");
      // One notice is posted immediately; the first repeat follows thirty seconds later.
      notifyNotConnected();
      if (showDisconnected) {
        disconnectedNotificationTimeline.play();
      }
    }
    connectionStatusChanged();
  }

  private void notifyNotConnected() {
    eventBus.post(new TickerRequestEvent(new StatusTickerRequest("Disconnected From " + exchangeMarket.getDisplayName())));
  }

  private static class StatusTickerRequest extends TickerRequest {

    private final String message;

    public StatusTickerRequest(final String message) {
      super(Priority.URGENT);
      this.message = message;
    }


    /**
     * Builds a fresh node on each call. Min and max set to Double.NEGATIVE_INFINITY, the value of
     * Region.USE_PREF_SIZE, pin the height to the preferred height.
     */
    @Override
    public Node getNode() {
      StackPane wrapper = new StackPane();
      wrapper.setPrefHeight(getMaxHeight());
      wrapper.setMaxHeight(Double.NEGATIVE_INFINITY);
      wrapper.setMinHeight(Double.NEGATIVE_INFINITY);
      final Label label = new Label();
      label.setText(message);
      label.getStyleClass().add("status-ticker-message");
      label.setTextFill(Color.RED);
      wrapper.getChildren().add(label);
      return wrapper;
    }

    /**
     * There is nothing to release when the ticker finishes.
     */
    @Override
    public void done() {
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final StatusTickerRequest that = (StatusTickerRequest) o;

      if (!message.equals(that.message)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return message.hashCode();
    }
  }

}
