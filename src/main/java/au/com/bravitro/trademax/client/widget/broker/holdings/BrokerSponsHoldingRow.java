/*
 * A holding row whose market value comes from the holding's available units. On each new
 * instrument price data it discards the old bindings. It then rebuilds the market price from live
 * last or close prices, with the holding's current price as fallback, and derives market value and
 * dividend yield from that price. The yield uses HALF_EVEN rounding with 4. No derived values are
 * added beyond the base class, so dispose only runs the base clean-up and then sets the disposed
 * flag.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import au.com.bravitro.trademax.client.domain.broker.BrokerSponsHoldingProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * The Class BrokerSponsHoldingRow.
 */
public class BrokerSponsHoldingRow extends
		BrokerHoldingRow<BrokerSponsHoldingProxy> {

	/**
	 * Instantiates a new sponsorship holding row.
	 *
	 * @param holding
	 *            the holding
	 */
	public BrokerSponsHoldingRow(BrokerSponsHoldingProxy holding) {
		super(holding);

		this.holding = holding;

		instrumentPriceDataProperty
				.addListener(new ChangeListener<InstrumentPriceData>() {

					@Override
					public void changed(
							ObservableValue<? extends InstrumentPriceData> observableValue,
							InstrumentPriceData oldValue,
							InstrumentPriceData newValue) {
						// Tear-down comes first, so null price data leaves market value and yield
						// cleared.
						clearAndDisposeProperties();

						if (newValue != null) {
							instrumentMarketPriceBinding = new BrokerInstrumentMarketPriceBinding(
									newValue, holding.currentPriceProperty());

							// Seeding is done before the listener is attached, because the
							// listener only copies later non-null prices.
							marketPriceProperty.set(null);
							marketPriceProperty
									.set(instrumentMarketPriceBinding.get());

							instrumentMarketPriceBinding
									.addListener(marketPriceChangeListener);

							// Only available units count toward market value; registered and
							// reserved units are exposed separately below.
							marketValueBinding = new MarketValueBinding(
									instrumentMarketPriceBinding,
									holding.availableUnitsProperty());

							marketValueProperty.bind(marketValueBinding);

							// This matches the other row's yield binding except for the HALF_EVEN
							// rounding mode.
							dividendYieldBinding = new BigDecimalBindings.BigDecimalDivideBinding(
									holding.dividendRateProperty(),
									instrumentMarketPriceBinding,
									RoundingMode.HALF_EVEN, 4);
							dividendYieldProperty.bind((ObservableValue) dividendYieldBinding);

						}
					}
				});

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		super.dispose();
		// The flag is set after the base dispose so that its null price data is still applied.
		disposed = true;
	}

	@Override
	public void setBrokerValue() {
		marketPriceProperty
				.setValue(holding.currentPriceProperty() != null ? holding
						.currentPriceProperty().get() : null);

		dividendYieldProperty.setValue(holding.dividendYieldProperty() != null ? holding
				.dividendYieldProperty().get() : null);

		marketValueProperty.setValue(holding.currentValueProperty() != null ? holding
				.currentValueProperty().get()
				: null);
	}

	/**
	 * These accessors return the holding's read-only properties unchanged.
	 */
	public ReadOnlyStringProperty exchangeCodeProperty() {
		return holding.exchangeCodeProperty();
	}

	public ReadOnlyStringProperty securityCodeProperty() {
		return holding.securityCodeProperty();
	}

	public ReadOnlyObjectProperty<BigDecimal> estimatedIncomeProperty() {
		return holding.estimatedIncomeProperty();
	}

	public ReadOnlyStringProperty securityDescriptionProperty() {
		return holding.securityDescriptionProperty();
	}

	public ReadOnlyStringProperty hinProperty() {
		return holding.hinProperty();
	}

	public ReadOnlyObjectProperty<BigDecimal> registeredUnitsProperty() {
		return holding.registeredUnitsProperty();
	}

	public ReadOnlyObjectProperty<BigDecimal> reservedUnitsProperty() {
		return holding.reservedUnitsProperty();
	}

	/**
	 * This is the same property that drives the market value binding.
	 */
	public ReadOnlyObjectProperty<BigDecimal> availableUnitsProperty() {
		return holding.availableUnitsProperty();
	}

	public ReadOnlyObjectProperty<Integer> instrumentIdProperty() {
		return holding.instrumentIdProperty();
	}

}
