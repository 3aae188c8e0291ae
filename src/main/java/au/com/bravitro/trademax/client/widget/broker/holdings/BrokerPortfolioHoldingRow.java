/*
 * A holding row for a portfolio holding that adds a profit/loss value. Profit/loss is built from
 * the market value and the holding's book value or cost. When new instrument price data arrives,
 * the listener discards the old bindings and rebuilds them. Market price comes from
 * BrokerInstrumentMarketPriceBinding with the holding's current price as fallback. Market value is
 * derived from that price and the holding's units. Dividend yield is derived from the dividend
 * rate and the price, using HALF_UP rounding and 4. The profit/loss binding is created once and
 * survives these rebuilds.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioHoldingProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * The Class BrokerPortfolioHoldingRow.
 */
public class BrokerPortfolioHoldingRow extends
		BrokerHoldingRow<BrokerPortfolioHoldingProxy> {

	/**
	 * This field is initialised only after the base constructor has run setBrokerValue, so
	 * setBrokerValue must not touch it.
	 */
	private final Property<BigDecimal> profitLossProperty = new SimpleObjectProperty<BigDecimal>();
	private BigDecimalBindings.BigDecimalSubtractBinding profitLossBinding;

	/**
	 * Instantiates a new portfolio holding row.
	 *
	 * @param holding
	 *            the holding
	 */
	public BrokerPortfolioHoldingRow(BrokerPortfolioHoldingProxy holding) {
		super(holding);
		// The binding reads marketValueProperty itself rather than the replaceable
		// marketValueBinding, so it stays valid when price data changes.
		profitLossBinding = new BigDecimalBindings.BigDecimalSubtractBinding(marketValueProperty,
				holding.bookValueOrCostProperty(), false);
		// A raw cast is used because the binding's declared type does not match
		// Property<BigDecimal> at compile time.
		profitLossProperty.bind((ObservableValue) profitLossBinding);

		instrumentPriceDataProperty
				.addListener(new ChangeListener<InstrumentPriceData>() {

					@Override
					public void changed(
							ObservableValue<? extends InstrumentPriceData> observableValue,
							InstrumentPriceData oldValue,
							InstrumentPriceData newValue) {
						// The old bindings are torn down first, so a null newValue leaves market
						// value and yield cleared.
						clearAndDisposeProperties();

						if (newValue != null) {

							instrumentMarketPriceBinding = new BrokerInstrumentMarketPriceBinding(
									newValue, holding.currentPriceProperty());

							// The price is reset and then seeded with the binding's current value,
							// because the change listener added next only sees later changes.
							marketPriceProperty.set(null);
							marketPriceProperty
									.set(instrumentMarketPriceBinding.get());
							instrumentMarketPriceBinding
									.addListener(marketPriceChangeListener);

							// Market value uses the holding's full units, unlike the other holding
							// row, which uses available units.
							marketValueBinding = new MarketValueBinding(
									instrumentMarketPriceBinding,
									holding.unitsProperty());
							marketValueProperty.bind(marketValueBinding);

							// The dividend rate is the first operand and the market price the
							// second, using HALF_UP rounding with 4.
							dividendYieldBinding = new BigDecimalBindings.BigDecimalDivideBinding(
									holding.dividendRateProperty(),
									instrumentMarketPriceBinding,
									RoundingMode.HALF_UP, 4);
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
		// The base dispose runs while disposed is still false, so its null price data still
		// reaches the listener above.
		super.dispose();
		if (profitLossBinding != null) {
			profitLossBinding.dispose();
			profitLossBinding = null;
		}

		// Unbinding before the reset is required, because a bound property cannot be set.
		profitLossProperty.unbind();
		profitLossProperty.setValue(null);

		// From here on, setInstrumentPriceData ignores new data and a late subscription handle is
		// unsubscribed.
		disposed = true;
	}

	/**
	 * Sets the broker value.
	 */
	@Override
	void setBrokerValue() {
		// Stored values are shown until live price data replaces them. This runs from the base
		// constructor, before profitLossBinding exists.
		marketPriceProperty
				.setValue(holding.currentPriceProperty() != null ? holding
						.currentPriceProperty().get() : null);

		dividendYieldProperty.setValue(holding.dividendYieldProperty() != null ? holding
				.dividendYieldProperty().get() : null);

		marketValueProperty.setValue(holding.currentValueProperty().get() != null ? holding
				.currentValueProperty().get()
				: null);
	}

	/**
	 * These accessors return the holding's own read-only properties unchanged.
	 */
	public ReadOnlyStringProperty exchangeCodeProperty() {
		return holding.exchangeCodeProperty();
	}

	public ReadOnlyObjectProperty<Integer> instrumentIdProperty() {
		return holding.instrumentIdProperty();
	}

	public ReadOnlyObjectProperty<BigDecimal> unitsProperty() {
		return this.holding.unitsProperty();
	}

	public ReadOnlyStringProperty portfolioIDProperty() {
		return holding.portfolioIDProperty();
	}

	public ReadOnlyStringProperty securityCodeProperty() {
		return holding.securityCodeProperty();
	}

	public ReadOnlyStringProperty securityDescriptionProperty() {
		return holding.securityDescriptionProperty();
	}

	public ReadOnlyObjectProperty<BigDecimal> unitPriceProperty() {
		return holding.unitPriceProperty();
	}

	public ReadOnlyObjectProperty<BigDecimal> estimatedIncomeProperty() {
		return holding.estimatedIncomeProperty();
	}

	public ReadOnlyObjectProperty<BigDecimal> bookValueOrCostProperty() {
		return holding.bookValueOrCostProperty();
	}

	/**
	 * This returns the row's derived property, not one taken from the holding.
	 */
	public ObservableValue<BigDecimal> profitLossProperty() {
		return profitLossProperty;
	}
}
