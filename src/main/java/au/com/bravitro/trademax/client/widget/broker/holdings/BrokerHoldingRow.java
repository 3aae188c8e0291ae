/*
 * Base class for a table row that wraps one broker holding and exposes market price, market value
 * and dividend yield. The constructor first seeds these from the holding's stored values through
 * setBrokerValue. Subclasses then listen on instrumentPriceDataProperty, and each time new price
 * data arrives they replace the live bindings. They call clearAndDisposeProperties before building
 * new ones, so a row holds at most one set of bindings. dispose releases the subscription and the
 * bindings. Once a subclass sets disposed, incoming price data is ignored and a late subscription
 * handle is cancelled at once.
 */
package au.com.bravitro.trademax.client.widget.broker.holdings;

import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import java.math.BigDecimal;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * The Class BrokerHoldingRow.
 *
 * @param <T>
 *            the generic type
 */
public abstract class BrokerHoldingRow<T> implements Disposable {

	/**
	 * Setting this property fires the subclass listeners that rebuild the price, value and yield
	 * bindings.
	 */
	protected Property<InstrumentPriceData> instrumentPriceDataProperty = new SimpleObjectProperty<InstrumentPriceData>();

	protected T holding;

	protected SubscriptionHandle instrumentPriceDataSubscriptionHandle;

	/**
	 * This property is never bound; it is written only by setBrokerValue, the subclass listeners
	 * and marketPriceChangeListener.
	 */
	protected ChangingObjectProperty<BigDecimal> marketPriceProperty = new ChangingObjectProperty<BigDecimal>();

	protected Property<BigDecimal> marketValueProperty = new SimpleObjectProperty<BigDecimal>();

	protected Property<BigDecimal> dividendYieldProperty = new SimpleObjectProperty<BigDecimal>();

	protected BrokerInstrumentMarketPriceBinding instrumentMarketPriceBinding;

	protected MarketValueBinding marketValueBinding;

	protected BigDecimalBindings.BigDecimalDivideBinding dividendYieldBinding;

	protected ChangeListener<BigDecimal> marketPriceChangeListener;

	protected boolean disposed = false;

	/**
	 * Instantiates a new holding row.
	 *
	 * @param holding
	 *            the holding
	 */
	public BrokerHoldingRow(T holding) {
		this.holding = holding;

		// Null prices are skipped, so the shown market price keeps its last known value when the
		// price binding yields null.
		marketPriceChangeListener = new ChangeListener<BigDecimal>() {

			@Override
			public void changed(
					ObservableValue<? extends BigDecimal> observableValue,
					BigDecimal oldValue, BigDecimal newValue) {

				if (newValue != null) {
					marketPriceProperty.set(newValue);
				}
			}
		};

		// This runs inside the base constructor, before subclass fields and constructor bodies are
		// set up, so overrides may use only holding and the base fields.
		setBrokerValue();

	}

	/**
	 * Clear and dispose properties.
	 */
	protected void clearAndDisposeProperties() {
		// Market value and dividend yield read the price binding, so they are disposed before it.
		if (marketValueBinding != null) {
			marketValueBinding.dispose();
			marketValueBinding = null;
		}
		if (dividendYieldBinding != null) {
			dividendYieldBinding.dispose();
			dividendYieldBinding = null;
		}
		if (instrumentMarketPriceBinding != null) {
			// The listener is removed before disposal so that a discarded binding can no longer
			// write into marketPriceProperty.
			instrumentMarketPriceBinding
					.removeListener(marketPriceChangeListener);
			instrumentMarketPriceBinding.dispose();
			instrumentMarketPriceBinding = null;
		}
		// Unbinding must come before setValue, because setting a bound JavaFX property throws.
		marketValueProperty.unbind();
		dividendYieldProperty.unbind();

		// marketPriceProperty is not cleared here, so a rebuild keeps the previous price until a
		// new one is set.
		marketValueProperty.setValue(null);
		dividendYieldProperty.setValue(null);

	}

	/**
	 * Sets the instrument price data subscription handle.
	 *
	 * @param instrumentPriceDataSubscriptionHandle
	 *            the instrumentPriceDataSubscriptionHandle to set
	 */
	public void setInstrumentPriceDataSubscriptionHandle(
			SubscriptionHandle instrumentPriceDataSubscriptionHandle) {
		// A handle that arrives after disposal is unsubscribed at once instead of being stored,
		// because dispose has already run and would never release it.
		if (!disposed) {
			this.instrumentPriceDataSubscriptionHandle = instrumentPriceDataSubscriptionHandle;
		} else {
			instrumentPriceDataSubscriptionHandle.unsubscribe();
		}
	}

	/**
	 * Sets the instrument price data.
	 *
	 * @param instrumentPriceData
	 *            the instrumentPriceData to set
	 */
	public void setInstrumentPriceData(InstrumentPriceData instrumentPriceData) {
		if (!disposed)
			instrumentPriceDataProperty.setValue(instrumentPriceData);
	}

	/* (non-Javadoc)
	 * @see au.com.bravitro.trademax.client.support.Disposable#dispose()
	 */
	@Override
	public void dispose() {
		// Unsubscribing first stops further price data from arriving while the bindings are torn
		// down.
		if (instrumentPriceDataSubscriptionHandle != null) {
			instrumentPriceDataSubscriptionHandle.unsubscribe();
			instrumentPriceDataSubscriptionHandle = null;
		}

		clearAndDisposeProperties();

		// Setting this to null fires the subclass listener, which calls clearAndDisposeProperties
		// again; this is harmless because the binding fields are already null. Subclasses set
		// disposed only after this call returns.
		instrumentPriceDataProperty.setValue(null);
		marketPriceProperty.setValue(null);
	}

	/**
	 * This is package-private, so only classes in this package can supply the seeding step.
	 */
	abstract void setBrokerValue();

	public ObservableValue<BigDecimal> dividendYieldValueProperty() {
		return dividendYieldProperty;
	}

	public ChangingObjectProperty<BigDecimal> marketPriceProperty() {
		return marketPriceProperty;
	}

	public ObservableValue<BigDecimal> marketValueProperty() {
		return marketValueProperty;
	}

	public T getHolding() {
		return holding;
	}

}
