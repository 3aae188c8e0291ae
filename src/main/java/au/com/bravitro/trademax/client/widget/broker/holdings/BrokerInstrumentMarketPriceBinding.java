/*
 * Computes a holding's market price from live instrument data. It prefers the last price, then the
 * close price, then the supplied current-price property. The binding recomputes whenever any of
 * the observables it listens to changes. dispose stops listening to the same observables the
 * constructor started listening to.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ReadOnlyObjectProperty;

public class BrokerInstrumentMarketPriceBinding extends ObjectBinding<BigDecimal> {

	private final InstrumentPriceData instrumentPriceData;
	private final ReadOnlyObjectProperty<BigDecimal> currentPriceProperty;

	/**
	 * Instantiates a new market price binding.
	 *
	 * @param instrumentPriceData
	 *            the instrument price data
	 * @param currentPriceProperty
	 *            the current price used when no live price is available
	 */
	public BrokerInstrumentMarketPriceBinding(
			InstrumentPriceData instrumentPriceData,
			ReadOnlyObjectProperty<BigDecimal> currentPriceProperty) {
		super();
		this.instrumentPriceData = instrumentPriceData;
		this.currentPriceProperty = currentPriceProperty;
		// With no instrument data, only the fallback property is watched, and computeValue returns
		// just that.
		if (instrumentPriceData != null) {
			bind(new Observable[] { instrumentPriceData.lastProperty(),
					instrumentPriceData.closeProperty(), currentPriceProperty });
		} else {
			bind(new Observable[] { currentPriceProperty });
		}
	}

	@Override
	protected BigDecimal computeValue() {
		// Example: last null, close 2.10 and current 2.05 gives 2.10; if all three are null the
		// result is null.
		BigDecimal value = null;
		if (instrumentPriceData != null) {
			if (instrumentPriceData.lastProperty().getValue() != null) {
				value = instrumentPriceData.lastProperty().getValue();
			} else if (instrumentPriceData.closeProperty().getValue() != null) {
				value = instrumentPriceData.closeProperty().getValue();
			}
		}

		// The fallback current price is in dollars too.
		if (value == null && currentPriceProperty.getValue() != null)
			value = currentPriceProperty.getValue();

		return value;

	}

	@Override
	public void dispose() {
		super.dispose();
		// This must unbind the same set chosen in the constructor so that no listener is left on
		// the instrument's properties.
		if (instrumentPriceData != null) {
			unbind(new Observable[] { instrumentPriceData.lastProperty(),
					instrumentPriceData.closeProperty(), currentPriceProperty });
		} else {
			unbind(new Observable[] { currentPriceProperty });
		}
	}

}
