/*
 * Fetches an ASX depth snapshot for the selected instrument and turns its aggregated buy and sell
 * depth into chart series. It also publishes the depth, recent deals and live price data as
 * read-only properties, and sends order actions to the order pad presenters. On an instrument
 * change, onInstrumentChanged starts a token-guarded snapshot request and replaces the live price
 * subscription. The view exists only between viewWillShow and viewDidHide, and the visible flag
 * decides whether linked selection events are acted on. Widget context flags keep the chart-hidden
 * and linked-selection choices across saves.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.desktop.ComponentIcons;
import au.com.bravitro.trademax.client.desktop.ShowWidgetAsPopupEvent;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.InstrumentType;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.events.InstrumentSelectedEvent;
import au.com.bravitro.trademax.client.events.OptionSelectedEvent;
import au.com.bravitro.trademax.client.marketdata.DepthSnapshotData;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Deal;
import au.com.bravitro.trademax.client.marketdata.data.DealData;
import au.com.bravitro.trademax.client.marketdata.data.DepthAggregation;
import au.com.bravitro.trademax.client.marketdata.data.DepthDataImpl;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.MarketOrder;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrdersData;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.trading.ClientTradingService;
import au.com.bravitro.trademax.client.widget.AbstractWidgetWithInstrumentSearch;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.dma.cancel.CancelTradePresenter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orders.OperatorWorkingTickHelper;

import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;

public class DepthSnapshotWidget extends AbstractWidgetWithInstrumentSearch {


    private static final Logger logger = Logger.getLogger(DepthSnapshotWidget.class.getName());
    /**
     * Context flag whose presence means the chart is hidden; onInit reads it, and both the
     * showChartRadio listener and widgetContextWillSave write it.
     */
    private static final String DEPTH_WIDGET_HIDE_CHART = "DEPTH_SNAPSHOT_WIDGET_HIDE_CHART";
    /**
     * Context flag whose presence means the widget follows instrument and option selections from
     * its own window.
     */
    private static final String LINKED_TO_INSTRUMENT_SELECTION = "DEPTH_SNAPSHOT_WIDGET_LINKED";

    private final ClientTradingService clientTradingService;
    private final MarketData marketData;
    private final RequestTokenFactory requestTokenFactory;
    private final OrderPadPresenterFactory orderPadPresenterFactory;
    private final OrdersData ordersData;
    private final EventBus eventBus;
	private final AppContext appContext;
	private final MessageBox messageBox;
    private final Provider<CancelTradePresenter> cancelTradePresenterProvider;
    private final OperatorWorkingTickHelper operatorWorkingTickHelper;
    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;

    /**
     * Always the inverse of hideChart: its listener sets hideChart and the context flag whenever
     * its selection changes.
     */
    private final RadioMenuItem showChartRadio = new RadioMenuItem("Show Chart");

    /**
     * Null until viewWillShow and again after viewDidHide, so getNode returns null while the
     * widget is hidden.
     */
    private DepthSnapshotWidgetView view;

    ReadOnlyBooleanProperty hideChartProperty() {
        return hideChart;
    }

    /**
     * True when the chart is hidden; set from the context flags in onInit and from the
     * showChartRadio listener.
     */
    private final SimpleBooleanProperty hideChart = new SimpleBooleanProperty();

    // data
    private final SimpleObjectProperty<InstrumentPriceData> instrumentPriceData = new SimpleObjectProperty<InstrumentPriceData>();

    /**
     * Holds the latest snapshot's depth; setCurrentDepthData disposes the previous value before
     * storing a new one.
     */
    private final SimpleObjectProperty<DepthDataImpl> depthData = new SimpleObjectProperty<DepthDataImpl>();
    /**
     * Replaced as a whole list on each accepted snapshot response, never edited in place.
     */
    final SimpleObjectProperty<List<DealData>> dealData = new SimpleObjectProperty<List<DealData>>();

    /**
     * Series built by createChartData, one point per aggregated depth line: x is the line's
     * premium, y its quantity. A fresh list is set on each accepted snapshot.
     */
    final SimpleObjectProperty<ObservableList<XYChart.Data<Number,Number>>> chartBuyDepth = new SimpleObjectProperty<ObservableList<XYChart.Data<Number,Number>>>();
    final SimpleObjectProperty<ObservableList<XYChart.Data<Number,Number>>> chartSellDepth = new SimpleObjectProperty<ObservableList<XYChart.Data<Number, Number>>>();

    ReadOnlyObjectProperty<DepthDataImpl> depthDataProperty() {
        return depthData;
    }

    ReadOnlyObjectProperty<List<DealData>> dealDataProperty() {
        return dealData;
    }

    ReadOnlyObjectProperty<InstrumentPriceData> instrumentPriceDataProperty() {
        return instrumentPriceData;
    }


    ReadOnlyObjectProperty<ObservableList<XYChart.Data<Number,Number>>> chartBuyDepthProperty() {
        return chartBuyDepth;
    }
    ReadOnlyObjectProperty<ObservableList<XYChart.Data<Number,Number>>> chartSellDepthProperty() {
        return chartSellDepth;
    }


    /**
     * Disabled while a snapshot request is in flight; the receiver's onComplete enables it again.
     */
    final Button refreshButton;

    private final Button quoteRequestButton;

    private final RadioMenuItem linkedToInstrumentSelectionRadio = new RadioMenuItem("Linked");

    /**
     * True only between viewDidShow and viewDidHide; selection events that arrive while it is
     * false are ignored.
     */
    private boolean visible = false;

    /**
     * Handle of the current live price subscription, or null when there is none;
     * unsubscribePriceData releases and clears it.
     */
    private SubscriptionHandle priceDataSubscriptionHandle;

    @Inject
    public DepthSnapshotWidget(
            ClientTradingService clientTradingService, Provider<ClientContext> clientContextProvider,
            MarketData marketData,
            EventBus eventBus, RequestTokenFactory requestTokenFactory,
            AppContext appContext, MessageBox messageBox,
            OrdersData ordersData,
            OrderPadPresenterFactory orderPadPresenterFactory,
            Provider<CancelTradePresenter> cancelTradePresenterProvider,
            OperatorWorkingTickHelper operatorWorkingTickHelper, InstrumentSubscriptionManager instrumentSubscriptionManager,
            InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager) {

        super(WidgetType.WIDGET_DEPTH_SNAPSHOT, clientContextProvider, instrumentSubscriptionManager);

        this.clientTradingService = clientTradingService;

        this.eventBus = eventBus;
        this.marketData = marketData;
        this.requestTokenFactory = requestTokenFactory;
        this.orderPadPresenterFactory = orderPadPresenterFactory;
        this.appContext = appContext;
        this.messageBox = messageBox;
        this.ordersData = ordersData;
        this.cancelTradePresenterProvider = cancelTradePresenterProvider;
        this.operatorWorkingTickHelper = operatorWorkingTickHelper;
        this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;

        // build buttons
        {

            // Both buttons are built before initWidget runs, and getAdditionalButtons returns
            // these same instances each time it is called.
            refreshButton = makeButton(ComponentIcons.makeRefreshIcon());
            refreshButton.setTooltip(new Tooltip("refresh"));
            refreshButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    refresh();
                }
            });

            Label quoteRequestLabel = new Label("R");
            quoteRequestLabel.getStyleClass().add("quote-request-button");

            final HBox quoteRequestLabelWrapper = new HBox();
            quoteRequestLabelWrapper.setPadding(new Insets(1, 0, 0, 0));
            quoteRequestLabelWrapper.getChildren().add(quoteRequestLabel);
            quoteRequestButton = makeButton(quoteRequestLabelWrapper);
            quoteRequestButton.setTooltip(new Tooltip("quote request"));
            quoteRequestButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    quoteRequest();
                }
            });

        }


        // Keeps hideChart and the context flag in step with the menu item. It also fires when
        // onInit calls setSelected with a changed value, and the flag it writes then agrees with
        // hideChart.
        showChartRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean,
                                Boolean selected) {
                if (selected) {
                    hideChart.setValue(false);
                    getContext().removeFlag(DEPTH_WIDGET_HIDE_CHART);
                } else {
                    hideChart.setValue(true);
                    getContext().setFlag(DEPTH_WIDGET_HIDE_CHART);
                }
            }
        });

        // init & more init
        initWidget(null);
        {
            // Registers the @Subscribe handlers below; destroy unregisters them.
            eventBus.register(this);
        }

    }

    @Override
    public Node getNode() {
        return view;
    }

    @Override
    public void viewWillShow() {
        // A new view is built on every show and given this widget and the current context.
        view = new DepthSnapshotWidgetView(
                this, appContext, ordersData, marketData, getContext());
    }

    @Override
    public void viewDidShow() {
        // visible is set only after refresh returns, so linked selection events are not acted on
        // during the refresh.
        refresh();
        visible = true;
    }

    @Override
    public void viewDidHide() {
        // visible is cleared before the view is torn down, so selection events stop changing the
        // context while hidden.
        visible = false;
        this.view.destroy();
        this.view = null;
    }

    @Override
    public boolean configureContextMenu(ContextMenu menu) {
        // Adds the same two menu item instances each time this is called; returning true signals
        // that the menu was configured.
        menu.getItems().addAll(showChartRadio, linkedToInstrumentSelectionRadio);
        return true;
    }

    @Override
    protected void onInit(WidgetContext context) {
        super.onInit(context);

        // The linked item has no change listener; its state comes only from this flag and is
        // written back in widgetContextWillSave.
        linkedToInstrumentSelectionRadio.setSelected(context.getFlags().contains(LINKED_TO_INSTRUMENT_SELECTION));

        hideChart.set(context.getFlags().contains(DEPTH_WIDGET_HIDE_CHART));
        // If the value changes, setSelected fires the showChartRadio listener, which rewrites the
        // flag to match hideChart.
        showChartRadio.setSelected(!this.hideChart.get());
    }

    @Override
    public void widgetContextWillSave() {
        // Copies the current choices into the context flags before the context is saved; for the
        // linked item this is the only place its flag is written.
        if (this.hideChart.get()) {
            getContext().setFlag(DEPTH_WIDGET_HIDE_CHART);
        } else {
            getContext().removeFlag(DEPTH_WIDGET_HIDE_CHART);
        }

        if (this.linkedToInstrumentSelectionRadio.selectedProperty().get()) {
            getContext().setFlag(LINKED_TO_INSTRUMENT_SELECTION);
        } else {
            getContext().removeFlag(LINKED_TO_INSTRUMENT_SELECTION);
        }
    }

    @Override
    public void destroy() {
        // Disposes the current depth, destroys the view if shown, stops bus events, releases the
        // subtitle binding and drops the price subscription.
        super.destroy();
        cleanup();

        if (view != null) {
            view.destroy();
        }
        eventBus.unregister(this);

        getSubTitleProperty().unbind();

        unsubscribePriceData();
    }

    @Subscribe
    public void onInstrumentSelectedEvent(InstrumentSelectedEvent event) {
        // Acts only when the widget is showing, is set to linked, and the event came from the same
        // window; it then moves the context to the selected instrument.
        if (visible && linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(event.getSourceWindow())) {
            getContext().setInstrumentId(event.getInstrumentCode().getInstrumentId());
        }
    }

    @Subscribe
    public void onOptionSelectedEvent(OptionSelectedEvent event) {
        // Same three conditions as instrument selection, but the instrument id comes from the
        // option's price data.
        if (visible && linkedToInstrumentSelectionRadio.selectedProperty().get() && isSameTradeMaxWindow(event.getSourceWindow())) {
            getContext().setInstrumentId(event.getOptionPriceData().getInstrumentId());
        }
    }

    public void quoteRequest() {
        // Does nothing when no instrument is selected; otherwise it sends the context's instrument
        // id and security/exchange code, with null and 0L for the remaining arguments.
        if (getSelectedInstrument() != null) {
            clientTradingService.quoteRequest(getContext().instrumentIdProperty().getValue(),
                    getContext().securityAndExchangeCodeProperty().getValue(),
                    null, 0L);
        }
    }


    @Override
    protected void onInstrumentChanged(final Instrument instrument) {
        // Null instruments and those not active on ASX return early, leaving the previous
        // snapshot, chart and price subscription in place.
        if (instrument == null || !instrument.isActiveOnExchangeMarket(ExchangeMarket.ASX)) {
            return;
        }

        // Pairs the instrument with ASX and AUD; this one code keys both the snapshot request and
        // the price subscription.
        final InstrumentCode instrumentCode = new InstrumentCode(instrument.getInstrumentId(), ExchangeMarket.ASX, "AUD");

        // Until a snapshot arrives, the subtitle shows only the instrument description, with no
        // "As at" time.
        updateTitleForInstrumentAndExchange(null);

        // Disposes the current depth but leaves it in the property; it is replaced once a snapshot
        // for the new instrument is accepted.
        cleanup();


        // Each request takes a new token, and onSuccess discards a response whose token is no
        // longer current. Example: select A, then B before A's reply arrives; B takes a newer
        // token, so A's reply is dropped and only B's fills the widget.
        final RequestToken requestToken = requestTokenFactory.take();
        refreshButton.setDisable(true);
        marketData.getASXDepthSnapshot(instrument.getInstrumentId(), instrumentCode.getExchangeMarket(), instrumentCode.getCurrencyCode(),
                new AbstractReceiver<DepthSnapshotData>(this, getNode()) {
                    @Override
                    public void onSuccess(DepthSnapshotData response) {
                        // Stale replies skip every update, but onComplete still runs and
                        // re-enables refresh.
                        if (!requestToken.isCurrent()) {
                            return;
                        }

                        // Depth is stored before the chart series are derived from the same
                        // response, so the view sees matching data.
                        setCurrentDepthData(response.getDepthData());
                        chartBuyDepth.setValue(createChartData(response.getDepthData().getAggregatedBuyDepth()));
                        chartSellDepth.setValue(createChartData(response.getDepthData().getAggregatedSellDepth()));
                        dealData.setValue(response.getDeals());
                        // The "As at" time is the client's clock when the response is handled, not
                        // a time carried in the response.
                        updateTitleForInstrumentAndExchange(new Date());
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Runs after both accepted and discarded responses, so the refresh button
                        // never stays disabled after a reply.
                        refreshButton.setDisable(false);
                    }
                });

        // The previous instrument's subscription is released first, so at most one price
        // subscription is held at a time.
        unsubscribePriceData();
        priceDataSubscriptionHandle = instrumentPriceDataSubscriptionManager.subscribe(
                instrumentCode,
                new Subscriber<InstrumentCode, InstrumentPriceData>() {
                    @Override
                    public void subscribed(InstrumentCode instrumentCodeKey, InstrumentPriceData instrumentPriceData) {
                        // Ignores callbacks for any instrument other than the one this
                        // subscription was created for.
                        if (!instrumentCodeKey.getInstrumentId().equals(instrument.getInstrumentId())) {
                            return;
                        }

                        // The context's instrument is refreshed from the price data before the
                        // price property is updated.
                        getContext().setInstrument(instrumentPriceData.getInstrument());
                        setCurrentPriceData(instrumentPriceData);
                    }
                }
        );
    }

    private void unsubscribePriceData() {
        if (priceDataSubscriptionHandle != null) {
            priceDataSubscriptionHandle.unsubscribe();
            priceDataSubscriptionHandle = null;
        }
    }

    /**
     * Binding replaces any earlier binding on the subtitle. With null it shows the description
     * alone; with a time it appends it, e.g. 14:05:09 becomes "description - As at 2:05:09 PM" in
     * an English locale.
     */
    final void updateTitleForInstrumentAndExchange(final Date asAt) {
        if (asAt == null) {
            getSubTitleProperty().bind(selectedInstrumentDescriptionProperty());
        } else {
            getSubTitleProperty().bind(Bindings.concat(
                    selectedInstrumentDescriptionProperty(),
                    " - As at " + new SimpleDateFormat("h:mm:ss a").format(asAt)));
        }
    }

    private void setCurrentPriceData(InstrumentPriceData priceData) {
        instrumentPriceData.setValue(priceData);
    }

    /**
     * The old depth is disposed before the new one is stored, so replaced snapshots release their
     * resources.
     */
    final void setCurrentDepthData(DepthDataImpl depth) {
        if (depthData.getValue() != null) {
            depthData.getValue().dispose();
        }
        depthData.setValue(depth);
    }

    /**
     * Disposes the current depth without clearing the property; destroy and onInstrumentChanged
     * both call this.
     */
    private void cleanup() {
        if (depthData.getValue() != null) {
            depthData.getValue().dispose();
        }
    }

    public void placeOrder(BigDecimal price, SideTypeProxy sideTypeProxy) {
        // A combination instrument opens the TMC order pad. Otherwise the standard pad opens, with
        // a null instrument id when nothing is selected.
        Instrument instrument = getSelectedInstrument();
        if (instrument != null && instrument.isCombination()) {
            orderPadPresenterFactory.getTMCOrderPadPresenter().start(
                    OrderPadParameters.newBuilder()
                            .instrumentId(instrument.getInstrumentId())
                            .price(price)
                            .side(sideTypeProxy)
                            .build(),
                    getNode()
            );
        } else {
            orderPadPresenterFactory.getOrderPadPresenter().start(
                    OrderPadParameters.newBuilder()
                            .instrumentId(instrument != null ? instrument.getInstrumentId() : null)
                            .price(price)
                            .side(sideTypeProxy)
                            .build(),
                    getNode()
            );
        }
    }

    public void cancelDeal(Node parent, InstrumentId instrumentId, Deal deal, final SideTypeProxy side) {
        // A new presenter is taken from the provider on each call.
        final CancelTradePresenter cancelTradePresenter = cancelTradePresenterProvider.get();
        cancelTradePresenter.start(parent, instrumentId, deal, side);
    }

    public void amendOrder(Order order) {
        // An order with more than one market order on market is refused here, and the user is sent
        // to the Orders screen instead.
        if (hasMultipleOpenMarketOrders(order)) {
            messageBox.showMessage(getNode(), "Cannot Amend Order",
                    "Please use the Orders screen to amend this order"
            );
            return;
        }
        orderPadPresenterFactory.getAmendOrderPadPresenter().start(order, getNode());
    }

    public void cancelOrder(Order order) {
        // Same rule as amending: more than one on-market market order blocks the delete here.
        if (hasMultipleOpenMarketOrders(order)) {
            messageBox.showMessage(getNode(), "Cannot Delete Order",
                    "Please use the Orders screen to delete this order"
            );
            return;
        }
        orderPadPresenterFactory.getCancelOrderPadPresenter().start(order, getNode());
    }

    /**
     * Counts the order's market orders that are on market. Example: three market orders with two
     * on market gives 2, so the result is true; zero or one gives false.
     */
    private boolean hasMultipleOpenMarketOrders(Order order) {
        int openMarketOrders = 0;
        for (MarketOrder marketOrder : order.marketOrdersProperty()) {
            if (marketOrder.isOnMarket()) {
                openMarketOrders++;
            }
        }
        if (openMarketOrders > 1) {
            return true;
        }

        return false;
    }

    public void alterAdviserWorkingLine(Order order, MarketOrder marketOrder) {
        // Single-leg orders use the plain working-line pad; multi-leg orders use the TMC variant.
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        }
    }

    public void tickUpAdviserWorkingLine(Order order, MarketOrder marketOrder) {
        if (order.legsProperty().size() == 1) {
            // The boolean passed is true to tick up; tickDownAdviserWorkingLine passes false.
            orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, true, getNode());
        }
    }

    public void tickDownAdviserWorkingLine(Order order, MarketOrder marketOrder) {
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getNode());
        } else {
            orderPadPresenterFactory.getTMCWorkingTickLineOrderPadPresenter().start(order, marketOrder, false, getNode());
        }
    }

    public void deleteAdviserWorkingLine(Order order, MarketOrder marketOrder) {
        // Delete uses a single presenter whatever the number of legs.
        orderPadPresenterFactory.getWorkingDeleteLineOrderPadPresenter().start(order, marketOrder, getNode());
    }

    public void alterOperatorWorkingLine(Order order, MarketOrder marketOrder) {
        // Single-leg orders use the plain operator amend pad; multi-leg orders use the TMC
        // variant.
        if (order.legsProperty().size() == 1) {
            orderPadPresenterFactory.getOperatorWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        } else {
            orderPadPresenterFactory.getTMCOperatorWorkingAmendLineOrderPadPresenter().start(order, marketOrder, getNode());
        }
    }

    public void tickUpOperatorWorkingLine(Order order, MarketOrder marketOrder) {
        // Operator ticks go through the helper rather than a presenter chosen here, with true
        // meaning up.
        operatorWorkingTickHelper.operatorWorkingTickOrderLine(order, marketOrder, true, getNode());
    }

    public void tickDownOperatorWorkingLine(Order order, MarketOrder marketOrder) {
        operatorWorkingTickHelper.operatorWorkingTickOrderLine(order, marketOrder, false, getNode());
    }

    public void deleteOperatorWorkingLine(Order order, MarketOrder marketOrder) {
        orderPadPresenterFactory.getOperatorWorkingDeleteLineOrderPadPresenter().start(order, marketOrder, getNode());
    }

    @Override
    public boolean hasMinimumDimensionsForTransition() {
        return true;
    }

    @Override
    public Rectangle getMinimumDimensionsForTransition() {
        // Asks for at least a 350 by 350 area, placed at the origin.
        return new Rectangle(0, 0, 350, 350);
    }

    public void showAnnouncements(MouseEvent event) {
        // Posts a popup request for filtered live announcements, passing a copy of this widget's
        // context and the triggering mouse event.
        eventBus.post(new ShowWidgetAsPopupEvent(this, WidgetType.WIDGET_LIVE_ANNOUNCEMENTS_FILTERED, getContext().copy(), event));
    }

    @Override
    protected Set<InstrumentType> getSearchedInstrumentTypes() {
        // Instrument search offers options and warrants.
        return EnumSet.of(InstrumentType.OPTION, InstrumentType.WARRANT);
    }

    /**
     * Builds a new list with one point per aggregated line, keeping input order; an empty input
     * gives an empty series.
     */
    final ObservableList<XYChart.Data<Number,Number>> createChartData(ObservableList<DepthAggregation.AggregatedDepthLine> current) {
        ObservableList<XYChart.Data<Number,Number>> chartData = FXCollections.observableArrayList();
        for (DepthAggregation.AggregatedDepthLine depthLine: current) {
            XYChart.Data<Number,Number> item = new XYChart.Data<Number,Number>();
            item.setXValue(depthLine.premiumProperty().getValue());
            item.setYValue(depthLine.quantityProperty().getValue());
            chartData.add(item);
        }
        return chartData;
    }

    @Override public List<Node> getAdditionalButtons() {
        // Buttons are returned in display order: quote request first, then refresh.
        return Lists.<Node>newArrayList(quoteRequestButton, refreshButton);
    }

    private Button makeButton(Node graphic) {
        Button button = new Button();
        // In JavaFX, Double.NEGATIVE_INFINITY is USE_PREF_SIZE, so minimum and maximum both follow
        // the 18 by 18 preferred size and the button never resizes.
        button.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        button.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        button.setPrefSize(18, 18);
        button.setFocusTraversable(false);
        button.getStyleClass().add("windowButton");
        button.setGraphic(graphic);
        return button;
    }



}
