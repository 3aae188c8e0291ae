/*
 * Computes a signed surplus volume for one instrument from its EquilibriumPrice entry in the
 * market data map chosen by exchange market and currency. The value depends on five properties of
 * that entry. Because the entry may appear, be replaced or vanish later, a map listener binds to
 * each added entry and unbinds from each removed one. The constructor binds to any entry already
 * present and registers that listener through a weak wrapper; dispose undoes both. computeValue
 * always reads whichever entry is current in the map.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import com.dionglobal.trademax.common.util.BigDecimalUtils;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.MapChangeListener;
import javafx.collections.WeakMapChangeListener;

public class SurplusVolumeBinding extends ObjectBinding<Long> {
	private final InstrumentId instrumentId;
	private final ExchangeMarket exchangeMarket;
	private final String currencyCode;
	private final MarketData marketData;

	private final MapChangeListener<InstrumentId, EquilibriumPrice> listener = new MapChangeListener<InstrumentId, EquilibriumPrice>() {
		@Override
		public void onChanged(Change<? extends InstrumentId, ? extends EquilibriumPrice> change) {
			// Changes for other instruments are ignored. A replaced entry reports both an addition
			// and a removal, so both branches run: the new entry is bound and the old one unbound.
			if (change.getKey().equals(instrumentId)) {
				if (change.wasAdded()) {
					EquilibriumPrice equilibriumPriceAdded = change.getValueAdded();
					bind(new Observable[]{equilibriumPriceAdded.equilibriumPriceProperty(), equilibriumPriceAdded.bestAskPremiumProperty(), equilibriumPriceAdded.bestAskQuantityProperty(), equilibriumPriceAdded.bestBidPremiumProperty(), equilibriumPriceAdded.bestBidQuantityProperty()});
					// Binding new dependencies does not mark the cached value stale, so invalidate
					// forces a recompute against the newly added entry.
					invalidate();
				}

				if (change.wasRemoved()) {
					EquilibriumPrice equilibriumPriceRemoved = change.getValueRemoved();
					unbind(new Observable[]{equilibriumPriceRemoved.equilibriumPriceProperty(), equilibriumPriceRemoved.bestAskPremiumProperty(), equilibriumPriceRemoved.bestAskQuantityProperty(), equilibriumPriceRemoved.bestBidPremiumProperty(), equilibriumPriceRemoved.bestBidQuantityProperty()});
				}
			}
		}
	};

	/**
	 * The map holds only this weak wrapper, so the map alone does not keep the binding reachable.
	 * The strong listener field keeps the wrapped listener alive for as long as the binding lives.
	 */
	private final WeakMapChangeListener<InstrumentId, EquilibriumPrice> weakListener = new WeakMapChangeListener<>(listener);
	private RemoveHandler marketDataRemoveHandle;

	public SurplusVolumeBinding(InstrumentId instrumentId, ExchangeMarket exchangeMarket, String currencyCode, MarketData marketData) {
		this.instrumentId = instrumentId;
		this.exchangeMarket = exchangeMarket;
		this.currencyCode = currencyCode;
		this.marketData = marketData;

		EquilibriumPrice equilibriumPrice = marketData.getEquilibriumPrices(exchangeMarket, currencyCode).get(instrumentId);
		if (equilibriumPrice != null) {
			bind(new Observable[]{equilibriumPrice.equilibriumPriceProperty(), equilibriumPrice.bestAskPremiumProperty(), equilibriumPrice.bestAskQuantityProperty(), equilibriumPrice.bestBidPremiumProperty(), equilibriumPrice.bestBidQuantityProperty()});
		}
		// dispose uses the returned handle to detach the weak listener.
		marketDataRemoveHandle = ListenerUtils.addListener(marketData.getEquilibriumPrices(exchangeMarket, currencyCode), weakListener);
	}

	@Override
	public void dispose() {
		super.dispose();
		if (marketDataRemoveHandle != null) {
			marketDataRemoveHandle.remove();
			marketDataRemoveHandle = null;
		}

		// Unbinds from the entry that is current at dispose time; an entry removed earlier was
		// already unbound by the listener.
		EquilibriumPrice equilibriumPrice = marketData.getEquilibriumPrices(exchangeMarket, currencyCode).get(instrumentId);
		if (equilibriumPrice != null) {
			unbind(new Observable[]{equilibriumPrice.equilibriumPriceProperty(), equilibriumPrice.bestAskPremiumProperty(), equilibriumPrice.bestAskQuantityProperty(), equilibriumPrice.bestBidPremiumProperty(), equilibriumPrice.bestBidQuantityProperty()});
		}
	}

	/**
	 * Returns null when there is no entry or it has no equilibrium price. For CXA the result is
	 * best bid quantity minus best ask quantity, so bid 500 and ask 300 give 200. On other markets
	 * the bid side is checked first. If the equilibrium price compares equal to the best bid
	 * premium, the best bid quantity is returned, so equilibrium 10.50, bid premium 10.50 and bid
	 * quantity 400 give 400. If it instead equals the best ask premium, the negated best ask
	 * quantity is returned. Otherwise the result is 0.
	 */
	@Override
	protected Long computeValue() {
		EquilibriumPrice ep = marketData.getEquilibriumPrices(exchangeMarket, currencyCode).get(instrumentId);
		if (ep == null) {
			return null;
		} else {
			if (ep.equilibriumPriceProperty().get() == null) {
				return null;
			}

			if (exchangeMarket == ExchangeMarket.CXA) {
				return ep.bestBidQuantityProperty().get() - ep.bestAskQuantityProperty().get();
			} else if (ep.bestBidPremiumProperty().get() != null && BigDecimalUtils.isEqualCompare(ep.equilibriumPriceProperty().get(), ep.bestBidPremiumProperty().get())) {
				return ep.bestBidQuantityProperty().get();
			} else if (ep.bestAskPremiumProperty().get() != null && BigDecimalUtils.isEqualCompare(ep.equilibriumPriceProperty().get(), ep.bestAskPremiumProperty().get())) {
				return -ep.bestAskQuantityProperty().get();
			} else {
				return 0L;
			}
		}
	}
}
