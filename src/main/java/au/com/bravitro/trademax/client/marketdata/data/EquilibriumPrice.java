/*
 * Holds an instrument's latest equilibrium price and quantity, plus best bid and ask premiums and
 * quantities, as lightweight observables. Each push message refreshes them in place, so anything
 * bound to them updates without the object being replaced. The constructor applies the first push
 * through the same update path, and callers get read-only observable views of each field.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.jfx.observable.LiteLongObservable;
import au.com.bravitro.trademax.client.jfx.observable.LiteObjectObservable;

import com.dionglobal.trademax.mdp.protocol.MDPEquilibriumPrice;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

import javafx.beans.value.ObservableLongValue;
import javafx.beans.value.ObservableObjectValue;

public class EquilibriumPrice {

	private final LiteLongObservable equilibriumQuantity = new LiteLongObservable();


	private final LiteObjectObservable<BigDecimal> equilibriumPrice = new LiteObjectObservable<>();

	private final LiteObjectObservable<BigDecimal> bestBidPremium = new LiteObjectObservable<>();

	private final LiteObjectObservable<BigDecimal> bestAskPremium = new LiteObjectObservable<>();

	private final LiteLongObservable bestBidQuantity = new LiteLongObservable();

	private final LiteLongObservable bestAskQuantity = new LiteLongObservable();


	public EquilibriumPrice(MDPEquilibriumPrice equilibriumPrice) {
		updateFromPush(equilibriumPrice);
	}

	/**
	 * Update data from a Market Data Push object
	 * @param equilibriumPrice The object with updated data
	 */
	public void updateFromPush(MDPEquilibriumPrice equilibriumPrice) {
		this.equilibriumQuantity.set(equilibriumPrice.getEquilibriumQuantity());

		// The price and the two premiums are optional in the push; when one is absent its previous
		// value is kept. The three quantities are overwritten on every push.
		if (equilibriumPrice.hasEquilibriumPrice()) {
			// Values arrive in the protocol's encoded form and are turned into BigDecimal by the
			// protocol's decoder.
			this.equilibriumPrice.set(DataTypeUtils.decodeBigDecimal(equilibriumPrice.getEquilibriumPrice()));
		}

		if (equilibriumPrice.hasBestBidPremium()) {
			this.bestBidPremium.set(DataTypeUtils.decodeBigDecimal(equilibriumPrice.getBestBidPremium()));
		}

		if (equilibriumPrice.hasBestAskPremium()) {
			this.bestAskPremium.set(DataTypeUtils.decodeBigDecimal(equilibriumPrice.getBestAskPremium()));
		}

		this.bestAskQuantity.set(equilibriumPrice.getBestAskQuantity());
		this.bestBidQuantity.set(equilibriumPrice.getBestBidQuantity());
	}

	/**
	 * The getters return the observables typed as read-only views, so within this class only
	 * updateFromPush changes the values.
	 */
	public ObservableLongValue equilibriumQuantityProperty() {
		return equilibriumQuantity;
	}

	public ObservableObjectValue<BigDecimal> equilibriumPriceProperty() {
		return equilibriumPrice;
	}

	public ObservableObjectValue<BigDecimal> bestBidPremiumProperty() {
		return bestBidPremium;
	}

	public ObservableObjectValue<BigDecimal> bestAskPremiumProperty() {
		return bestAskPremium;
	}

	public ObservableLongValue bestBidQuantityProperty() {
		return bestBidQuantity;
	}

	public ObservableLongValue bestAskQuantityProperty() {
		return bestAskQuantity;
	}

}
