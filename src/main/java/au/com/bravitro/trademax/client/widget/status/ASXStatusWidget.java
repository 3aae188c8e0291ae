/*
 * A status button for an exchange market that colours itself and shows a summary trading state.
 * The state is taken from every market whose name starts with the equity market group prefix. It
 * listens to each such market's trading state, and to the markets map through a weak wrapper, so
 * markets added or removed later gain or lose that listener. Any change reruns
 * updateIndicativeMarketStatus. While disconnected, only the display name is shown.
 */
package au.com.bravitro.trademax.client.widget.status;

import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.desktop.Desktop;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Market;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetContextFactory;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.WeakMapChangeListener;
import javafx.geometry.Insets;

public class ASXStatusWidget extends ExchangeMarketStatusWidget {

	private static final String EQUITY_MARKET_GROUP = "EQUITY MARKET GROUP";

	private static final String COLOUR_GREEN = "green";
	private static final String COLOUR_AMBER = "amber";
	private static final String COLOUR_GREY = "grey";
	/**
	 * Grey is chosen only when both the lowest- and highest-numbered states fall in this set.
	 */
	private static final ASXMarketState[] GREY_MARKET_STATES = {
			ASXMarketState.CLOSE,
			ASXMarketState.SYSTEM_MAINTENANCE
	};
	/**
	 * If the highest-numbered known state is in this set, the button turns amber whatever the
	 * other markets report.
	 */
	private static final ASXMarketState[] AMBER_MARKET_STATES = {
			ASXMarketState.TRADING_HALT,
			ASXMarketState.SUSPEND,
			ASXMarketState.REG_HALT,
			ASXMarketState.INTERNATIONAL_HALT,
			ASXMarketState.CANCEL_ONLY,
			ASXMarketState.ENQUIRE,
			ASXMarketState.HALTED
	};

	/**
	 * One instance is shared by every matching market, so it can be removed by identity.
	 */
	private final ChangeListener<TradingState> tradingStateChangeListener;

	ASXStatusWidget(MarketData marketData, EventBus eventBus, ExchangeMarket exchangeMarket, boolean showDisconnected, TradeMaxWindow tradeMaxWindow, WidgetContextFactory widgetContextFactory) {
		super(marketData, eventBus, exchangeMarket, showDisconnected, tradeMaxWindow, widgetContextFactory);

		this.setOnMouseClicked(mouseEvent -> {
			Desktop d = tradeMaxWindow.getCurrentDesktop();
			// While an overlay widget is already showing, the click does nothing.
			if (tradeMaxWindow.getCurrentDesktop().getHasAnOverlayWidgetProperty().get()) {
				return;
			}
			WidgetContext ctx = widgetContextFactory.getWidgetContext();
			// Quarter insets on each side leave the popup half the desktop in each dimension. For
			// example, a 1200x800 desktop gives 300 left/right, 200 top/bottom and a 600x400
			// popup.
			double widgetWidth = d.getWidth() * 0.25;
			double widgetHeight = d.getHeight() * 0.25;
			final Insets popupInset = new Insets(widgetHeight, widgetWidth, widgetHeight, widgetWidth);
			eventBus.post(new ShowWidgetAsPopupEvent(d, WidgetType.WIDGET_MARKETS, ctx, mouseEvent, popupInset));
		});

		// The old and new values are ignored; the status is recomputed from all markets.
		this.tradingStateChangeListener = (observableValue, tradingState, t1) -> updateIndicativeMarketStatus();

		// Listeners attach before the connection update reruns below. That update ends by
		// recomputing the indicative status.
		configureMarketStatusListener();

		updateConnectionStatus(marketData.getExchangeMarketConnectionStatus(exchangeMarket).get(), showDisconnected);

		updateIndicativeMarketStatus();

	}

	/**
	 * Moves the shared listener as matching markets leave or join the map. A replaced entry
	 * reports both a removal and an addition.
	 */
	private final MapChangeListener<String, Market> marketsMapChangeListener = new MapChangeListener<String, Market>() {
		@Override
		public void onChanged(Change<? extends String, ? extends Market> change) {
			if (change.wasRemoved()) {
				Market marketRemoved = change.getValueRemoved();
				if (marketRemoved.getName().startsWith(EQUITY_MARKET_GROUP)) {
					marketRemoved.tradingStateProperty().removeListener(tradingStateChangeListener);
				}
			}
			if (change.wasAdded()) {
				Market marketAdded = change.getValueAdded();
				if (marketAdded.getName().startsWith(EQUITY_MARKET_GROUP)) {
					marketAdded.tradingStateProperty().addListener(tradingStateChangeListener);
				}
			}
		}
	};
	/**
	 * The weak wrapper keeps the markets map from holding this widget alive. This field keeps the
	 * wrapped listener reachable for the widget's lifetime.
	 */
	@SuppressWarnings("unchecked")
	private final WeakMapChangeListener<String, Market> marketMapChangeWeakListener = new WeakMapChangeListener(marketsMapChangeListener);

	@Override
	protected void connectionStatusChanged() {
		updateIndicativeMarketStatus();
	}

	private void configureMarketStatusListener() {
		marketData.getMarkets().values().forEach(market -> {
			if (market.getName().startsWith(EQUITY_MARKET_GROUP)) {
				market.tradingStateProperty().addListener(tradingStateChangeListener);
			}
		});
		marketData.getMarkets().addListener(marketMapChangeWeakListener);
	}

	protected void updateIndicativeMarketStatus() {
		// The colour classes are cleared first, so exactly one remains after an update and none
		// remains while disconnected.
		getStyleClass().removeAll(COLOUR_GREEN, COLOUR_AMBER, COLOUR_GREY);

		boolean isConnected = marketData.getExchangeMarketConnectionStatus(exchangeMarket).get();
		if (!isConnected) {
			setText(exchangeMarket.getDisplayName());
			return;
		}

		List<ASXMarketState> asxMarketStates = new ArrayList<>();
		marketData.getMarkets().values().forEach(market -> {
			if (market.getName().startsWith(EQUITY_MARKET_GROUP)) {
				TradingState currentState = market.tradingStateProperty().getValue();
				// Markets with no state yet are skipped rather than counted as UNKNOWN.
				if (currentState != null) {
					ASXMarketState state;
					try {
						// The name is upper-cased to match constants, so "open" becomes OPEN. A
						// name like "pre open" or any unlisted name becomes UNKNOWN.
						state = ASXMarketState.valueOf(currentState.getName().toUpperCase());
					} catch (IllegalArgumentException e) {
						state = ASXMarketState.UNKNOWN;
					}
					asxMarketStates.add(state);
				}
			}
		});

		// The lowest number names the label. For example, OPEN(60) and CLOSE(100) give OPEN. An
		// empty list gives UNKNOWN, whose display name is empty.
		ASXMarketState stateWithHighestPriority = asxMarketStates.stream().min(Comparator.comparingInt(ASXMarketState::getPriority)).orElse(ASXMarketState.UNKNOWN);
		// The highest number, with UNKNOWN excluded, sets the colour. For example, OPEN with
		// TRADING_HALT gives TRADING_HALT, which is amber.
		ASXMarketState stateWithLowestPriority = asxMarketStates.stream().filter(state -> state != ASXMarketState.UNKNOWN).max(Comparator.comparingInt(ASXMarketState::getPriority)).orElse(ASXMarketState.UNKNOWN);

		// With only CLOSE and SYS MAINT, both extremes are grey, so the result is grey. With CLOSE
		// and OPEN, the lowest number is OPEN, so the result stays green.
		String cssClass = COLOUR_GREEN;
		if (isAmberState(stateWithLowestPriority)) {
			cssClass = COLOUR_AMBER;
		} else if (isGreyState(stateWithLowestPriority) && isGreyState(stateWithHighestPriority)) {
			cssClass = COLOUR_GREY;
		}
		getStyleClass().add(cssClass);

		// With no known state, the text ends in a trailing space.
		setText(exchangeMarket.getDisplayName() + " " + stateWithHighestPriority.getDisplayName());
	}

	private boolean isAmberState(ASXMarketState stateWithLowestPriority) {
		return Arrays.asList(AMBER_MARKET_STATES).contains(stateWithLowestPriority);
	}

	private boolean isGreyState(ASXMarketState state) {
		return Arrays.asList(GREY_MARKET_STATES).contains(state);
	}

	@Override
	public void destroy() {
		super.destroy();
		// This detaches the listener only from markets present in the map now.
		marketData.getMarkets().values().forEach(market -> {
			if (market.getName().startsWith(EQUITY_MARKET_GROUP)) {
				market.tradingStateProperty().removeListener(tradingStateChangeListener);
			}
		});
	}

	/**
	 * Lower numbers win the label and higher numbers win the colour. UNKNOWN at 999 is kept out of
	 * the colour pick.
	 */
	private enum ASXMarketState {
		PRE_OPEN(70, "PREOPEN"),
		OSPA(65, "OSPA"),
		OPEN(60, "OPEN"),
		PRE_CSPA(50, "PRECSPA"),
		CSPA(40, "CSPA"),
		POST_CLOSE(35, "POST CLOSE"),
		ADJUST(30, "ADJUST"),
		ADJUST_ON(20, "ADJUST ON"),
		PURGE_ORDERS(10, "PURGE"),
		CLOSE(100, "CLOSE"),
		SYSTEM_MAINTENANCE(100, "SYS MAINT"),
		TRADING_HALT(400, "TRADING HALT"),
		SUSPEND(400, "SUSPEND"),
		REG_HALT(400, "REG HALT"),
		INTERNATIONAL_HALT(400, "INT HALT"),
		CANCEL_ONLY(400, "CANCEL ONLY"),
		ENQUIRE(400, "ENQUIRE"),
		HALTED(400, "HALTED"),
		UNKNOWN(999, "");


		private final int priority;
		private final String displayName;

		ASXMarketState(final int priority, final String displayName) {
			this.priority = priority;
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public int getPriority() {
			return priority;
		}
	}

}
