/*
 * Builds a market-depth widget for one instrument and exposes its state to DepthWidgetView through
 * read-only JavaFX properties. When the context's instrument code changes, showDepth drops the old
 * data subscription and opens a new one. Each callback then pushes deals, price data, depth and
 * chart series into those properties. Context-menu radio items choose between the detail and
 * rolled-up modes and whether the chart is shown, and these choices are saved as context flags and
 * read back in onInit. The widget also passes order, amend, cancel and working-line actions from
 * the view to order-pad presenters. It listens on the event bus for instrument selections from
 * linked widgets.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.TradeMaxWindow;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.events.OptionSelectedEvent;
import au.com.bravitro.trademax.client.events.PriceRangeHighLightSettingUpdateEvent;
import au.com.bravitro.trademax.client.marketdata.Deals;
import au.com.bravitro.trademax.client.marketdata.DepthData;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.DepthAggregation;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.settings.ClientSetting;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.telemetry.Span;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentCodeSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.dma.cancel.CancelTradePresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orders.OperatorWorkingTickHelper;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

/**
 * Holds one subscription at a time, keyed by instrumentCode. The view is created on each show and
 * destroyed on each hide, while the subscription lives until the code changes or the widget is
 * destroyed.
 */
public class DepthWidget extends AbstractWidgetWithInstrumentCodeSearch {

    private static final Logger logger = Logger.getLogger(DepthWidget.class.getName());
    /**
     * Context flag set while the chart is hidden. It is written both when the chart radio changes
     * and again in widgetContextWillSave.
     */
    public static final String DEPTH_WIDGET_HIDE_CHART = "DEPTH_WIDGET_HIDE_CHART";
    /**
     * Context flag set when the rolled-up depth radio is selected at save time. When it is absent,
     * onInit selects the detail radio.
     */
    public static final String DEPTH_WIDGET_SHOW_DEPTH = "DEPTH_WIDGET_SHOW_DEPTH";
    /**
     * Context flag that persists the Linked radio, which gates handleInstrumentSelected.
     */
    private static final String LINKED_TO_INSTRUMENT_SELECTION = "DEPTH_WIDGET_LINKED";

    private final MarketData marketData;
    private final OrderPadPresenterFactory orderPadPresenterFactory;
    private final OrdersData ordersData;
    private final EventBus eventBus;
    private final AppContext appContext;
    private final MessageBox messageBox;
    private final Provider<CancelTradePresenter> cancelTradePresenterProvider;
    private final OperatorWorkingTickHelper operatorWorkingTickHelper;

    private DepthWidgetView view;

    /**
     * The detail and depth radios share one ToggleGroup built in the constructor. The chart and
     * Linked radios are not in it, so each of those two toggles on its own.
     */
    private final RadioMenuItem showDetailRadio = new RadioMenuItem("Show Detail");
    private final RadioMenuItem showRolledUpRadio = new RadioMenuItem("Show Depth");
    private final RadioMenuItem showChartRadio = new RadioMenuItem("Show Chart");
    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");

    /**
     * True hides the chart in the view. It is kept in step with showChartRadio, which the chart
     * radio listener drives.
     */
    private final SimpleBooleanProperty hideChart = new SimpleBooleanProperty();
    private final SimpleObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.DEPTH);
    /**
     * False while the current depth source is already aggregated. While false, the detail and
     * depth radios are disabled and the widget is forced into DEPTH mode.
     */
    private final BooleanProperty controlsEnabled = new SimpleBooleanProperty(false);

    private final SimpleObjectProperty<InstrumentPriceData> instrumentPriceData = new SimpleObjectProperty<>();
    /**
     * Price data for ExchangeMarket.ASX from the latest callback. onStateOrEquilibriumPriceChanged
     * reads its session state and equilibrium price to set the three status flags below.
     */
    private final SimpleObjectProperty<InstrumentPriceData> instrumentPriceDataASX = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<DepthData> depthData = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<Deals> dealData = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<ObservableList<XYChart.Data<Number, Number>>> chartBuyDepth = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<ObservableList<XYChart.Data<Number, Number>>> chartSellDepth = new SimpleObjectProperty<>();
    private final SimpleBooleanProperty showInstrumentStatus = new SimpleBooleanProperty();
    /**
     * The CXA and ASX status flags start true, and showInstrumentStatus starts false. They keep
     * these values until onStateOrEquilibriumPriceChanged runs with non-null ASX price data.
     */
    private final SimpleBooleanProperty showCXAInstrumentStatus = new SimpleBooleanProperty(true);
    private final SimpleBooleanProperty showASXInstrumentStatus = new SimpleBooleanProperty(true);

    private final SimpleBooleanProperty showPriceRangeHighlighting = new SimpleBooleanProperty(false);
    private final DepthDealsPriceDataSubscriptionManager depthDealsPriceDataSubscriptionManager;
    /**
     * Removal handles for the two listeners added in setInstrumentPriceDataASX.
     * removeASXPriceListeners releases them during cleanup.
     */
    private RemoveHandler equilibriumPriceListenerRemoveHandle;
    private RemoveHandler activeSessionStateListenerRemoveHandle;
    /**
     * Each of these listeners mirrors one aggregated depth side into a chart series. Null means
     * the chart is not following live depth, for example after viewDidHide.
     */
    private DepthChangeListener buyDepthListener;
    private DepthChangeListener sellDepthListener;
    /**
     * Handle for the live subscription to instrumentCode. It is null before the first code and
     * after cleanup.
     */
    private SubscriptionHandle depthDealsPriceSubscriptionHandle;
    /**
     * Last code subscribed to. showDepth compares against it to skip re-subscribing, and the
     * subscriber callback compares against it to ignore stale updates.
     */
    private InstrumentCode instrumentCode;
    private Instrument instrument;
    /**
     * Set true only after viewDidShow has loaded depth, and false on hide. Linked instrument
     * selection is applied only while this is true.
     */
    private boolean visible = false;

    ReadOnlyBooleanProperty hideChartProperty() {
        return hideChart;
    }

    ReadOnlyObjectProperty<Mode> modeProperty() {
        return mode;
    }


    ReadOnlyObjectProperty<DepthData> depthDataProperty() {
        return depthData;
    }

    ReadOnlyObjectProperty<Deals> dealDataProperty() {
        return dealData;
    }

    ReadOnlyObjectProperty<ObservableList<XYChart.Data<Number, Number>>> chartBuyDepthProperty() {
        return chartBuyDepth;
    }

    ReadOnlyObjectProperty<ObservableList<XYChart.Data<Number, Number>>> chartSellDepthProperty() {
        return chartSellDepth;
    }

    ReadOnlyObjectProperty<InstrumentPriceData> instrumentPriceDataProperty() {
        return instrumentPriceData;
    }

    ReadOnlyObjectProperty<InstrumentPriceData> instrumentPriceDataASXProperty() {
        return instrumentPriceDataASX;
    }

    ReadOnlyBooleanProperty showInstrumentStatusProperty() {
        return showInstrumentStatus;
    }

    ReadOnlyBooleanProperty showCXAInstrumentStatusProperty() {
        return showCXAInstrumentStatus;
    }

    ReadOnlyBooleanProperty showASXInstrumentStatusProperty() {
        return showASXInstrumentStatus;
    }

    @Inject
    public DepthWidget(
            final MarketData marketData,
            final Provider<ClientContext> clientContextProvider,
            final EventBus eventBus,
            final AppContext appContext,
            final MessageBox messageBox,
            final OrdersData ordersData,
            final OrderPadPresenterFactory orderPadPresenterFactory,
            final Provider<CancelTradePresenter> cancelTradePresenterProvider,
            final OperatorWorkingTickHelper operatorWorkingTickHelper,
            final DepthDealsPriceDataSubscriptionManager depthDealsPriceDataSubscriptionManager,
            final ClientSettings clientSettings) {
        // Hands the widget type and the client context provider to the base widget.
        super(WidgetType.WIDGET_DEPTH, clientContextProvider);
        this.eventBus = eventBus;
        this.marketData = marketData;
        this.orderPadPresenterFactory = orderPadPresenterFactory;
        this.appContext = appContext;
        this.messageBox = messageBox;
        this.ordersData = ordersData;
        this.cancelTradePresenterProvider = cancelTradePresenterProvider;
        this.operatorWorkingTickHelper = operatorWorkingTickHelper;
        this.depthDealsPriceDataSubscriptionManager = depthDealsPriceDataSubscriptionManager;
        // Putting the detail and depth radios in one group makes them mutually exclusive. Each
        // listener reacts only to becoming selected, so the deselected side does not reset mode.
        ToggleGroup group = new ToggleGroup();
        showDetailRadio.setToggleGroup(group);
        showRolledUpRadio.setToggleGroup(group);
        showDetailRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean selected) {
                if (selected) {
                    mode.setValue(Mode.DETAIL);
                }
            }
        });
        showRolledUpRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean selected) {
                if (selected) {
                    mode.setValue(Mode.DEPTH);
                }
            }
        });;
        // Writes the chart choice to both hideChart and the context flag right away, so it takes
        // effect before the next save.
        showChartRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean aBoolean, final Boolean selected) {
                if (selected) {
                    hideChart.setValue(false);
                    getContext().removeFlag(DEPTH_WIDGET_HIDE_CHART);
                } else {
                    hideChart.setValue(true);
                    getContext().setFlag(DEPTH_WIDGET_HIDE_CHART);
                }
            }
        });
        // Detail is selected before initWidget, so the group starts in DETAIL mode. onInit can
        // then switch it from the saved flags.
        showDetailRadio.setSelected(true);
        initWidget(null);
        // The setting is stored as text and defaults to "true". Any value other than "true" (case
        // ignored) turns highlighting off until a PriceRangeHighLightSettingUpdateEvent arrives.
        showPriceRangeHighlighting.setValue(Boolean.valueOf(clientSettings.get(ClientSetting.PRICE_RANGE_HIGHLIGHTING, "true")));
        // Registration lets the @Subscribe methods receive bus events. destroy unregisters the
        // widget.
        eventBus.register(this);
    }

    @Override
    public Node getNode() {
        // Returns null while the widget is hidden, because viewDidHide clears view.
        return view;
    }

    @Override
    public void viewWillShow() {
        // A fresh view is built on every show, because viewDidHide destroys the previous one.
        view = new DepthWidgetView(this, appContext, ordersData, marketData, getContext());
        view.onInitWidgetContext(getContext());
    }

    @Override
    public void viewDidShow() {
        // Loading depth for the current context code covers both cases. A first show subscribes,
        // and a re-show of the same code only rebuilds the chart listeners released on hide.
        // visible is set afterwards, so linked selections are ignored until the data path exists.
        showDepth(getContext().instrumentCodeProperty().getValue());
        visible = true;
    }

    @Override
    public void viewDidHide() {
        visible = false;
        // Only the chart listeners are released here. The subscription and the data properties
        // stay alive, so a later show can reuse them without subscribing again.
        removeDepthChartListeners();

        if (view != null) {
            view.destroy();
        }
        this.view = null;
    }

    @Override
    public boolean configureContextMenu(final ContextMenu menu) {
        // The same radio instances are added to each menu built. Only the detail and depth choices
        // are bound to controlsEnabled, so they grey out for aggregated sources.
        menu.getItems().addAll(showDetailRadio, showRolledUpRadio, showChartRadio, linkedToInstrumentSelectionRadio);
        showDetailRadio.disableProperty().bind(Bindings.not(controlsEnabled));
        showRolledUpRadio.disableProperty().bind(Bindings.not(controlsEnabled));
        return true;
    }

    @Override
    protected void onInit(final WidgetContext context) {
        // From here on, every change to the context's instrument code goes through showDepth.
        context.instrumentCodeProperty().addListener(listener);
        // Restores saved state from flags. For example, flags holding only DEPTH_WIDGET_SHOW_DEPTH
        // give chart shown, depth radio selected and Linked off.
        hideChart.set(context.getFlags().contains(DEPTH_WIDGET_HIDE_CHART));
        showChartRadio.setSelected(!hideChart.get());
        boolean showDepth = context.getFlags().contains(DEPTH_WIDGET_SHOW_DEPTH);
        // Selecting within the toggle group fires the radio listeners, so mode follows the
        // restored choice.
        showRolledUpRadio.setSelected(showDepth);
        showDetailRadio.setSelected(!showDepth);
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));
    }

    @Override
    public void widgetContextWillSave() {
        // Mirrors the current choices into context flags, so that onInit restores the same state
        // later.
        if (hideChart.get()) {
            getContext().setFlag(DEPTH_WIDGET_HIDE_CHART);
        } else {
            getContext().removeFlag(DEPTH_WIDGET_HIDE_CHART);
        }
        if (linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
        }
        if (showRolledUpRadio.selectedProperty().get()) {
            getContext().setFlag(DEPTH_WIDGET_SHOW_DEPTH);
        } else {
            getContext().removeFlag(DEPTH_WIDGET_SHOW_DEPTH);
        }
        if (view != null) {
            view.widgetContextWillSave(getContext());
        }
    }

    @Override
    public void destroy() {
        // Teardown order: the base widget first, then the code listener so no further showDepth
        // runs, then the subscription and listeners, then the view and the bus registration.
        super.destroy();
        getContext().instrumentCodeProperty().removeListener(listener);
        cleanup();
        if (view != null) {
            view.destroy();
        }
        eventBus.unregister(this);
        instrument = null;
    }

    @Subscribe
    public void onInstrumentSelectedEvent(final InstrumentSelectedEvent event) {
        // Instrument and option selections both end in handleInstrumentSelected, which applies the
        // code only if this widget is linked.
        handleInstrumentSelected(event.getSourceWindow(), event.getInstrumentCode());
    }

    @Subscribe
    public void onOptionsSelected(final OptionSelectedEvent event) {
        handleInstrumentSelected(event.getSourceWindow(), event.getOptionPriceData().getInstrumentCode());
    }

    @Subscribe
    public void onPriceRangeHighlightSettingsUpdated(final PriceRangeHighLightSettingUpdateEvent event) {
        // Updates the highlighting flag that the view observes through
        // showPriceRangeHighLightingProperty.
        showPriceRangeHighlighting.setValue(event.isHighLightPriceRanges());
    }

    public boolean showPriceRangeHighLighting() {
        return showPriceRangeHighlighting.get();
    }

    public ObservableValue<Boolean> showPriceRangeHighLightingProperty() {
        return showPriceRangeHighlighting;
    }

    private void handleInstrumentSelected(final TradeMaxWindow sourceWindow, final InstrumentCode instrumentCode) {
        // Three conditions must all hold: the widget is showing, Linked is selected, and the event
        // came from the same window. Setting the context code then fires the context listener,
        // which calls showDepth.
        if (visible && linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(sourceWindow)) {
            getContext().setInstrumentCode(instrumentCode);
        }
    }

    public void showDepth(final InstrumentCode instrumentCode) {
        // A null code only clears the instrument. The subscription, the chart and instrumentCode
        // are left untouched. The same code again only brings back the chart listeners that
        // viewDidHide released.
        if (instrumentCode == null) {
            instrument=null;
        }
        else if (!instrumentCode.equals(this.instrumentCode)) {
            // Releases the previous subscription and its listeners before switching codes. The
            // subtitle is blanked until the first callback supplies a description.
            cleanup();
            setSubTitle("");
            this.instrumentCode = instrumentCode;
            depthDealsPriceSubscriptionHandle = depthDealsPriceDataSubscriptionManager.subscribe(instrumentCode, new Subscriber<InstrumentCode, DepthDealsPriceData>() {
                @Override
                public void subscribed(final InstrumentCode instrumentCode, final DepthDealsPriceData depthDealsPriceData) {
                    // Updates that arrive for a code other than the current one are dropped. This
                    // keeps a late callback from an old subscription from overwriting the new
                    // instrument.
                    if (instrumentCode.equals(DepthWidget.this.instrumentCode)) {
                        DepthWidget.this.instrument = depthDealsPriceData.getPriceData().getInstrument();
                        DepthWidget.this.getContext().setInstrument(DepthWidget.this.instrument);
                        // Deals, price and depth are published before the chart and the ASX price
                        // data. The title is set last, from the price data of the same update.
                        setCurrentDealData(depthDealsPriceData.getDeals());
                        setCurrentPriceData(depthDealsPriceData.getPriceData());
                        setCurrentDepthData(depthDealsPriceData.getDepthData());
                        setCurrentChartData(depthDealsPriceData.getDepthData());
                        setInstrumentPriceDataASX(depthDealsPriceData.getPriceDataASX());
                        updateTitleForInstrumentAndExchange(instrumentCode, depthDealsPriceData.getPriceData());
                    }
                }
            });
        }
        else if (buyDepthListener == null && depthData.getValue() != null) {
            // Reached only for the same code with no chart listener. Rebuilds the chart series
            // from the depth data already held, without subscribing again.
            setCurrentChartData(depthData.getValue());
        }
    }

    private void updateTitleForInstrumentAndExchange(final InstrumentCode instrumentCode, final InstrumentPriceData instrumentPriceData) {
        // Prefers the instrument description and falls back to the security-and-exchange code when
        // the description is null or empty. For example, a blank description with code "ABC" and a
        // market display name "X" gives "ABC - X".
        String instrumentDescription = instrumentPriceData.descriptionProperty().getValue();
        if (Strings.isNullOrEmpty(instrumentDescription)) {
            instrumentDescription = instrumentPriceData.securityAndExchangeCodeProperty().getValue();
        }
        setSubTitle(instrumentDescription + " - " + instrumentCode.getExchangeMarket().getDisplayName());
    }

    private void setInstrumentPriceDataASX(final InstrumentPriceData instrumentPriceData) {
        // The property is set before onStateOrEquilibriumPriceChanged runs, so a null argument
        // makes that method return early before its switch is reached.
        this.instrumentPriceDataASX.setValue(instrumentPriceData);
        if (instrumentPriceData != null) {
            // The exchange market is captured once, so later equilibrium or session changes
            // recompute the status flags for this same market.
            final ExchangeMarket exchangeMarket = instrumentPriceData.getExchangeMarket();
            this.equilibriumPriceListenerRemoveHandle = ListenerUtils.addListener(
                    instrumentPriceData.equilibriumPriceProperty(),
                    new ChangeListener<BigDecimal>() {
                        @Override
                        public void changed(
                                final ObservableValue<? extends BigDecimal> observableValue, final BigDecimal oldValue,
                                final BigDecimal newValue) {
                            onStateOrEquilibriumPriceChanged(exchangeMarket);
                        }
                    });
            this.activeSessionStateListenerRemoveHandle = ListenerUtils.addListener(
                    instrumentPriceData.activeSessionStateProperty(),
                    new ChangeListener<TradingState>() {
                        @Override
                        public void changed(
                                final ObservableValue<? extends TradingState> observableValue, final TradingState oldValue,
                                final TradingState newValue) {
                            onStateOrEquilibriumPriceChanged(exchangeMarket);
                        }
                    });
        }
        // Runs once now, so the status flags reflect the current state without waiting for a
        // property change.
        onStateOrEquilibriumPriceChanged(instrumentPriceData != null ? instrumentPriceData.getExchangeMarket() : null);
    }

    private void setCurrentPriceData(final InstrumentPriceData priceData) {
        instrumentPriceData.setValue(priceData);
    }

    private void setCurrentDealData(final Deals deals) {
        dealData.setValue(deals);
    }

    private void setCurrentDepthData(final DepthData depth) {
        depthData.setValue(depth);
        // An aggregated source has no detail rows. Controls are disabled and the widget is forced
        // into DEPTH mode: selecting the depth radio fires its listener, which sets DEPTH.
        if (depth.isSourceAggregated()) {
            controlsEnabled.set(false);
            if (showRolledUpRadio.isSelected()) {
                // Handle update of depth
                mode.setValue(Mode.DEPTH);
            } else {
                // Handle update to depth from detail
                showRolledUpRadio.setSelected(true);
            }
        } else {
            // A non-aggregated source re-enables the radios and applies whichever of the two
            // radios is selected to mode.
            controlsEnabled.set(true);
            if (showDetailRadio.isSelected()) {
                // Handle update of detail
                mode.setValue(Mode.DETAIL);
            } else {
                // Handle update of depth
                mode.setValue(Mode.DEPTH);
            }
        }
    }

    private void setCurrentChartData(final DepthData depthData) {
        // Old listeners are disposed first, so the previous depth lists stop feeding series the
        // chart no longer shows.
        removeDepthChartListeners();

        // Each side's series is built from the aggregated lines, not the raw depth, so both view
        // modes chart the same data.
        buyDepthListener = new DepthChangeListener(depthData.getAggregatedBuyDepth());
        sellDepthListener = new DepthChangeListener(depthData.getAggregatedSellDepth());

        chartBuyDepth.setValue(buyDepthListener.getChartData());
        chartSellDepth.setValue(sellDepthListener.getChartData());
    }

    private void removeDepthChartListeners() {
        if (buyDepthListener != null) {
            // dispose detaches from the depth list and unbinds the Y values. The series objects
            // keep their last values.
            buyDepthListener.dispose();
            buyDepthListener = null;
        }
        if (sellDepthListener != null) {
            sellDepthListener.dispose();
            sellDepthListener = null;
        }
    }

    private void cleanup() {
        // Order matters less than completeness here: ASX listeners, chart listeners and the
        // subscription are all released, and each handle is nulled so that repeated calls do
        // nothing.
        removeASXPriceListeners();
        removeDepthChartListeners();
        if (depthDealsPriceSubscriptionHandle != null) {
                depthDealsPriceSubscriptionHandle.unsubscribe();
                depthDealsPriceSubscriptionHandle = null;
        }
    }

    private void removeASXPriceListeners() {
        if (equilibriumPriceListenerRemoveHandle != null) {
            equilibriumPriceListenerRemoveHandle.remove();
            equilibriumPriceListenerRemoveHandle = null;
        }
        if (activeSessionStateListenerRemoveHandle != null) {
            activeSessionStateListenerRemoveHandle.remove();
            activeSessionStateListenerRemoveHandle = null;
        }
    }

    void placeOrder(final BigDecimal price, final SideTypeProxy sideTypeProxy) {
        // Combination instruments open the TMC order pad, and all others open the standard pad.
        // With no instrument loaded yet, the standard pad gets a null instrument id.
        if (instrument != null && instrument.isCombination()) {
            orderPadPresenterFactory.getTMCOrderPadPresenter().start(OrderPadParameters.newBuilder()
                                                                             .instrumentId(instrument.getInstrumentId())
                                                                             .price(price)
                                                                             .side(sideTypeProxy)
                                                                             .build(), getNode());
        } else {
            orderPadPresenterFactory.getOrderPadPresenter().start(OrderPadParameters.newBuilder()
                                                                          .instrumentId(instrument != null ? instrument.getInstrumentId() : null)
                                                                          .price(price)
                                                                          .side(sideTypeProxy)
                                                                          .build(), getNode());
        }
    }

    @Span
    void placeMarketDirectOrder(final BigDecimal price, final SideTypeProxy sideTypeProxy) {
        // Opens the market-direct order pad with the clicked price and side. The instrument id is
        // null if no update has arrived yet.
        orderPadPresenterFactory.getMarketDirectOrderPadPresenter().startWithValues(
                getNode(),
                instrument != null ? instrument.getInstrumentId() : null,
                price,
                sideTypeProxy);
    }

    void cancelDeal(final Node parent, final InstrumentId instrumentId, final Deal deal, final SideTypeProxy side) {
        // A new presenter is obtained from the provider for each cancellation.
        cancelTradePresenterProvider.get().start(parent, instrumentId, deal, side);
    }

    void amendOrder(final Order order) {
        // Orders that are on market more than once are refused here, and the user is pointed to
        // the Orders screen instead. Deletion below follows the same rule.
        if (hasMultipleOpenMarketOrders(order)) {
            messageBox.showMessage(getNode(), "Cannot Amend Order", "Please use the Orders screen to amend this order");
        } else {
            orderPadPresenterFactory.getAmendOrderPadPresenter().start(order, getNode());
        }
    }

    void cancelOrder(final Order order) {
        if (hasMultipleOpenMarketOrders(order)) {
            messageBox.showMessage(getNode(), "Cannot Delete Order", "Please use the Orders screen to delete this order");
        } else {
            orderPadPresenterFactory.getCancelOrderPadPresenter().start(order, getNode());
        }
    }

    /**
     * Counts only market orders with isOnMarket true. For example, three market orders of which
     * two are on market gives 2, so the result is true, while one on market gives false.
     */
    private boolean hasMultipleOpenMarketOrders(final Order order) {
        int openMarketOrders = 0;
        for(final MarketOrder marketOrder : order.marketOrdersProperty()) {
            if(marketOrder.isOnMarket()) {
                openMarketOrders++;
            }
        }
        if(openMarketOrders > 1)
            return true;
        else
            return false;

    }

    public void alterAdviserWorkingLine(final Order order, final MarketOrder marketOrder) {
        // Single-leg orders use the standard working-line pads and multi-leg orders use the TMC
        // ones. The tick methods below choose the same way and pass true for up and false for
        // down.
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        }
    }

    public void tickUpAdviserWorkingLine(final Order order, final MarketOrder marketOrder) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getNode());
        }
    }

    public void tickDownAdviserWorkingLine(final Order order, final MarketOrder marketOrder) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getNode());
        }
    }

    /**
     * Deletion uses one presenter whatever the number of legs.
     */
    public void deleteAdviserWorkingLine(final Order order, final MarketOrder marketOrder) {
        orderPadPresenterFactory.getWorkingDeleteLineOrderPadPresenter().start(order, marketOrder, getNode());
    }

    public void alterOperatorWorkingLine(final Order order, final MarketOrder marketOrder) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getOperatorWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        } else {
            orderPadPresenterFactory.getTMCOperatorWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        }
    }

    public void tickUpOperatorWorkingLine(final Order order, final MarketOrder marketOrder) {
        // Operator tick-up and tick-down go through the shared helper, not through a presenter
        // picked by leg count.
        operatorWorkingTickHelper.operatorWorkingTickOrderLine(order, marketOrder, true, getNode());
    }

    public void tickDownOperatorWorkingLine(final Order order, final MarketOrder marketOrder) {
        operatorWorkingTickHelper.operatorWorkingTickOrderLine(order, marketOrder, false, getNode());
    }

    public void deleteOperatorWorkingLine(final Order order, final MarketOrder marketOrder) {
        orderPadPresenterFactory.getOperatorWorkingDeleteLineOrderPadPresenter().start(order, marketOrder, getNode());
    }

    /**
     * DEPTH shows rolled-up depth and DETAIL shows individual rows. It is driven by the two
     * toggle-group radios and by setCurrentDepthData.
     */
    static enum Mode {
        DEPTH,
        DETAIL
    }

    /**
     * Attached to the context's instrument code in onInit and detached in destroy. A null new
     * value only clears the instrument in showDepth.
     */
    private final ChangeListener<InstrumentCode> listener = new ChangeListener<InstrumentCode>() {
        @Override
        public void changed(final ObservableValue<? extends InstrumentCode> observableValue, final InstrumentCode oldValue, final InstrumentCode newValue) {
            showDepth(newValue);
        }
    };

    /**
     * Keeps a chart series in step with one side's aggregated depth lines. X is the line's
     * premium, copied once, and Y is bound to its quantity, so quantity changes need no list
     * events.
     */
    private static class DepthChangeListener implements ListChangeListener<DepthAggregation.AggregatedDepthLine> {

        private final ObservableList<XYChart.Data<Number, Number>> chartData = FXCollections.observableArrayList();

        private final ObservableList<DepthAggregation.AggregatedDepthLine> depthLines;

        private DepthChangeListener(final ObservableList<DepthAggregation.AggregatedDepthLine> current) {
            this.depthLines = current;
            // Seeds the series from the current lines before listening, so the chart starts
            // complete.
            for(DepthAggregation.AggregatedDepthLine depthLine : current) {
                addData(chartData, depthLine);
            }
            current.addListener(this);
        }

        @Override
        public void onChanged(final Change<? extends DepthAggregation.AggregatedDepthLine> change) {
            // Within each sub-change, removals are handled before additions. A replaced line is
            // therefore dropped and re-added with its new premium.
            while (change.next()) {
                if (change.wasRemoved()) {
                    for(DepthAggregation.AggregatedDepthLine depthLine : change.getRemoved()) {
                        // Removed lines are matched by premium, because the series keeps no link
                        // back to its line.
                        removeDataWithXValue(chartData, depthLine.premiumProperty().getValue());
                    }
                }
                if (change.wasAdded()) {
                    for(DepthAggregation.AggregatedDepthLine depthLine : change.getAddedSubList()) {
                        addData(chartData, depthLine);
                    }
                }
            }
        }

        private void removeDataWithXValue(final ObservableList<XYChart.Data<Number, Number>> data, final Number target) {
            XYChart.Data<Number, Number> found = null;
            for (XYChart.Data<Number, Number> numberData : data) {
                // Only the first point whose X equals the target is removed. If no point matches,
                // the series is left as it is.
                if (numberData.getXValue().equals(target)) {
                    found = numberData;
                    break;
                }
            }
            if (found != null) {
                data.remove(found);
            }
        }

        private void addData(final ObservableList<XYChart.Data<Number, Number>> data, final DepthAggregation.AggregatedDepthLine depthLine) {
            XYChart.Data<Number, Number> item = new XYChart.Data<>();
            item.setXValue(depthLine.premiumProperty().getValue());
            // The binding holds a link to the depth line until dispose unbinds it.
            item.YValueProperty().bind(depthLine.quantityProperty());
            data.add(item);
        }

        public void dispose() {
            // After this call the series stops following the list. The points stay in chartData
            // with their last Y values.
            depthLines.removeListener(this);
            for(XYChart.Data<Number, Number> data : chartData) {
                data.YValueProperty().unbind();
            }
        }

        private ObservableList<XYChart.Data<Number, Number>> getChartData() {
            return chartData;
        }
    }

    private void onStateOrEquilibriumPriceChanged(final ExchangeMarket exchangeMarket) {
        // Sets the three status flags from the ASX price data. showInstrumentStatus drives the
        // main status display, and the other two drive the per-exchange indicators. There is
        // nothing to do until ASX price data exists.
        InstrumentPriceData asxInstrumentPrice = instrumentPriceDataASX.getValue();
        if(asxInstrumentPrice == null) {
            return;
        }
        // Whether the instrument is active on ExchangeMarket.ASX or ExchangeMarket.CXA decides
        // whether the other exchange's indicator is shown in the ASX and CXA cases.
        final boolean isTradedOnASX = asxInstrumentPrice.getInstrument().isActiveOnExchangeMarket(ExchangeMarket.ASX);
        final boolean isTradedOnCXA = asxInstrumentPrice.getInstrument().isActiveOnExchangeMarket(ExchangeMarket.CXA);
        final TradingState asxTradingState = asxInstrumentPrice.activeSessionStateProperty().getValue();
        // A missing ASX session state counts as open
        final boolean asxIsOpen = asxTradingState == null
                || "Open".equalsIgnoreCase(asxTradingState.nameProperty().get());
        // True when an equilibrium price is present or the ASX session is not "Open". In both of
        // those cases the main status is shown for ASX and AU.
        final boolean asxNotOpenOrHasEquilibriumPrice = asxInstrumentPrice.equilibriumPriceProperty().get() != null || !asxIsOpen;
        final TradingState cxaTradingState = asxInstrumentPrice.getInstrument().cxaInstrumentStateProperty().getValue();
        // Unlike the ASX state, a missing CXA state counts as not open.
        final boolean cxaIsOpen = cxaTradingState != null
                && "Open".equalsIgnoreCase(cxaTradingState.nameProperty().get());
        // Worked example: for ASX, a session named "Open" with no equilibrium price hides the main
        // status. If the instrument is active on CXA and its CXA state is null, cxaIsOpen is false
        // and the CXA indicator shows. The ASX indicator always shows for ASX and AU. Other
        // markets turn all three flags off.
        switch(exchangeMarket) {
        case ASX:
            showInstrumentStatus.setValue(asxNotOpenOrHasEquilibriumPrice);
            showCXAInstrumentStatus.setValue(isTradedOnCXA && !cxaIsOpen);
            showASXInstrumentStatus.setValue(true);
            break;
        case CXA:
            showInstrumentStatus.setValue(!cxaIsOpen);
            showCXAInstrumentStatus.setValue(!cxaIsOpen);
            showASXInstrumentStatus.setValue(isTradedOnASX);
            break;
        case AU :
            showInstrumentStatus.setValue(asxNotOpenOrHasEquilibriumPrice);
            showCXAInstrumentStatus.setValue(!cxaIsOpen);
            showASXInstrumentStatus.setValue(true);
            break;
        default:
            showInstrumentStatus.setValue(false);
            showCXAInstrumentStatus.setValue(false);
            showASXInstrumentStatus.setValue(false);
            break;
        }
    }

    @Override
    public boolean hasMinimumDimensionsForTransition() {
        return true;
    }

    @Override
    public Rectangle getMinimumDimensionsForTransition() {
        // A 350 by 350 rectangle at the origin, used as the minimum size for transitions.
        return new Rectangle(0, 0, 350, 350);
    }

    void showAnnouncements(final MouseEvent event) {
        // Posts a request to show the filtered announcements widget as a popup. It passes a copy
        // of this context, so the popup's instrument changes do not alter this widget.
        eventBus.post(new ShowWidgetAsPopupEvent(
                this, WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, getContext().copy(), event));
    }

    public Instrument getInstrument() {
        // Null until the first subscription callback for the current code, and after a null code
        // or destroy.
        return instrument;
    }
}
