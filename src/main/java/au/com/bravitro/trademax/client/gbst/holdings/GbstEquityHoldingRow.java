/*
 * Wraps one equity holding as a table row, passing through the holding's own fields and adding
 * live market figures. Price data comes in through setInstrumentPriceData. A listener on that
 * value tears down and rebuilds the market price and market value bindings, which feed the
 * profit/loss binding set up once in the constructor. The subscription handle is stored so dispose
 * can cancel it. After dispose, both setters stop accepting input, and a handle that arrives late
 * is cancelled at once.
 */
package au.com.bravitro.trademax.client.gbst.holdings;

import au.com.bravitro.trademax.client.domain.gbst.GbstEquityHoldingProxy;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.pims.holdings.InstrumentMarketPriceBinding;

import java.math.BigDecimal;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

public class GbstEquityHoldingRow implements GbstEquityHoldingProxy, Disposable {

    /**
     * The wrapped holding; every proxy method below returns its property directly.
     */
    private final GbstEquityHoldingProxy holding;

    /**
     * Set after construction and held only so dispose can unsubscribe it.
     */
    private SubscriptionHandle instrumentPriceDataSubscriptionHandle;
    /**
     * Each change fires the constructor's rebuild listener. A null value leaves the derived
     * properties unbound, and they keep their last values.
     */
    private Property<InstrumentPriceData> instrumentPriceDataProperty = new SimpleObjectProperty<>();
    private Property<InstrumentAnnouncementStatus> announcementStatusProperty = new SimpleObjectProperty<>();

    /**
     * Rebuilt for each new price data value and disposed before it is replaced, so the old price
     * source loses its listener.
     */
    private MarketValueBinding marketValueBinding;
    private Property<BigDecimal> marketValueProperty = new SimpleObjectProperty<>();
    private Property<BigDecimal> marketPriceProperty = new SimpleObjectProperty<>();

    private Property<BigDecimal> profitLossProperty = new SimpleObjectProperty<>();
    /**
     * Created once in the constructor. marketValueProperty stays the same object across rebuilds,
     * so this binding never needs replacing.
     */
    private BigDecimalBindings.BigDecimalSubtractBinding profitLossBinding;

    private InstrumentMarketPriceBinding instrumentMarketPriceBinding;

    /**
     * Once true, setters ignore price data and cancel new handles.
     */
    private boolean disposed = false;

    public GbstEquityHoldingRow(GbstEquityHoldingProxy holding) {
        this.holding = holding;

        profitLossBinding = new BigDecimalBindings.BigDecimalSubtractBinding(marketValueProperty, holding.totalCostProperty(), false);
        profitLossProperty.bind(profitLossBinding);

        // rebuild the price and market value bindings whenever new price data arrives
        instrumentPriceDataProperty.addListener((observable, oldValue, newValue) -> {
            // Old bindings are disposed before new ones are made, so a replaced price source keeps
            // no listener on this row.
            if (marketValueBinding != null) {
                marketValueBinding.dispose();
                marketValueBinding = null;
            }
            if (instrumentMarketPriceBinding != null) {
                instrumentMarketPriceBinding.dispose();
                instrumentMarketPriceBinding = null;
            }
            // Unbinding here also covers the null case, where no new binding follows.
            marketValueProperty.unbind();
            marketPriceProperty.unbind();
            announcementStatusProperty.unbind();

            if (newValue != null) {
                instrumentMarketPriceBinding = new InstrumentMarketPriceBinding(newValue);
                // Total units are read once here, so a later change to the holding's units reaches
                // market value only when new price data arrives. For example, 1000 units read now
                // stay 1000 until the next rebuild.
                marketValueBinding = new MarketValueBinding(instrumentMarketPriceBinding, holding.totalUnitsProperty().getValue());
                marketValueProperty.bind(marketValueBinding);
                marketPriceProperty.bind(instrumentMarketPriceBinding);
                announcementStatusProperty.bind(newValue.announcementStatusProperty());
            }
        });
    }

    /**
     * If the row is already disposed, the handle is cancelled straight away, so a subscription
     * that completes late is not left running.
     */
    public void setInstrumentPriceDataSubscriptionHandle(SubscriptionHandle instrumentPriceDataSubscriptionHandle) {
        if (!disposed) {
            this.instrumentPriceDataSubscriptionHandle = instrumentPriceDataSubscriptionHandle;
        } else {
            instrumentPriceDataSubscriptionHandle.unsubscribe();
        }
    }

    /**
     * Ignored after dispose, so a late update cannot rebuild bindings on a disposed row.
     */
    public void setInstrumentPriceData(InstrumentPriceData instrumentPriceData) {
        if (!disposed) {
            instrumentPriceDataProperty.setValue(instrumentPriceData);
        }
    }

    @Override
    public void dispose() {
        if (instrumentPriceDataSubscriptionHandle != null) {
            instrumentPriceDataSubscriptionHandle.unsubscribe();
            instrumentPriceDataSubscriptionHandle = null;
        }
        // When price data was set, setting null fires the rebuild listener. That listener disposes
        // the price bindings and unbinds market value, market price and announcement status, so
        // the checks below mostly find null fields.
        instrumentPriceDataProperty.setValue(null);
        if (marketValueBinding != null) {
            marketValueBinding.dispose();
            marketValueBinding = null;
        }
        if (instrumentMarketPriceBinding != null) {
            instrumentMarketPriceBinding.dispose();
            instrumentMarketPriceBinding = null;
        }
        if (profitLossBinding != null) {
            profitLossBinding.dispose();
            profitLossBinding = null;
        }
        marketValueProperty.unbind();
        marketPriceProperty.unbind();
        profitLossProperty.unbind();
        // Values are cleared after unbinding because unbound properties otherwise keep their last
        // figures.
        marketValueProperty.setValue(null);
        profitLossProperty.setValue(null);
        disposed = true;
    }

    /**
     * Each proxy method from here on delegates to the wrapped holding, so these values never
     * depend on price data.
     */
    @Override
    public ReadOnlyStringProperty securityCodeProperty() {
        return holding.securityCodeProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Integer> instrumentIdProperty() {
        return holding.instrumentIdProperty();
    }

    @Override
    public ReadOnlyStringProperty exchangeCodeProperty() {
        return holding.exchangeCodeProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> intradayAvailableUnitsProperty() {
        return holding.intradayAvailableUnitsProperty();
    }

    @Override
    public ReadOnlyStringProperty securityDescriptionProperty() {
        return holding.securityDescriptionProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> averageCostProperty() {
        return holding.averageCostProperty();
    }

    @Override
    public ReadOnlyObjectProperty<BigDecimal> totalCostProperty() {
        return holding.totalCostProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Integer> totalUnitsProperty() {
        return holding.totalUnitsProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Integer> chessRegisteredUnitsProperty() {
        return holding.chessRegisteredUnitsProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Integer> availableUnitsProperty() {
        return holding.availableUnitsProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Integer> reservedUnitsProperty() {
        return holding.reservedUnitsProperty();
    }

    /**
     * Returns a stable property bound to the live price: its value is null until price data
     * arrives, and a caller holding it sees later prices.
     */
    public ObservableValue<BigDecimal> marketPriceProperty() {
        return marketPriceProperty;
    }

    public Property<InstrumentAnnouncementStatus> announcementStatusProperty() {
        return announcementStatusProperty;
    }

    public ObservableValue<BigDecimal> marketValueProperty() {
        return marketValueProperty;
    }

    /**
     * Returns the binding itself rather than profitLossProperty, so after dispose this returns
     * null.
     */
    public ObservableValue<BigDecimal> profitLossProperty() {
        return profitLossBinding;
    }

    /**
     * Null until price data arrives, and null again after dispose.
     */
    public InstrumentId getInstrumentId() {
        return instrumentPriceDataProperty.getValue() != null ? instrumentPriceDataProperty.getValue().getInstrumentId() : null;
    }

    public Instrument getInstrument() {
        return instrumentPriceDataProperty.getValue() != null ? instrumentPriceDataProperty.getValue().getInstrument() : null;
    }

    /**
     * Value is price times quantity. For example, price 1.50 and 1000 units give 1500.00.
     */
    private static class MarketValueBinding extends ObjectBinding<BigDecimal> {
        /**
         * The price source, bound in the constructor so that any change invalidates this binding.
         */
        private final ObservableValue<BigDecimal> price;
        /**
         * Fixed at creation; a null quantity makes the value null.
         */
        private final Integer quantity;

        private MarketValueBinding(ObservableValue<BigDecimal> price, Integer quantity) {
            this.price = price;
            this.quantity = quantity;
            bind(price);
        }

        @Override
        public void dispose() {
            // Removes the listener on the price source, so price changes no longer invalidate this
            // binding.
            unbind(price);
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal price = this.price.getValue();
            // Null when either price or quantity is missing, rather than treating the gap as zero.
            return price != null && quantity != null ? price.multiply(BigDecimal.valueOf(quantity)) : null;
        }
    }
}
