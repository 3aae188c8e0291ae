/*
 * Shows the trades, a chart series and price data for one instrument code inside a widget, and
 * follows changes to the widget context's instrument code. A listener on that code calls
 * showDeals, which closes the old subscription and subscribes through
 * DealsAndPriceDataSubscriptionManager. Its callback publishes the deals, a chart list owned by
 * this widget and the price data through read-only properties that DealsWidgetView reads. The view
 * is built in viewWillShow and torn down in viewDidHide, which also hands the chart list back;
 * viewDidShow then calls showDeals again so a fresh list is made. Chart hiding and linking are
 * kept as flags on the widget context. When the widget is linked and visible, instrument and
 * option selection events from the same window change its instrument code.
 */
package au.com.bravitro.trademax.client.widget.deals;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.events.OptionSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentCodeSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.dma.cancel.CancelTradePresenter;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;

public class DealsWidget extends AbstractWidgetWithInstrumentCodeSearch {

    /**
     * Flag name stored on the widget context while the chart is hidden; onInit reads the same text
     * as a literal.
     */
    public static final String DEALS_WIDGET_HIDE_CHART = "DEALS_WIDGET_HIDE_CHART";

    /**
     * Flag name for linking to instrument selection; onInit checks it with the literal
     * "DEALS_WIDGET_LINKED".
     */
    private static final String LINKED_TO_INSTRUMENT_SELECTION = "DEALS_WIDGET_LINKED";
    private final MarketData marketData;
    private final EventBus eventBus;
    private final OrdersData ordersData;
    private final AppContext appContext;
    private final RadioMenuItem showChartRadio = new RadioMenuItem("Show Chart");
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");
    private final SimpleBooleanProperty hideChart = new SimpleBooleanProperty();
    private final Provider<CancelTradePresenter> cancelTradePresenterProvider;
    private final DealsAndPriceDataSubscriptionManager dealsAndPriceDataSubscriptionManager;
    private final SimpleObjectProperty<InstrumentPriceData> instrumentPriceData = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Deals> dealData = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<ObservableList<XYChart.Data<Number, Number>>> chartData = new SimpleObjectProperty<>();
    /**
     * The four fields below describe the open subscription: its handle, the deals it delivered,
     * the chart list made from them and the code it was opened for.
     */
    private SubscriptionHandle dealDataSubscriptionHandle;
    private Deals subscribedDeals;
    /**
     * Made by subscribedDeals.createDisposableChartData and must be given back through
     * subscribedDeals.disposeChartData before it is dropped or replaced.
     */
    private ObservableList<XYChart.Data<Number, Number>> disposableChartData;
    private InstrumentCode currentInstrumentCode;
    private DealsWidgetView view;
    /**
     * True only between viewDidShow and viewDidHide; handleInstrumentSelected ignores selections
     * while false.
     */
    private boolean visible;
    /**
     * Kept in a field so destroy can remove the same instance from the instrument code property.
     */
    private final ChangeListener<InstrumentCode> listener = new ChangeListener<InstrumentCode>() {
        @Override
        public void changed(ObservableValue<? extends InstrumentCode> observableValue, InstrumentCode oldValue, InstrumentCode newValue) {
            showDeals(newValue);
        }
    };

    @Inject
    protected DealsWidget(MarketData marketData,
            AppContext appContext,
            OrdersData ordersData,
            Provider<CancelTradePresenter> cancelTradePresenterProvider,
            EventBus eventBus,
            DealsAndPriceDataSubscriptionManager dealsAndPriceDataSubscriptionManager,
            Provider<ClientContext> clientContextProvider) {
        super(WidgetType.WIDGET_DEALS, clientContextProvider);
        this.marketData = marketData;
        this.eventBus = eventBus;
        this.ordersData = ordersData;
        this.appContext = appContext;
        this.cancelTradePresenterProvider = cancelTradePresenterProvider;
        this.dealsAndPriceDataSubscriptionManager = dealsAndPriceDataSubscriptionManager;

        // Keeps hideChart and the context flag in step with the radio, so the flag changes as soon
        // as the user toggles it rather than at save time.
        this.showChartRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldBoolean, Boolean newBoolean) {
                if (newBoolean) {
                    hideChart.setValue(false);
                    getContext().removeFlag(DEALS_WIDGET_HIDE_CHART);
                } else {
                    hideChart.setValue(true);
                    getContext().setFlag(DEALS_WIDGET_HIDE_CHART);
                }
            }
        });

        initWidget(null);

        // From here on the @Subscribe methods receive bus events; destroy unregisters.
        eventBus.register(this);
    }

    @Override
    public Node getNode() {
        return view;
    }

    @Override
    public void viewWillShow() {
        // A new view is built on each show and is given this widget so it can bind to the
        // read-only properties below.
        view = new DealsWidgetView(this, marketData, eventBus, getContext(), ordersData, appContext);
    }

    @Override
    public void viewDidShow() {
        // For the code already shown, showDeals takes its else branch and only rebuilds the chart
        // list that viewDidHide disposed; for a new code it subscribes.
        showDeals(getContext().instrumentCodeProperty().getValue());
        visible = true;
    }

    @Override
    public void viewDidHide() {
        // Only the chart list is given back; the subscription stays open while the widget is
        // hidden.
        disposeChartData();
        view.destroy();
        view = null;
        visible = false;
    }

    @Override
    public boolean configureContextMenu(ContextMenu menu) {
        menu.getItems().addAll(showChartRadio, linkedToInstrumentSelectionRadio);
        return true;
    }

    /**
     * Takes a new presenter from the provider on each call and starts it for the given deal and
     * side.
     */
    void cancelDeal(Node parent, InstrumentId instrumentId, Deal deal, SideTypeProxy side) {
        cancelTradePresenterProvider.get().start(parent, instrumentId, deal, side);
    }

    @Override
    protected void onInit(WidgetContext context) {
        context.instrumentCodeProperty().addListener(listener);

        // If the hide flag is absent, selecting showChartRadio changes its value and fires the
        // radio listener, which removes the flag again; if present, the radio stays unselected and
        // nothing fires.
        hideChart.set(context.getFlags().contains("DEALS_WIDGET_HIDE_CHART"));
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains("DEALS_WIDGET_LINKED"));
        showChartRadio.setSelected(!hideChart.get());
    }

    @Override
    public void widgetContextWillSave() {
        // The linked flag is written only here, unlike the chart flag, which the radio listener
        // writes at once.
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Removing the listener first stops a later code change from opening a new subscription
        // after teardown.
        getContext().instrumentCodeProperty().removeListener(listener);
        unsubscribeDeals();
        // view is null when the widget is hidden, since viewDidHide cleared it.
        if (view != null) view.destroy();
        eventBus.unregister(this);
    }

    private void disposeChartData() {
        // subscribedDeals is left set, so showDeals can build a fresh list from it for the same
        // code.
        if (subscribedDeals != null && disposableChartData != null) {
            subscribedDeals.disposeChartData(disposableChartData);
            disposableChartData = null;
        }
    }

    private void unsubscribeDeals() {
        // The chart list goes back to the deals before the subscription is closed; subscribedDeals
        // itself is not cleared here.
        disposeChartData();
        if (dealDataSubscriptionHandle != null) {
            dealDataSubscriptionHandle.unsubscribe();
            dealDataSubscriptionHandle = null;
        }
    }

    private void showDeals(final InstrumentCode instrumentCode) {
        // A null code is ignored and leaves the current subscription as it is.
        if (instrumentCode == null) return;

        // With codes A then B, A's subscription is closed and the subtitle cleared until B's data
        // arrives; with A then A, nothing is resubscribed. On the first call currentInstrumentCode
        // is null, so equals is false and a subscription opens.
        if (!instrumentCode.equals(currentInstrumentCode)) {
            unsubscribeDeals();
            currentInstrumentCode = instrumentCode;
            setSubTitle("");
            dealDataSubscriptionHandle = dealsAndPriceDataSubscriptionManager.subscribe(instrumentCode, new Subscriber<InstrumentCode, DealsAndPriceData>() {
                @Override
                public void subscribed(InstrumentCode instrumentCode, DealsAndPriceData dealsAndPriceData) {
                    // ignore data arriving for an instrument that is no longer shown
                    if (instrumentCode.equals(currentInstrumentCode)) {
                        // The context's instrument is taken from the price data each time data
                        // arrives.
                        getContext().setInstrument(dealsAndPriceData.getPriceData().getInstrument());
                        subscribedDeals = dealsAndPriceData.getDeals();
                        // Each delivery makes a new chart list for the view to bind to.
                        disposableChartData = subscribedDeals.createDisposableChartData();
                        setCurrentDealData(subscribedDeals);
                        setCurrentChartData(disposableChartData);
                        setCurrentPriceData(dealsAndPriceData.getPriceData());
                        updateTitleForInstrumentAndExchange(instrumentCode, dealsAndPriceData.getPriceData());
                    }
                }
            });
        } else {
            // Same code: only the chart list is renewed. If data has not yet arrived,
            // subscribedDeals is null, no list is made here, and the callback will make one.
            disposeChartData();
            if (subscribedDeals != null) {
                disposableChartData = subscribedDeals.createDisposableChartData();
                setCurrentChartData(disposableChartData);
            }
        }
    }

    @Subscribe
    public void onInstrumentSelectedEvent(InstrumentSelectedEvent evt) {
        handleInstrumentSelected(evt.getSourceWindow(), evt.getInstrumentCode());
    }

    @Subscribe
    public void onOptionSelectedEvent(OptionSelectedEvent evt) {
        handleInstrumentSelected(evt.getSourceWindow(), evt.getOptionPriceData().getInstrumentCode());
    }

    private void handleInstrumentSelected(TradeMaxWindow sourceWindow, InstrumentCode instrumentCode) {
        // All three must hold: the view is showing, the Linked radio is selected and the event
        // came from this widget's window. Setting the code fires the listener, which calls
        // showDeals.
        if(visible && linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(sourceWindow)) getContext().setInstrumentCode(instrumentCode);
    }

    private void setCurrentDealData(Deals deals) {
        dealData.setValue(deals);
    }

    private void setCurrentPriceData(InstrumentPriceData priceData) {
        instrumentPriceData.setValue(priceData);
    }

    private void setCurrentChartData(ObservableList<XYChart.Data<Number, Number>> disposableChartData) {
        chartData.setValue(disposableChartData);
    }

    private void updateTitleForInstrumentAndExchange(InstrumentCode instrumentCode, InstrumentPriceData instrumentPriceData) {
        // An empty or null description falls back to the security-and-exchange code. If that is
        // null too, String.valueOf gives the subtitle the text "null" before " - " and the
        // exchange market's display name.
        String instrumentDescription = instrumentPriceData.descriptionProperty().getValue();
        if (Strings.isNullOrEmpty(instrumentDescription))
            instrumentDescription = instrumentPriceData.securityAndExchangeCodeProperty().getValue();
        setSubTitle(new StringBuilder(String.valueOf(instrumentDescription)).append(" - ").append(instrumentCode.getExchangeMarket().getDisplayName()).toString());
    }

    /**
     * Read-only views of the widget's state, for the view in this package to bind to; only this
     * class sets them.
     */
    ReadOnlyBooleanProperty hideChartProperty() {
        return hideChart;
    }

    ReadOnlyObjectProperty<Deals> dealDataProperty() {
        return dealData;
    }

    ReadOnlyObjectProperty<ObservableList<XYChart.Data<Number, Number>>> chartDataProperty() {
        return chartData;
    }

    ReadOnlyObjectProperty<InstrumentPriceData> instrumentPriceDataProperty() {
        return instrumentPriceData;
    }
}
