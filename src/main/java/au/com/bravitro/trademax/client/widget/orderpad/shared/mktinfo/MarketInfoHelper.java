/*
 * Drives a market-info panel from an observable instrument code. Each time the code changes,
 * setInstrument drops the current price subscriptions and then either blanks every field or
 * subscribes to live price data and binds the panel's text fields to formatting bindings. For an
 * instrument with an option type it also fetches a valuation parameter set and subscribes to the
 * underlying's prices to fill a theoretical value. For any instrument it looks up the underlying
 * to fill underlying bid, ask and last. Every configureMarketInfo overload ends in the one taking
 * an ObservableValue<InstrumentCode>, which moves the change listener to the new source.
 * Subscription handles and bound properties are collected so destroy can release them, and a
 * destroyed flag stops late async callbacks from adding more.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.mktinfo;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.PriceUnitType;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuation;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSet;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationParameterSetAndStockCode;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuationTask;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.NumberAbbreviator;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.trading.ClientTradingService;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Binding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextInputControl;

import org.apache.shiro.SecurityUtils;

public class MarketInfoHelper
{
    private final MarketInfoWidget widget;
    private final MarketData marketData;
    private final ClientTradingService clientTradingService;

    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;

    /**
     * Combines three observables into one InstrumentCode. The value is recomputed lazily after any
     * input invalidates it.
     */
    private static class ToInstrumentCodeBinding extends ObjectBinding<InstrumentCode>
    {
        private final ObservableValue<InstrumentId> instrumentId;
        private final ObservableValue<ExchangeMarket> exchangeMarket;
        private final ObservableValue<String> currencyCode;

        public ToInstrumentCodeBinding(ObservableValue<InstrumentId> instrumentId, ObservableValue<ExchangeMarket> exchangeMarket,
                                       ObservableValue<String> currencyCode)
        {
            this.instrumentId = instrumentId;
            this.exchangeMarket = exchangeMarket;
            this.currencyCode = currencyCode;
            // Registers this binding as an invalidation listener on all three inputs, so a change
            // to any of them marks the code stale.
            bind(new Observable[]{instrumentId, exchangeMarket, currencyCode});
        }

        @Override
        public void dispose()
        {
            super.dispose();
            // Removes the listeners from the inputs so they, for example an order's properties, no
            // longer reference this binding.
            unbind(new Observable[]{this.instrumentId, this.exchangeMarket, this.currencyCode});
        }

        @Override
        protected InstrumentCode computeValue()
        {
            // Yields null while any part is missing, for example before a currency is chosen, and
            // setInstrument treats null as "clear the panel".
            return (this.instrumentId.getValue() == null || this.exchangeMarket.getValue() == null || this.currencyCode.getValue() == null) ? null
                    : new InstrumentCode(this.instrumentId.getValue(), this.exchangeMarket.getValue(), this.currencyCode.getValue());
        }
    }

    /**
     * Handles for every live subscription started for the current instrument, including underlying
     * subscriptions added later by async callbacks; unsubscribe releases and clears them together.
     */
    private final List<SubscriptionHandle> priceSubscriptions = new ArrayList<>();
    /**
     * True when the order-pad valuation setting equals "indicativeValue", ignoring case; it picks
     * the label text "Ind Value" or "Th Value".
     */
    private final boolean useFairValue;
    private ObservableValue<InstrumentCode> instrumentCode;
    /**
     * Properties bound through doSafeBind, kept so destroy can unbind them.
     */
    private final List<Property<?>> toUnbind = new ArrayList<>();
    /**
     * Holds the most recently created combining binding; destroy disposes only this one.
     */
    private Binding<InstrumentCode> instrumentCodeBinding;
    /**
     * Set by destroy and checked before subscribing or binding, because server callbacks can
     * arrive after the helper has been torn down.
     */
    private boolean destroyed = false;

    /**
     * Each new code goes to setInstrument, which rebuilds all subscriptions and bindings for it.
     */
    private final ChangeListener<InstrumentCode> instrumentCodeChangeListener = new ChangeListener<InstrumentCode>()
    {
        @Override
        public void changed(ObservableValue<? extends InstrumentCode> observableValue, InstrumentCode oldValue, InstrumentCode newValue)
        {
            setInstrument(newValue);
        }
    };

    @Inject
    public MarketInfoHelper(@Assisted MarketInfoWidget marketInfoWidget, MarketData marketData,
                            ClientTradingService clientTradingService, InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
                            ClientSettings clientSettings)
    {
        this.widget = marketInfoWidget;
        this.marketData = marketData;
        this.clientTradingService = clientTradingService;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
        // "indicativeValue" is passed as the fallback argument, and the result is compared
        // case-insensitively.
        this.useFairValue = clientSettings.get(ClientSetting.ORDER_PAD_OPTION_VALUATION_TYPE, "indicativeValue").equalsIgnoreCase("indicativeValue");
        this.widget.getTheoreticalValueLabel().setText(this.useFairValue ? "Ind Value" : "Th Value");
        // Starts with the quote-request button disabled, since there is no instrument yet.
        updateQuoteRequestState(null);
    }

    /**
     * The listener is removed from the previous source first, so only the new source drives the
     * panel; addListeners then applies the new source's current value at once.
     */
    public void configureMarketInfo(final ObservableValue<InstrumentCode> instrumentCode)
    {
        removeListeners();

        this.instrumentCode = instrumentCode;

        addListeners();
    }

    /**
     * Also shows the empty state. A later subscription callback calls setIsEmpty(false) and shows
     * the details again, but nothing shown here makes these three controls visible again.
     */
    public void hideTheoreticalValue()
    {
        this.widget.getTheoreticalValueLabel().setVisible(false);
        this.widget.getTheoreticalValue().setVisible(false);
        this.widget.getQuoteRequest().setVisible(false);
        this.widget.setIsEmpty(true);
    }

    public void setEmptyText(final String emptyText)
    {
        this.widget.setEmptyText(emptyText);
    }

    public void configureMarketInfo(final ObservableValue<InstrumentId> instrumentId, final ObservableValue<ExchangeMarket> exchangeMarket,
                                    final ObservableValue<String> currencyCode)
    {
        // The binding is stored so destroy can dispose it.
        this.instrumentCodeBinding = new ToInstrumentCodeBinding(instrumentId, exchangeMarket, currencyCode);
        configureMarketInfo(this.instrumentCodeBinding);
    }

    public void configureMarketInfo(final InstrumentId instrumentId, final ObservableValue<ExchangeMarket> exchangeMarket,
                                    final ObservableValue<String> currencyCode)
    {
        // The fixed id is wrapped in a read-only observable, so only market or currency changes
        // trigger a refresh.
        this.instrumentCodeBinding = new ToInstrumentCodeBinding(new ReadOnlyObjectWrapper<>(instrumentId), exchangeMarket, currencyCode);
        configureMarketInfo(this.instrumentCodeBinding);
    }

    public void configureMarketInfo(final Order order)
    {
        // Null for an order with no legs, which makes the binding yield null and the panel clear.
        final InstrumentId instrumentId = getInstrumentIdForLegs(order);

        this.instrumentCodeBinding = new ToInstrumentCodeBinding(new ReadOnlyObjectWrapper<>(instrumentId),
                order.exchangeMarketProperty(), order.currencyCodeProperty());
        configureMarketInfo(this.instrumentCodeBinding);
    }

    public void configureMarketInfo(final InstrumentId instrumentId, final ExchangeMarket exchangeMarket, final String currencyCode)
    {
        // A constant code never changes, so the panel is set once by addListeners and the listener
        // never fires.
        configureMarketInfo(new ReadOnlyObjectWrapper<>(new InstrumentCode(instrumentId, exchangeMarket, currencyCode)));
    }

    public void clear()
    {
        // A null code blanks every field, disables the quote button and shows the empty state.
        configureMarketInfo(new ReadOnlyObjectWrapper<InstrumentCode>(null));
    }

    private void addListeners()
    {
        if (this.instrumentCode != null)
        {
            this.instrumentCode.addListener(this.instrumentCodeChangeListener);
        }
        // The listener fires only on later changes, so the current value is applied here directly;
        // a null source also clears the panel.
        setInstrument(this.instrumentCode != null ? this.instrumentCode.getValue() : null);
    }

    public void destroy()
    {
        // Set before any teardown so async callbacks that land during or after it cannot add
        // subscriptions or bindings.
        this.destroyed = true;
        removeListeners();
        instrumentCode = null;

        for (final Property<?> property : this.toUnbind)
        {
            if (property.isBound())
            {
                property.unbind();
            }
        }
        this.toUnbind.clear();

        // Null when only code-based or Order-free overloads were used, for example clear().
        if (this.instrumentCodeBinding != null)
        {
            this.instrumentCodeBinding.dispose();
        }
        unsubscribe();
    }

    private void removeListeners()
    {
        if (this.instrumentCode != null)
        {
            this.instrumentCode.removeListener(this.instrumentCodeChangeListener);
        }
    }

    /**
     * Clearing the list keeps a second call, from setInstrument and then destroy, from
     * unsubscribing twice.
     */
    private void unsubscribe()
    {
        for (final SubscriptionHandle priceSubscription : this.priceSubscriptions)
        {
            priceSubscription.unsubscribe();
        }
        this.priceSubscriptions.clear();
    }

    /**
     * The returned handle is recorded so the next setInstrument or destroy releases it; after
     * destroy nothing new is subscribed.
     */
    private void doSafeSubscribe(final InstrumentCode instrumentCode, final Subscriber<InstrumentCode, InstrumentPriceData> subscriber)
    {
        if (!this.destroyed)
        {
            this.priceSubscriptions.add(this.instrumentPriceDataSubscriptionManager.subscribe(instrumentCode, subscriber));
        }
    }

    /**
     * The property is recorded so destroy can unbind it; after destroy no binding is made.
     */
    private <T> void doSafeBind(final Property<T> property, final ObservableValue<? extends T> observableValue)
    {
        if (!this.destroyed)
        {
            property.bind(observableValue);
            this.toUnbind.add(property);
        }
    }

    private void setInstrument(final InstrumentCode instrumentCode)
    {
        // Drops subscriptions for the previous instrument, including underlying ones added
        // asynchronously, before acting on the new code.
        unsubscribe();

        if (instrumentCode == null)
        {
            this.widget.getInstrumentDescription().setText("");

            this.widget.getCurrency().setText("");

            // Each field is unbound before it is cleared, because JavaFX rejects setting a bound
            // property.
            unbindAndClear(this.widget.getBid());
            unbindAndClear(this.widget.getAsk());
            unbindAndClear(this.widget.getLast());
            unbindAndClear(this.widget.getBidVolume());
            unbindAndClear(this.widget.getAskVolume());
            unbindAndClear(this.widget.getStatus());
            unbindAndClear(this.widget.getEquilibriumPrice());
            unbindAndClear(this.widget.getSurplusVolume());
            unbindAndClear(this.widget.getTheoreticalValue());
            unbindAndClear(this.widget.getUnderlyingBid());
            unbindAndClear(this.widget.getUnderlyingAsk());
            unbindAndClear(this.widget.getUnderlyingLast());

            updateQuoteRequestState(null);
            this.widget.setIsEmpty(true);
        }
        else
        {
            // All field bindings are made inside the callback, because price data exists only once
            // the subscription delivers it.
            doSafeSubscribe(instrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>()
            {
                @Override
                public void subscribed(final InstrumentCode instrumentCode, final InstrumentPriceData priceData)
                {
                    final Instrument instrument = priceData.getInstrument();
                    MarketInfoHelper.this.widget.setIsEmpty(false);
                    MarketInfoHelper.this.widget.getInstrumentDescription()
                            .setText(instrument.getSecurityAndExchangeCode() + " " + instrument.getDescription());

                    // Currency text is set only when the instrument is priced in price units for
                    // this market and currency.
                    if (instrument.getPriceUnit(instrumentCode.getExchangeMarket(), instrumentCode.getCurrencyCode())
                            == PriceUnitType.PRICE)
                    {
                        MarketInfoHelper.this.widget.getCurrency().setText(instrumentCode.getCurrencyCode());
                    }
                    // Bound directly rather than through doSafeBind; binding again for a new
                    // instrument replaces the previous binding, and unbindAndClear releases it on
                    // a null code.
                    MarketInfoHelper.this.widget.getBid().textProperty().bind(new CurrencyBinding(priceData.bestBidProperty()));
                    MarketInfoHelper.this.widget.getAsk().textProperty().bind(new CurrencyBinding(priceData.bestAskProperty()));
                    MarketInfoHelper.this.widget.getLast().textProperty().bind(new CurrencyBinding(priceData.lastProperty()));

                    MarketInfoHelper.this.widget.getBidVolume().textProperty()
                            .bind(new AbbreviateBinding(priceData.bestBidVolumeProperty()));
                    MarketInfoHelper.this.widget.getAskVolume().textProperty()
                            .bind(new AbbreviateBinding(priceData.bestAskVolumeProperty()));
                    MarketInfoHelper.this.widget.getStatus().textProperty()
                            .bind(new TradingStateBinding(priceData.activeSessionStateProperty()));

                    MarketInfoHelper.this.widget.getEquilibriumPrice().textProperty()
                            .bind(new CurrencyBinding(priceData.equilibriumPriceProperty()));

                    MarketInfoHelper.this.widget.getSurplusVolume().textProperty()
                            .bind(new AbbreviateBinding(priceData.surplusVolumeProperty()));

                    // Fresh holders for each delivery, filled later by async lookups; until then
                    // their CurrencyBindings show "--".
                    final Property<Double> theoreticalValue = new SimpleObjectProperty<>();
                    final Property<BigDecimal> underlyingBid = new SimpleObjectProperty<>();
                    final Property<BigDecimal> underlyingAsk = new SimpleObjectProperty<>();
                    final Property<BigDecimal> underlyingLast = new SimpleObjectProperty<>();

                    bindAsync(priceData, theoreticalValue, underlyingBid, underlyingAsk, underlyingLast);

                    MarketInfoHelper.this.widget.getTheoreticalValue().textProperty()
                            .bind(new CurrencyBinding(theoreticalValue));
                    MarketInfoHelper.this.widget.getUnderlyingBid().textProperty()
                            .bind(new CurrencyBinding(underlyingBid));
                    MarketInfoHelper.this.widget.getUnderlyingAsk().textProperty()
                            .bind(new CurrencyBinding(underlyingAsk));
                    MarketInfoHelper.this.widget.getUnderlyingLast().textProperty()
                            .bind(new CurrencyBinding(underlyingLast));

                    // Enables the quote request only when the instrument has an option type and
                    // the user holds the permission.
                    updateQuoteRequestState(instrument);
                }
            });
        }
    }

    private void unbindAndClear(final TextInputControl textInputControl)
    {
        textInputControl.textProperty().unbind();
        textInputControl.textProperty().setValue("");
    }

    private void updateQuoteRequestState(final Instrument instrument)
    {
        // Permission is read from the current Shiro subject on every call, not cached.
        final boolean isQuoteRequestPermitted = SecurityUtils.getSubject()
                .isPermitted(ClientPermission.MARKET_DATA_ACCESS_PRICE_QUOTATION);

        if (isQuoteRequestPermitted && instrument != null && instrument.getOptionType() != null)
        {
            this.widget.getQuoteRequest().setDisable(false);
            // The handler captures this instrument, so each enable installs a handler for the
            // current one.
            this.widget.getQuoteRequest().setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(final ActionEvent actionEvent)
                {
                    MarketInfoHelper.this.clientTradingService.quoteRequest(instrument.getInstrumentId(),
                            instrument.getSecurityAndExchangeCode(), null, 0L);
                }
            });
        }
        else
        {
            this.widget.getQuoteRequest().setDisable(true);
        }
    }

    /**
     * Does nothing for null price data. The theoretical value is computed only for instruments
     * with an option type, while the underlying lookup runs for every instrument.
     */
    public void bindAsync(final InstrumentPriceData priceData, final Property<Double> theoreticalValue,
                          final Property<BigDecimal> underlyingBid, final Property<BigDecimal> underlyingAsk, final Property<BigDecimal> underlyingLast)
    {
        if (priceData != null)
        {
            if (priceData.getInstrument().getOptionType() != null)
            {
                bindOptionValuationAsync(theoreticalValue, priceData);
            }
            bindUnderlyingAsync(underlyingBid, underlyingAsk, underlyingLast, priceData);
        }
    }

    /**
     * Asks the server for the underlying instrument id. A null answer leaves the underlying fields
     * at "--". The underlying code reuses the option's exchange market and currency.
     */
    private void bindUnderlyingAsync(final Property<BigDecimal> underlyingBid, final Property<BigDecimal> underlyingAsk,
                                     final Property<BigDecimal> underlyingLast, final InstrumentPriceData priceData)
    {
        final Instrument instrument = priceData.getInstrument();
        this.marketData.getClientContext().getUnderlyingInstrumentId(instrument.getInstrumentId().getId())
                .fire(new IgnoringReceiver<Integer>()
                {
                    @Override
                    public void onSuccess(final Integer underlyingInstrumentId)
                    {
                        if (underlyingInstrumentId != null)
                        {
                            final InstrumentCode optionInstrumentCode = priceData.getInstrumentCode();
                            final InstrumentCode underlyingInstrumentCode = new InstrumentCode(
                                    InstrumentId.forId(underlyingInstrumentId),
                                    optionInstrumentCode.getExchangeMarket(), optionInstrumentCode.getCurrencyCode());

                            doSafeSubscribe(underlyingInstrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>()
                            {
                                @Override
                                public void subscribed(final InstrumentCode instrumentCode,
                                                       final InstrumentPriceData underlyingPriceData)
                                {
                                    // Binding through doSafeBind lets destroy release these
                                    // holders and skips binding if destroy already ran.
                                    doSafeBind(underlyingBid, underlyingPriceData.bestBidProperty());
                                    doSafeBind(underlyingAsk, underlyingPriceData.bestAskProperty());
                                    doSafeBind(underlyingLast, underlyingPriceData.lastProperty());
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Fetches the option's valuation parameters. A non-null response subscribes to the underlying
     * and computes the premium. A null response unbinds and nulls the holder so the field shows
     * "--".
     */
    private void bindOptionValuationAsync(final Property<Double> theoreticalValue, final InstrumentPriceData optionPriceData)
    {
        this.marketData.getOptionValuationParameterSet(optionPriceData.getInstrumentId(),
                new IgnoringReceiver<OptionValuationParameterSetAndStockCode>()
                {
                    @Override
                    public void onSuccess(final OptionValuationParameterSetAndStockCode response)
                    {
                        if (response != null)
                        {
                            final InstrumentCode optionInstrumentCode = optionPriceData.getInstrumentCode();
                            final InstrumentCode underlyingInstrumentCode = new InstrumentCode(response.getUnderlyingInstrumentId(),
                                    optionInstrumentCode.getExchangeMarket(), optionInstrumentCode.getCurrencyCode());
                            final OptionValuationParameterSet optionValuationParameterSet = response
                                    .getOptionValuationParameterSet();

                            doSafeSubscribe(underlyingInstrumentCode, new Subscriber<InstrumentCode, InstrumentPriceData>()
                            {
                                @Override
                                public void subscribed(final InstrumentCode instrumentCode,
                                                       final InstrumentPriceData underlyingPriceData)
                                {
                                    onAllPriceDataAvailable(optionPriceData, optionValuationParameterSet, underlyingPriceData,
                                            theoreticalValue);
                                }
                            });
                        }
                        else
                        {
                            theoreticalValue.unbind();
                            theoreticalValue.setValue(null);
                        }
                    }
                });
    }

    /**
     * Binds the holder to the valuation's premium before running the task, so the premium the task
     * computes reaches the field.
     */
    private void onAllPriceDataAvailable(final InstrumentPriceData optionPriceData,
                                         final OptionValuationParameterSet optionValuationParameterSet,
                                         final InstrumentPriceData underlyingPriceData,
                                         final Property<Double> theoreticalValue)
    {
        final OptionValuation optionValuation = new OptionValuation(optionPriceData.getInstrument(), optionPriceData);
        optionValuation.setValuationParameterSet(optionValuationParameterSet);
        doSafeBind(theoreticalValue, optionValuation.premiumProperty());

        BigDecimal underlyingLtp = underlyingPriceData.lastProperty().getValue();
        // Falls back to the close when there is no last price, for example when the underlying has
        // not traded yet.
        if (underlyingLtp == null)
        {
            underlyingLtp = underlyingPriceData.closeProperty().getValue();
        }

        final OptionValuationTask valuationTask = new OptionValuationTask(underlyingLtp, optionValuation);
        // Runs the task on the calling thread, not on a background executor.
        valuationTask.run();
    }

    /**
     * Returns null for zero legs, the leg's id for one leg, and the order's own id for two or more
     * legs.
     */
    protected InstrumentId getInstrumentIdForLegs(final Order order)
    {
        final ObservableList<OrderLeg> orderLegs = order.legsProperty();
        if (orderLegs.size() == 0)
        {
            return null;
        }
        if (orderLegs.size() == 1)
        {
            return orderLegs.iterator().next().getInstrumentId();
        }
        return order.getInstrumentId();
    }

    /**
     * Renders a volume through NumberAbbreviator, or "--" when the value is null.
     */
    private static class AbbreviateBinding extends StringBinding
    {
        private final ObservableValue<? extends Number> observableValue;

        public AbbreviateBinding(final ObservableValue<? extends Number> observableValue)
        {
            this.observableValue = observableValue;
            bind(new Observable[]{observableValue});
        }

        @Override
        protected String computeValue()
        {
            final Number value = this.observableValue.getValue();
            if (value != null)
            {
                final NumberAbbreviator.AbbreviationResult abbreviated = NumberAbbreviator.abbreviate(value);
                return abbreviated.getText();
            }
            else
            {
                return "--";
            }
        }
    }

    /**
     * Renders a price with the shared currency format, or "--" when the value is null.
     */
    private static class CurrencyBinding extends StringBinding
    {
        private final ObservableValue<? extends Number> observableValue;

        public CurrencyBinding(final ObservableValue<? extends Number> observableValue)
        {
            this.observableValue = observableValue;
            bind(new Observable[]{observableValue});
        }

        @Override
        protected String computeValue()
        {
            final Number value = this.observableValue.getValue();
            if (value != null)
            {
                return Formats.CURRENCY_FORMAT.format(value);
            }
            else
            {
                return "--";
            }
        }
    }

    /**
     * Renders a trading state's name in camel case through EnumUtil, or "--" when there is no
     * state.
     */
    private static class TradingStateBinding extends StringBinding
    {
        private final ObservableValue<TradingState> observableValue;

        public TradingStateBinding(final ObservableValue<TradingState> observableValue)
        {
            this.observableValue = observableValue;
            bind(new Observable[]{observableValue});
        }

        @Override
        protected String computeValue()
        {
            final TradingState value = this.observableValue.getValue();
            if (value != null)
            {
                return EnumUtil.getNameAsCamelCase(value.nameProperty().getValue());
            }
            else
            {
                return "--";
            }
        }
    }

    /**
     * A receiver that only logs server failures, so a failed lookup leaves the affected fields
     * showing "--".
     */
    private static abstract class IgnoringReceiver<T> extends AbstractReceiver<T>
    {
        @Override
        public void onFailure(final InvocationFailure failure)
        {
            logMessage("Server Failure", String.format("Server invocation failed:\n\n[%s]", failure.getMessage()));
        }
    }
}
