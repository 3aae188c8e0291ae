/*
 * Wraps a holding as a table row, forwarding the holding's getters and properties to it and adding
 * derived values: average cost, market value, profit/loss, market price, dividend yield and a
 * bindable portfolio total. Average cost and the negative-holding flag are fixed once in the
 * constructor from the units and total cost at that moment. Market value and market price are
 * rebuilt each time new price data is set, by a listener that first tears down the previous
 * bindings. Profit/loss is bound once to market value and total cost, so it follows each rebuild.
 * Callers pass in price data and the subscription handle after construction and call dispose when
 * the row leaves use; after that the setters do nothing and a late handle is unsubscribed at once.
 */
package au.com.bravitro.trademax.client.summit.holdings;

import au.com.bravitro.trademax.client.domain.summit.SummitHoldingProxy;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.pims.holdings.InstrumentMarketPriceBinding;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.binding.Binding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SummitHoldingRow implements SummitHoldingProxy, Disposable {

    /**
     * The wrapped holding; the forwarding accessors read from it, and the constructor reads its
     * units and total cost only once.
     */
    private final SummitHoldingProxy holding;

    /**
     * Stored only so dispose can unsubscribe it.
     */
    private SubscriptionHandle instrumentPriceDataSubscriptionHandle;
    /**
     * Each change here runs the constructor's listener, which rebuilds the market value and market
     * price bindings; dispose sets it to null.
     */
    private final Property<InstrumentPriceData> instrumentPriceDataProperty = new SimpleObjectProperty<>();
    /**
     * Replaced on each price-data change and disposed first, so the old price is no longer
     * observed.
     */
    private MarketValueBinding marketValueBinding;
    private final Property<BigDecimal> averageCostProperty = new SimpleObjectProperty<>();
    private final Property<BigDecimal> marketValueProperty = new SimpleObjectProperty<>();

    /**
     * Starts at zero until bindTotalMarketValue binds it; the table uses it as the whole-portfolio
     * total for the percentage column.
     */
    private final Property<BigDecimal> totalMarketValueProperty = new SimpleObjectProperty<>(BigDecimal.ZERO);
    private final Property<BigDecimal> profitLossProperty = new SimpleObjectProperty<>();
    private final ChangingObjectProperty<BigDecimal> marketPriceProperty = new ChangingObjectProperty<>();

    private final ObjectProperty<BigDecimal> dividendYieldProperty = new SimpleObjectProperty<>();

    private BigDecimalBindings.BigDecimalSubtractBinding profitLossBinding;
    private BigDecimalBindings.BigDecimalAddManyBinding unitsForMarketValueBinding;
    private InstrumentMarketPriceBinding instrumentMarketPriceBinding;

    private boolean disposed = false;

    /**
     * True only when units are below zero; null units leave it false. When true, market value and
     * profit/loss bindings are never built, so those values stay null.
     */
    private boolean isNegativeHolding;

    public SummitHoldingRow(SummitHoldingProxy holding) {
        this.holding = holding;

        BigDecimal units = holding.getUnits();
        if (units != null) {
            // For example, units of -100 give ZERO.compareTo(-100) = 1, so the holding counts as
            // negative.
            isNegativeHolding = BigDecimal.ZERO.compareTo(units) > 0;

            // If units or total cost is null, average cost stays null.
            if (holding.getTotalCostValue() != null) {
                // Zero units give an average cost of zero, because dividing by zero would throw
                // ArithmeticException.
                if (units.signum() == 0) {
                    averageCostProperty.setValue(BigDecimal.ZERO);
                } else {
                    // Rounded half-up to two places: a total cost of 1000.00 over 300 units gives
                    // 3.333… and is stored as 3.33.
                    averageCostProperty.setValue(holding.getTotalCostValue().divide(units, 2, RoundingMode.HALF_UP));
                }
            }
        }

        // The listener does not run if the same price data object is set again, because a change
        // listener fires only when the value actually changes.
        instrumentPriceDataProperty.addListener((ChangeListener<InstrumentPriceData>) (observable, oldValue, newValue) -> {
            if (marketValueBinding != null) {
                marketValueBinding.dispose();
                marketValueBinding = null;
            }

            if (instrumentMarketPriceBinding != null) {
                instrumentMarketPriceBinding.dispose();
                instrumentMarketPriceBinding = null;
            }

            if (unitsForMarketValueBinding != null) {
                unitsForMarketValueBinding.dispose();
                unitsForMarketValueBinding = null;
            }

            // Released even when no new binding follows, as when the price data is cleared or the
            // holding is negative.
            marketValueProperty.unbind();

            if (newValue != null) {
                instrumentMarketPriceBinding = new InstrumentMarketPriceBinding(newValue);

                // Negative holdings get no market value binding, so their market value and
                // profit/loss stay empty.
                if (!isNegativeHolding) {
                    unitsForMarketValueBinding = new BigDecimalBindings.BigDecimalAddManyBinding(holding.unitsProperty());

                    marketValueBinding = new MarketValueBinding(instrumentMarketPriceBinding, unitsForMarketValueBinding);

                    marketValueProperty.bind(marketValueBinding);
                }

                // For ASX and CXA, the market price is copied once from the current price binding
                // and does not follow later updates; for other exchanges it is bound to the price
                // data's last price and updates live.
                if("ASX".equals(holding.getExchangeCode()) || "CXA".equals(holding.getExchangeCode())) {
                    marketPriceProperty.setValue(instrumentMarketPriceBinding.getValue());
                }
                else {
                    // Here instrumentPriceDataProperty.getValue() is the same object as newValue.
                    marketPriceProperty.bind(instrumentPriceDataProperty.getValue().lastProperty());
                }
            }
        });

        // Built once, because marketValueProperty keeps the same identity while its source binding
        // is swapped underneath it.
        if (!isNegativeHolding) {
            profitLossBinding = new BigDecimalBindings.BigDecimalSubtractBinding(marketValueProperty, holding.totalCostValueProperty(), false);
            profitLossProperty.bind(profitLossBinding);
        }
    }

    /**
     * On a disposed row the handle is unsubscribed at once rather than stored, so a subscription
     * that finishes after dispose is still released.
     */
    public void setInstrumentPriceDataSubscriptionHandle(SubscriptionHandle instrumentPriceDataSubscriptionHandle) {
        if (!this.disposed) {
            this.instrumentPriceDataSubscriptionHandle = instrumentPriceDataSubscriptionHandle;
        } else {
            instrumentPriceDataSubscriptionHandle.unsubscribe();
        }
    }

    /**
     * Ignored after dispose, so a disposed row never rebuilds its bindings.
     */
    public void setInstrumentPriceData(InstrumentPriceData instrumentPriceData) {
        if (!this.disposed) {
            this.instrumentPriceDataProperty.setValue(instrumentPriceData);
        }
    }

    /**
     * Ignored after dispose; binding again replaces the earlier source.
     */
    public void bindTotalMarketValue(Binding<BigDecimal> binding) {
        if (!this.disposed) {
            this.totalMarketValueProperty.bind(binding);
        }
    }

    public ObservableValue<BigDecimal> totalMarketValueProperty() {
        return totalMarketValueProperty;
    }

    /**
     * Unsubscribes first so no more price data arrives. Setting the price data to null then runs
     * the listener, which already disposes the market value, market price and units bindings.
     * Properties are unbound before they are set to null, because setting a bound property throws.
     * Calling it a second time finds everything already cleared.
     */
    @Override
    public void dispose() {
        if (instrumentPriceDataSubscriptionHandle != null) {
            instrumentPriceDataSubscriptionHandle.unsubscribe();
            instrumentPriceDataSubscriptionHandle = null;
        }

        instrumentPriceDataProperty.setValue(null);

        if (marketValueBinding != null) {
            marketValueBinding.dispose();
            marketValueBinding = null;
        }

        if(instrumentMarketPriceBinding != null) {
            instrumentMarketPriceBinding.dispose();
            instrumentMarketPriceBinding = null;
        }

        if (profitLossBinding != null) {
            profitLossBinding.dispose();
            profitLossBinding = null;
        }

        if (unitsForMarketValueBinding != null) {
            unitsForMarketValueBinding.dispose();
            unitsForMarketValueBinding = null;
        }

        marketValueProperty.unbind();
        totalMarketValueProperty.unbind();
        profitLossProperty.unbind();
        marketPriceProperty.unbind();

        marketValueProperty.setValue(null);
        totalMarketValueProperty.setValue(null);
        profitLossProperty.setValue(null);
        marketPriceProperty.setValue(null);
        averageCostProperty.setValue(null);
        dividendYieldProperty.setValue(null);
        disposed = true;
    }

    public ReadOnlyProperty<BigDecimal> averageCostProperty() {
        return averageCostProperty;
    }

    public ReadOnlyProperty<BigDecimal> marketValueProperty() {
        return marketValueProperty;
    }

    public ReadOnlyProperty<BigDecimal> profitLossProperty() {
        return profitLossProperty;
    }

    @Override
    public ReadOnlyProperty<String> exchangeCodeProperty() {
        return holding.exchangeCodeProperty();
    }

    @Override
    public String getExchangeCode() {
        return holding.getExchangeCode();
    }

    @Override
    public ReadOnlyProperty<String> securityCodeProperty() {
        return holding.securityCodeProperty();
    }

    @Override
    public String getSecurityCode() {
        return holding.getSecurityCode();
    }

    @Override
    public ReadOnlyProperty<String> securityDescriptionProperty() {
        return holding.securityDescriptionProperty();
    }

    @Override
    public String getSecurityDescription() {
        return holding.getSecurityDescription();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> unitsProperty() {
        return holding.unitsProperty();
    }

    @Override
    public BigDecimal getUnits() {
        return holding.getUnits();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> registeredUnitsProperty() {
        return holding.registeredUnitsProperty();
    }

    @Override
    public BigDecimal getRegisteredUnits() {
        return holding.getRegisteredUnits();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> totalUnitsProperty() {
        return holding.totalUnitsProperty();
    }

    @Override
    public BigDecimal getTotalUnits() {
        return holding.getTotalUnits();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> availableUnitsProperty() {
        return holding.availableUnitsProperty();
    }

    @Override
    public BigDecimal getAvailableUnits() {
        return holding.getAvailableUnits();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> pendingBuyUnitsProperty() {
        return holding.pendingBuyUnitsProperty();
    }

    @Override
    public BigDecimal getPendingBuyUnits() {
        return holding.getPendingBuyUnits();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> pendingSellUnitsProperty() {
        return holding.pendingSellUnitsProperty();
    }

    @Override
    public BigDecimal getPendingSellUnits() {
        return holding.getPendingSellUnits();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> totalCostValueProperty() {
        return holding.totalCostValueProperty();
    }

    @Override
    public BigDecimal getTotalCostValue() {
        return holding.getTotalCostValue();
    }

    @Override
    public ReadOnlyProperty<String> hinProperty() {
        return holding.hinProperty();
    }

    @Override
    public String getHin() {
        return holding.getHin();
    }

    @Override
    public ReadOnlyProperty<BigDecimal> reservedUnitsProperty() {
        return holding.reservedUnitsProperty();
    }

    @Override
    public BigDecimal getReservedUnits() {
        return holding.getReservedUnits();
    }

    @Override
    public ReadOnlyProperty<Integer> instrumentIdProperty() {
        return holding.instrumentIdProperty();
    }

    @Override
    public Integer getInstrumentId() {
        return holding.getInstrumentId();
    }

    @Override
    public ReadOnlyProperty<String> instrumentTypeProperty() {
        return holding.instrumentTypeProperty();
    }

    @Override
    public String getInstrumentType() {
        return holding.getInstrumentType();
    }

    public ChangingObjectProperty<BigDecimal> marketPriceProperty() {
        return marketPriceProperty;
    }

    /**
     * Returned writable so that callers can fill it in; within this class it is only cleared in
     * dispose.
     */
    public ObjectProperty<BigDecimal> dividendYieldValueProperty() {
        return dividendYieldProperty;
    }

    /**
     * Fixed at construction from the units at that moment; it does not change if units change
     * later.
     */
    public boolean isNegativeHolding() {
        return isNegativeHolding;
    }

    /**
     * Market value = price × quantity. For example, 1.50 × 200 = 300.00.
     */
    private static class MarketValueBinding extends ObjectBinding<BigDecimal> {

        private final ObservableValue<BigDecimal> price;
        private final ObservableValue<BigDecimal> quantity;

        private MarketValueBinding(ObservableValue<BigDecimal> price, ObservableValue<BigDecimal> quantity) {
            this.price = price;
            this.quantity = quantity;

            // Registers both inputs as dependencies, so the cached product becomes invalid
            // whenever price or quantity changes.
            bind(price, quantity);
        }

        @Override
        public void dispose() {
            // Only stops listening; the last computed value remains.
            unbind(price, quantity);
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal price = this.price.getValue();
            BigDecimal quantity = this.quantity.getValue();

            // Null until both inputs exist, for example before the first price arrives. There is
            // no rounding, so the scale is the sum of the input scales: 1.50 × 200 gives 300.00.
            return (price != null && quantity != null) ? price.multiply(quantity) : null;
        }
    }
}
