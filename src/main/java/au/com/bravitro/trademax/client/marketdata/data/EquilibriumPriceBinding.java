/*
 * Exposes one instrument's equilibrium price, for a given exchange market and currency, as a
 * single observable. It stays valid while the instrument's entry is added, replaced or removed in
 * the market data map. It binds to the current entry's price property, and a map listener moves
 * that dependency whenever the entry changes, invalidating the binding each time. computeValue
 * looks the entry up afresh on each call, so the value is null while no entry exists, and dispose
 * detaches from both the map and the current entry.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;

import java.math.BigDecimal;

import javafx.beans.binding.ObjectBinding;
import javafx.collections.MapChangeListener;
import javafx.collections.WeakMapChangeListener;

/**
 * Observable value that represents the Equilibrium Price for an Instrument on
 * an Exchange Market in a given currency
 *
 */
public class EquilibriumPriceBinding extends ObjectBinding<BigDecimal> {
	private final InstrumentId instrumentId;
	private final ExchangeMarket exchangeMarket;
	private final String currencyCode;
	private final MarketData marketData;

	/**
	 * Listens on the Equilibrium Prices map for changes and re-bind if the
	 * underlying Equilibrium Price object has changed
	 */
	private final MapChangeListener<InstrumentId, EquilibriumPrice> listener = new MapChangeListener<InstrumentId, EquilibriumPrice>() {


		@Override
		public void onChanged(
				Change<? extends InstrumentId, ? extends EquilibriumPrice> change) {
			// A replacement arrives as one change that is both added and removed, so the new entry
			// is bound and the old one unbound in the same call.
			if (change.getKey().equals(instrumentId)) {
				if (change.wasAdded()) {
					EquilibriumPrice equilibriumPriceAdded = change.getValueAdded();
					bind(equilibriumPriceAdded.equilibriumPriceProperty());
					invalidate();
				}

				if (change.wasRemoved()) {
					EquilibriumPrice equilibriumPriceRemoved = change.getValueRemoved();
					unbind(equilibriumPriceRemoved.equilibriumPriceProperty());
					invalidate();
				}
			}

		}
	};
	/**
	 * The map holds this listener only weakly, so the strong listener field keeps it alive for as
	 * long as this binding is reachable.
	 */
	private final WeakMapChangeListener<InstrumentId, EquilibriumPrice> weakListener = new WeakMapChangeListener<>(listener);
	private RemoveHandler marketDataRemoveHandle;

	public EquilibriumPriceBinding(InstrumentId instrumentId,
			ExchangeMarket exchangeMarket, String currencyCode, MarketData marketData) {
		this.instrumentId = instrumentId;
		this.exchangeMarket = exchangeMarket;
		this.currencyCode = currencyCode;
		this.marketData = marketData;

		EquilibriumPrice equilibriumPrice = marketData.getEquilibriumPrices(this.exchangeMarket, this.currencyCode).get(instrumentId);
		if (equilibriumPrice != null) {
			bind(equilibriumPrice.equilibriumPriceProperty());
		}
		// The returned handle is kept so that dispose can detach the weak listener explicitly.
		marketDataRemoveHandle = ListenerUtils.addListener(marketData.getEquilibriumPrices(exchangeMarket, currencyCode), weakListener);
	}

	@Override
	public void dispose() {
		super.dispose();
		if (marketDataRemoveHandle != null) {
			marketDataRemoveHandle.remove();
			marketDataRemoveHandle = null;
		}

		// remove binding if any
		EquilibriumPrice equilibriumPrice = marketData.getEquilibriumPrices(exchangeMarket, currencyCode).get(instrumentId);
		if (equilibriumPrice != null) {
			unbind(equilibriumPrice.equilibriumPriceProperty());
		}

	}

	@Override
	protected BigDecimal computeValue() {
		// The entry is read from the map on every call rather than cached, so a removed entry
		// yields null.
		EquilibriumPrice equilibriumPrice = marketData.getEquilibriumPrices(exchangeMarket, currencyCode).get(instrumentId);
		if (equilibriumPrice != null) {
			return equilibriumPrice.equilibriumPriceProperty().get();
		}
		return null;
	}

}
